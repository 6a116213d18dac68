/*
 * Shows articles in a swipeable pager, either every post of one category or a single post, with a
 * toolbar for comments, sharing and favorites. onCreate resolves the category slug and article id
 * from the intent, copies the shared drawer menu, and starts the pager at the article's position
 * in the category's post list. The menu handlers always read the post at the pager's current
 * index. onPageSelected refreshes the comment count, share button, favorite star and interstitial
 * whenever the page changes. Favorite state lives in mIsFavorite and is reloaded from the
 * favorites table; the comment and favorite items exist only after the menu has been created and
 * prepared.
 */
package com.zalverel.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.Toast;

import com.zalverel.application.BaseApplication;
import com.zalverel.object.Category;
import com.zalverel.object.Post;
import com.zalverel.sqlite.CategoriesTable;
import com.zalverel.sqlite.FavoritesTable;
import com.zalverel.sqlite.PostsCategoriesTable;
import com.zalverel.tools.AdsController;
import com.zalverel.tools.ArticleViewPager;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.EventsTracker;
import com.zalverel.tools.MySharedPreferences;
import com.zalverel.tools.SettingsUtils;
import com.zalverel.tools.ShareUtils;
import com.zalverel.tools.ToolbarUtils;
import com.zalverel.tools.Utils;
import com.zalverel.views.ZalverelWebChromeClient;

import java.util.List;

import zalverel.android.arfahrerlager.R;

@TargetApi(value = 16)
public class ArticleActivity extends DrawerFragmentActivity implements ShareActionProvider.OnShareTargetSelectedListener, ViewPager.OnPageChangeListener {

    /**
     * Intent extra keys, both optional: without the slug a single post is shown.
     */
    public static String EXTRA_CATEGORY_SLUG = "CATEGORY_SLUG";
    public static String EXTRA_ARTICLE_ID = "ARTICLE_ID";

    /**
     * Created by onPrepareOptionsMenu and reused by onPageSelected; until the menu has been
     * prepared it stays null, and page changes then keep the previous favorite state.
     */
    private FavoritesTable mFavoritesTable;
    private ArticlePagerAdapter mViewPagerAdapter;
    private Category category;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 when the extra is absent; in category mode no post then matches, so the pager opens
        // at the first post.
        int articleId = getIntent().getIntExtra(EXTRA_ARTICLE_ID, -1);
        String categorySlug = getIntent().getStringExtra(EXTRA_CATEGORY_SLUG);

        // The category is resolved before the adapter is built because the adapter is filled from
        // its post list; if the lookup gives null, the single-post branch below is used.
        if (categorySlug != null) {
            CategoriesTable categoryTable = new CategoriesTable(this);
            categoryTable.open();
            category = categoryTable.getCategoryBySlug(categorySlug);
            categoryTable.close();
        }

