package com.zalverel.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.zalverel.object.Post;
import com.zalverel.object.PostListItem;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.ToolbarUtils;

import java.util.ArrayList;
import java.util.List;

import zalverel.android.arfahrerlager.R;

/**
 * Shows the posts matching the search term given as EXTRA_SEARCH in a ListPostFragment. The first
 * page is fetched here; the fragment's scroll listener loads the following ones.
 */
public class SearchActivity extends BaseFragmentActivity {

    public static final String EXTRA_SEARCH = "EXTRA_SEARCH";

    private String mSearch;
    private ListPostFragment mListFragment;
    private SearchTask mSearchTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        mSearch = getIntent().getStringExtra(EXTRA_SEARCH);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ToolbarUtils.setTitle(this, toolbar, mSearch);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        ToolbarUtils.setBackgroundColor(this, toolbar);

        // After a recreation the fragment manager has already restored the fragment.
        mListFragment = (ListPostFragment) getSupportFragmentManager().findFragmentById(R.id.search_container);
        if (mListFragment == null) {
            mListFragment = new ListPostFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.search_container, mListFragment).commit();
        }
        mListFragment.setNothingText(getString(R.string.msg_no_search_result));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The fragment's views exist only from here on; the search runs once per activity.
        if (mSearchTask == null) {
            mSearchTask = new SearchTask();
            mSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mSearch);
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

    /**
     * Fetches the first page of results; a null or empty result shows the fragment's "nothing" text.
     */
    private class SearchTask extends AsyncTask<String, Void, List<Post>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mListFragment.displayLoading();
        }

        @Override
        protected List<Post> doInBackground(String... search) {
            return CommonFunctions.getPostsBySearch(SearchActivity.this, search[0], null);
        }

        @Override
        protected void onPostExecute(List<Post> posts) {
            super.onPostExecute(posts);
            List<PostListItem> items = null;
            if (posts != null) {
                items = new ArrayList<>();
                for (Post post : posts) {
                    items.add(new PostListItem(post));
                }
            }
            mListFragment.loadPosts(items, mSearch);
        }
    }
}
