/*
 * Shows the user's saved posts in the shared post-list fragment. onCreate copies the cloned drawer
 * menu, sets up the toolbar, relaxes the thread policy and sets the fragment's empty-list text.
 * Every onResume reloads the favorites on a background thread and then, through the main-thread
 * handler, passes the list to the fragment, so changes made on other screens show up on return.
 */
package com.zalverel.activity;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.design.widget.NavigationView;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.zalverel.object.PostListItem;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.ToolbarUtils;
import com.zalverel.tools.Utils;

import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import zalverel.android.arfahrerlager.R;

public class FavoritesActivity extends DrawerFragmentActivity {

    /**
     * Created on the main thread, so the posted displayArticles call runs on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Assigned on the loader thread and read by displayArticles on the UI thread after the post.
     */
    public List<PostListItem> list_posts;
    private MaterialProgressBar loading_in_background;
    ListPostFragment mListFragment;

    int mArtIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_posts);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ToolbarUtils.setTitle(this, toolbar, R.string.title_favorites);

        // The list fragment is declared in the layout and looked up by id rather than created
        // here.
        mListFragment = ((ListPostFragment)getSupportFragmentManager().findFragmentById(R.id.headlines));

        navigationView = findViewById(R.id.navigationView);
        loading_in_background  = findViewById(R.id.loading_in_background);

        // The background-loading indicator is always hidden on this screen.
        loading_in_background.setVisibility(View.GONE);

        Menu naviMenu = navigationView.getMenu();

        if(Utils.menu != null) {

              naviMenu.clear();

              for(int i=0;i<Utils.menu.size();i++) {

                    MenuItem menuItem =  Utils.menu.getItem(i);
                    MenuItem m_item = naviMenu.add(menuItem.getGroupId(), menuItem.getItemId(), menuItem.getOrder(), menuItem.getTitle());
                    m_item.setIntent(menuItem.getIntent());
              }
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        ToolbarUtils.setBackgroundColor(this, toolbar);
        // Relax StrictMode so main-thread work is not reported
        if (Build.VERSION.SDK_INT >= 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        if(mListFragment != null) {
            mListFragment.setNothingText(getString(R.string.msg_no_favorite));
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passing true forces a reload on every resume, so the cached-list branch of initApp is
        // never taken from here.
        initApp(true);
    }

    private void initApp(Boolean getDataAgain) {
        /** Check if list_posts is already initialized or no need to refresh articles **/
        if (getDataAgain || list_posts == null || list_posts.size() == 0) {
            /** Load favorites in background thread **/
            new Thread() {
                // Favorites are read off the main thread, and the result is handed over through
                // list_posts.
                public void run() {
                    list_posts = CommonFunctions.getFavorites(getApplicationContext());

                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            /** Method to display Articles **/
                            displayArticles();
                        }
                    });
                }
            }.start();

        /** List of posts is already initialized **/
        } else {
            /** Method to display Articles **/
            displayArticles();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    public void displayArticles() {
        // Replaces the fragment's content with the current list, passing null as the second
        // argument.
        mListFragment.loadPosts(list_posts, null);
    }
}