        setContentView(R.layout.activity_article);
        mViewPager = findViewById(R.id.pager);
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.navigationView);

        Menu menu = navigationView.getMenu();
        // Rebuilds the drawer from the shared Utils.menu, copying only group, id, order, title and
        // intent of each item, so icons are not carried over; with no shared menu the layout's own
        // menu stays.
        if (Utils.menu != null) {
            menu.clear();
            for (int i = 0; i < Utils.menu.size(); i++) {
                MenuItem menuItem = Utils.menu.getItem(i);
                MenuItem newItem = menu.add(menuItem.getGroupId(), menuItem.getItemId(), menuItem.getOrder(), menuItem.getTitle());
                newItem.setIntent(menuItem.getIntent());
            }
        }
        int startPosition = 0;
        if (category != null) {
            PostsCategoriesTable postsTable = new PostsCategoriesTable(this);
            postsTable.open();
            List<Integer> postIds = postsTable.getPostIdsForCategorySlug(category.getSlug());
            postsTable.close();
            // Linear search for the opened article's index. Example: ids [12, 40, 7] and articleId
            // 40 give startPosition 1; if the id is absent, startPosition stays 0.
            if (postIds != null) {
                for (int i = 0; i < postIds.size(); ++i) {
                    if (postIds.get(i) == articleId) {
                        startPosition = i;
                        break;
                    }
                }
            }
            mViewPagerAdapter = new ArticlePagerAdapter(postIds, ArticleActivity.this);
        } else {
            mViewPagerAdapter = new ArticlePagerAdapter(articleId, ArticleActivity.this);
        }

        mViewPager.setAdapter(mViewPagerAdapter);
        // The listener is attached before setCurrentItem, so moving to a later start page already
        // runs onPageSelected.
        mViewPager.setOnPageChangeListener(this);
        mViewPager.setCurrentItem(startPosition);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setUpActionBar(toolbar);

        RelativeLayout adTarget;
        // Only one of the two ad slots is made visible and filled, chosen by the bottom-ads
        // setting.
        if (SettingsUtils.isBottomAds()) {
            adTarget = findViewById(R.id.bottom_ad);
        } else {
            adTarget = findViewById(R.id.top_ad);
        }
        adTarget.setVisibility(View.VISIBLE);

        CommonFunctions.insertAd(this, this, adTarget, getWindowManager());
        // A start page above 0 has already had its interstitial shown by onPageSelected through
        // setCurrentItem, so only page 0 needs one here.
        if (mViewPager.getCurrentItem() == 0) {
            AdsController.showInterstitial(this, true);
        }
    }

    /**
     * Hides the title and shows the up arrow, which onOptionsItemSelected turns into finish(),
     * then colours the toolbar.
     */
    public void setUpActionBar(Toolbar toolbar) {
        ActionBar mActionBar = getSupportActionBar();
        if(mActionBar != null) {
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }
        ToolbarUtils.setBackgroundColor(this, toolbar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;

        Post post = mViewPagerAdapter.getPost(mViewPager.getCurrentItem());
        if(post != null) {
            result = true;
            getMenuInflater().inflate(R.menu.menu_article, menu);
            mItemComments = menu.findItem(R.id.action_comment);
            // The comment item stays visible only when the resource flag allows comments and the
            // configured comment system is not "disabled"; its action view holds an icon button
            // that opens comments and a count label drawn in the toolbar's background colour.
            if(BaseApplication.getInstance().getResources().getBoolean(R.bool.show_comments) && !SettingsUtils.getCommentSystem().equals("disabled")) {
                final ImageButton button = mItemComments.getActionView().findViewById(R.id.button);
                Drawable icon = getResources().getDrawable(R.drawable.ic_mode_comment_white_24dp);
                icon = DrawableCompat.wrap(icon);
                if (SettingsUtils.isActionBarTextDark()) {
                    setTint(icon, Color.GRAY);
                }
                button.setImageDrawable(icon);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openComments();
                    }
                });
                mTextComments = mItemComments.getActionView().findViewById(R.id.comments);
                mTextComments.setTextColor(ToolbarUtils.getBackgroundColor(this));
                setCommentsCount(post.getComments_count());
            } else {
                mItemComments.setVisible(false);
            }

            itemShare = menu.findItem(R.id.action_share);
            if(BaseApplication.getInstance().getResources().getBoolean(R.bool.show_share)) {
                configureShareItem(post.getURL());
            } else {
                itemShare.setVisible(false);
            }

        }

        return result;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Replaces the share button's icon and click handler. The handler looks up the pager's post at
     * click time, so after a page change it shares the visible post. Does nothing before the menu
     * has set itemShare.
     */
    private void configureShareItem(final String shareUrl) {
        if(itemShare != null) {
            final ImageButton button = itemShare.getActionView().findViewById(R.id.button);
            Drawable icon = getResources().getDrawable(R.drawable.ic_share_white_24dp);
            icon = DrawableCompat.wrap(icon);
            if (SettingsUtils.isActionBarTextDark()) {
                setTint(icon, Color.GRAY);
            }
            button.setImageDrawable(icon);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Post post = mViewPagerAdapter.getPost(mViewPager.getCurrentItem());
                    ShareUtils.sharePost(ArticleActivity.this, post);
                }
            });
        }
    }

    /*
     * When a Share Target is selected, open content to the target app
     */
    @Override
    public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
        // Records the chosen app's package and the URL extra before launching; returning true
        // tells the provider the launch was handled here.
        EventsTracker.getTracker().trackShare(intent.getComponent().getPackageName(), intent.getStringExtra("EXTRA_URL"));
        startActivity(intent);
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled, including ids not listed.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_favorite:
                Post post = mViewPagerAdapter.getPost(mViewPager.getCurrentItem());
                // The state before the toggle is passed, so the helper decides from it whether to
                // add or remove; the flag is flipped only afterwards and the star redrawn.
                CommonFunctions.addFavoritePost(getApplicationContext(), post, mIsFavorite);
                mIsFavorite = !mIsFavorite;
                changeIcFav();
                break;
        }

        return true;
    }

    public void openDisqusComment(Post post) {
        MySharedPreferences mySharedPreferences = new MySharedPreferences(getApplicationContext());
        mySharedPreferences.getUserPreferences();
        String disqusUrl = SettingsUtils.getDisqusUrl();
        // Example: a Disqus URL setting X and post id 42 give X&post_id=42.
        disqusUrl += "&post_id=" + post.id;
        Intent intent = new Intent(getApplicationContext(), DisqusCommentsActivity.class);
        intent.putExtra(WebActivity.EXTRA_URL, disqusUrl);
        startActivity(intent);
    }

    public void openFacebookComment(Post post) {
        String link = post.url;
        Intent intent = new Intent(getApplicationContext(), FacebookCommentsActivity.class);
        intent.putExtra(WebActivity.EXTRA_URL, link);
        startActivity(intent);
    }

    public void openWpComment(Post post) {
        Intent intent = new Intent(getApplicationContext(), CommentActivity.class);
        intent.putExtra("post", post.getId());
        startActivity(intent);
    }

    /**
     * An explicit comment system from settings wins; for any other value the resource flags
     * choose, in order Disqus, Facebook, then WordPress. Without a connection only a toast is
     * shown.
     */
    public void openComments() {
        Post post = mViewPagerAdapter.getPost(mViewPager.getCurrentItem());
        if (CommonFunctions.hasInternet(getApplicationContext())) {
            String comSys = SettingsUtils.getCommentSystem();
            if (comSys.equals("disqus")) {
                openDisqusComment(post);
            } else if (comSys.equals("facebook")) {
                openFacebookComment(post);
            } else if (comSys.equals("wordpress")) {
                openWpComment(post);
            } else {
                if (getApplicationContext().getResources().getBoolean(R.bool.show_discus)) {
                    openDisqusComment(post);
                } else if (getApplicationContext().getResources().getBoolean(R.bool.show_facebook)) {
                    openFacebookComment(post);
                } else {
                    openWpComment(post);
                }
            }
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_internet), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        mFavouriteItem = menu.findItem(R.id.action_favorite);

        Post post = mViewPagerAdapter.getPost(mViewPager.getCurrentItem());
        if (post != null) {
            mFavoritesTable = new FavoritesTable(getApplicationContext());
            mFavoritesTable.open();
            mIsFavorite = mFavoritesTable.checkIfFavoriteInTable(post.getId());
            mFavoritesTable.close();
            SharedPreferences settings = SettingsUtils.getSettingsPreference(this);
            boolean isFavEnabled = CommonFunctions.getBooleanPreference(settings, "show_favorites", true);
            if (!isFavEnabled) {
                menu.removeItem(R.id.action_favorite);
            } else {
                changeIcFav();
            }

        }

        return true;
    }

    @Override
    public void onBackPressed() {
        if (mWebChromeClient != null) {
            mViewPagerAdapter.getItem(mViewPager.getCurrentItem()).onHideCustomView();
            mWebChromeClient.onHideCustomView();
        } else {
            super.onBackPressed();
        }
    }

    private ZalverelWebChromeClient mWebChromeClient = null;

    /**
     * Uses the filled star for favorites, otherwise a dark or white outline according to the
     * action-bar text colour; a no-op until onPrepareOptionsMenu has found the item.
     */
    public void changeIcFav(){
        if (mFavouriteItem != null) {
            Drawable icon;
            if (mIsFavorite) {
                icon = getResources().getDrawable(R.drawable.ic_star_on);
            } else {
                icon = getResources().getDrawable(SettingsUtils.isActionBarTextDark() ? R.drawable.ic_star_dark : R.drawable.ic_star_white_24dp);
            }
            mFavouriteItem.setIcon(icon);
        }
    }

    /**
     * SRC_IN keeps the icon's shape from its alpha and paints it entirely in the given colour.
     */
    private void setTint(Drawable icon, int color) {
        icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Does nothing before the menu has created the comment views. With the Disqus or Facebook flag
     * set the label is always blank; otherwise a positive count is printed, e.g. 3 shows "3" while
     * 0 leaves it empty.
     */
    public void setCommentsCount(int commentsCount) {
        if (mItemComments != null && mTextComments != null) {
            if (getResources().getBoolean(R.bool.show_discus) || getResources().getBoolean(R.bool.show_facebook)) {
                mTextComments.setText("");
            } else {
                if(commentsCount > 0) {
                    mTextComments.setText(commentsCount + "");
                } else {
                    mTextComments.setText("");
                }
            }
        }
    }

    /**
     * Brings every per-post toolbar element in line with the newly selected page and shows an
     * interstitial on each change.
     */
    @Override
    public void onPageSelected(int position) {
        Post post = mViewPagerAdapter.getPost(position);
        setCommentsCount(post.comments_count);
        configureShareItem(post.getURL());

        if (mFavoritesTable != null) {
            mFavoritesTable.open();
            mIsFavorite = mFavoritesTable.checkIfFavoriteInTable(post.getId());
            mFavoritesTable.close();
        }
        changeIcFav();
        AdsController.showInterstitial(this, true);
    }

    /**
     * Set in onCreate; every handler finds the visible post through this pager's current index.
     */
    private ArticleViewPager mViewPager;
    private TextView mTextComments;
    private MenuItem mItemComments;
    private Post post;
    /**
     * Whether the visible post is a favorite; written by onPrepareOptionsMenu, onPageSelected and
     * the favorite toggle, and read by changeIcFav.
     */
    boolean mIsFavorite = false;
    private MenuItem mFavouriteItem;
    MenuItem itemShare;

}
