/*
 * Shows posts by category in a pager with swiping turned off. It has one list fragment per
 * category read from the local categories table, and it opens on the category whose id came in the
 * intent. onCreate copies the shared navigation menu into the drawer, reads the extras, loads
 * categories, places an ad and starts the rate-me prompt. It then calls displayView, which builds
 * the pager before the starting page is chosen. When nothing_to_display is set, an error layout
 * replaces the content, and its retry button runs LoadCategory in the background.
 */
package com.zalverel.activity;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalverel.application.BaseApplication;
import com.zalverel.object.Category;
import com.zalverel.object.CategoryPage;
import com.zalverel.object.Post;
import com.zalverel.sqlite.CategoriesTable;
import com.zalverel.sqlite.PostsCategoriesTable;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.MLWebViewWithLoading;
import com.zalverel.tools.ZalverelAPI;
import com.zalverel.tools.RateMeMaybe;
import com.zalverel.tools.SettingsUtils;
import com.zalverel.tools.ToolbarUtils;
import com.zalverel.tools.Utils;
import com.zalverel.views.HomePageViewPager;

import java.util.List;

import zalverel.android.arfahrerlager.R;

public class CategoryActivity extends DrawerFragmentActivity {
    private static final String TAG = CategoryActivity.class.getSimpleName();

    /**
     * The first four extra keys are prefixed with the class's simple name. EXTRA_TAB_SELECTED is a
     * plain key and is not final.
     */
    public static final String EXTRA_ID = TAG + ".extra_id";
    public static final String EXTRA_URL = TAG + ".extra_url";
    public static final String EXTRA_CONTENT = TAG + ".extra_content";
    public static final String EXTRA_TITLE = TAG + ".extra_title";
    public static String EXTRA_TAB_SELECTED = "TAB_SELECTED";

    /**
     * Set only by LoadCategory when the API returns null. displayView uses it to choose between
     * the error layout and the content.
     */
    private boolean nothing_to_display = false;

    private List<Category> categories;
    private int categoryId;
    private String titleText;
    /**
     * Raw response passed in by the caller. When it is present, LoadCategory parses it instead of
     * requesting the category by id.
     */
    private String prevResponse;

    private ActionBar actionBar;

    private Toolbar toolbar;

    private HomePageViewPager mViewPager;
    private MyFragmentPagerAdapter pagerAdapter;

    private Button btn_retry_connection;
    private LinearLayout layout_error;
    private LinearLayout layout_content;

    /**
     * Passed to every list fragment as FIRST_LOAD. It stays false: the first-load path clears the
     * stored posts and downloads none, and only the home screen rebuilds its lists after it.
     */
    private Boolean firstLoad = false;

    private boolean pagesGot = false;

    private MLWebViewWithLoading homeWebView;
    private boolean homeShowing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Permits every operation, including disk and network access, on the main thread. The
        // pager's getItem reads the database on that thread. StrictMode exists from API level 9.
        if (Build.VERSION.SDK_INT >= 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        setContentView(R.layout.activity_category);

        navigationView = findViewById(R.id.navigationView);
        Menu menu = navigationView.getMenu();
        // Rebuilds the drawer menu from the shared Utils.menu, copying each item's group, id,
        // order, title and intent. When Utils.menu is null, the layout's own menu is kept.
        if (Utils.menu != null) {
            menu.clear();

            MenuItem sourceItem, newItem;
            for (int i = 0; i < Utils.menu.size(); i++) {
                sourceItem = Utils.menu.getItem(i);
                newItem = menu.add(sourceItem.getGroupId(), sourceItem.getItemId(), sourceItem.getOrder(), sourceItem.getTitle());
                newItem.setIntent(sourceItem.getIntent());
            }
        }

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        ToolbarUtils.setBackgroundColor(this, toolbar);

        // display right fragment
        if (getIntent().hasExtra(EXTRA_ID)) {
            // Without this extra, categoryId keeps its default of 0, and the page loop below only
            // moves the pager for a category with id 0.
            categoryId = getIntent().getIntExtra(EXTRA_ID, -1);
        }

        if (getIntent().hasExtra(EXTRA_CONTENT)) {
            prevResponse = getIntent().getStringExtra(EXTRA_CONTENT);
        }

        if (getIntent().hasExtra(EXTRA_TITLE)) {
            titleText = getIntent().getStringExtra(EXTRA_TITLE);
        }

        // Getting category from DB
        CategoriesTable categoriesTable = new CategoriesTable(this);
        // Categories are read synchronously and the table is closed before use. Their list order
        // becomes the pager's page order.
        categoriesTable.open();
        categories = categoriesTable.getAll();
        categoriesTable.close();

        RelativeLayout adTarget;
        // Settings decide whether the ad uses the bottom or the top slot. The chosen slot is made
        // visible before the ad is inserted.
        if (SettingsUtils.isBottomAds()) {
            adTarget = findViewById(R.id.bottom_ad);
        } else {
            adTarget = findViewById(R.id.top_ad);
        }
        adTarget.setVisibility(View.VISIBLE);
        CommonFunctions.insertAd(this, this, adTarget, getWindowManager());

        btn_retry_connection = findViewById(R.id.btn_retry_connection);
        layout_error = findViewById(R.id.layout_error);
        layout_content = findViewById(R.id.layout_content);

        // Only warns the user. The activity still shows whatever the local database holds.
        if (!CommonFunctions.hasInternet(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_internet), Toast.LENGTH_LONG).show();
        }

        // Rate-me thresholds come from integer resources: launches and days before the first
        // prompt, and launches and days before later prompts. RateMeMaybe receives them along with
        // the dialog texts.
        int launchesInitial = BaseApplication.getInstance().getResources().getInteger(R.integer.rateme_launches_initial);
        int launchesAfter = BaseApplication.getInstance().getResources().getInteger(R.integer.rateme_launches_after);

        int daysInitial = BaseApplication.getInstance().getResources().getInteger(R.integer.rateme_days_initial);
        int daysAfter = BaseApplication.getInstance().getResources().getInteger(R.integer.rateme_days_after);

        RateMeMaybe rmm = new RateMeMaybe(CategoryActivity.this);
        rmm.setPromptMinimums(launchesInitial, daysInitial, launchesAfter, daysAfter);
        rmm.setDialogMessage(BaseApplication.getInstance().getResources().getString(R.string.rate_me_message));
        rmm.setDialogTitle(BaseApplication.getInstance().getResources().getString(R.string.rate_me_title));
        rmm.setPositiveBtn(BaseApplication.getInstance().getResources().getString(R.string.rate_me_positive));
        rmm.setNeutralBtn(BaseApplication.getInstance().getResources().getString(R.string.rate_me_neutral));
        rmm.setNegativeBtn(BaseApplication.getInstance().getResources().getString(R.string.rate_me_negative));
        rmm.run();

        // At this point nothing_to_display is still false, so displayView always takes the content
        // path and creates mViewPager, which the loop below needs.
        displayView();

        if (categories != null) {
            // Selects the page whose category id matches categoryId. If several categories match,
            // the last one wins. If none match, the pager stays on its first page.
            for (int i = 0; i < categories.size(); i++) {
                Category cat = categories.get(i);
                if ((cat != null) && (cat.getId() == categoryId)) {
                    mViewPager.setCurrentItem(i);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports foreground state to the application, paired with activityPaused in onPause.
        BaseApplication.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        BaseApplication.activityPaused();
    }

    @Override
    public void onBackPressed() {
        // While the home web view is showing, back first walks its history. Otherwise normal back
        // handling applies.
        if (homeShowing && (homeWebView != null) && homeWebView.canGoBack()) {
            homeWebView.goBack();
        } else {
            super.onBackPressed();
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
     * Here we save necessary vars
     */
    protected void onSaveInstanceState(Bundle outState) {
        // The category index is always stored as 0, together with the current error flag.
        int mCatIndex = 0;
        outState.putInt("catIndex", mCatIndex);
        outState.putBoolean("nothingToDisplay", nothing_to_display);
        super.onSaveInstanceState(outState);
    }

    /**
     * Chooses between the error layout, with a retry listener, and the pager. LoadCategory calls
     * it again after each fetch, so the listener is reattached whenever the error remains.
     */
    private void displayView() {
        if (nothing_to_display) {
            layout_error.setVisibility(View.VISIBLE);
            layout_content.setVisibility(View.GONE);

            btn_retry_connection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Retry starts a fetch only when a connection exists. Otherwise it shows the
                    // same toast as onCreate.
                    if (CommonFunctions.hasInternet(getApplicationContext())) {
                        new LoadCategory().execute();
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_internet), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            displayViewPost();
        }
    }

    /**
     * Creates and attaches a new adapter every time it runs, so each displayView call on the
     * content path replaces the pager's adapter. Swiping is disabled through the enabled flag.
     * Selecting a page sets the toolbar title to that category's name.
     */
    public void setUpActionBar() {
        Log.i(TAG, "setUpActionBar: is main thread: " + (Thread.currentThread().getId() == 1));
        int currentTabSelected = 0;

        if (getIntent().hasExtra(EXTRA_TAB_SELECTED)) {
            Log.i("action bar", "has extra for category");
            currentTabSelected = getIntent().getIntExtra(EXTRA_TAB_SELECTED, 0);
        }

        mViewPager = findViewById(R.id.homepage_pager);
        // Keeps one page on each side alive, so at most three list fragments, each with its own
        // database read, exist at once.
        mViewPager.setOffscreenPageLimit(1);

        pagerAdapter = new MyFragmentPagerAdapter();
        mViewPager.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();
        mViewPager.enabled = false;

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageSelected(int position) {
                // The position indexes categories directly, relying on the adapter's page order
                // matching the list.
                ToolbarUtils.setTitle(CategoryActivity.this, toolbar, categories.get(position).getName());
            }

            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    public void displayViewPost() {
        layout_content.setVisibility(View.VISIBLE);
        layout_error.setVisibility(View.GONE);
        setUpActionBar();
    }

    /**
     * Hides both layouts while loading, fetches the category page off the main thread, then runs
     * displayView again and refreshes the adapter. Only a null result changes this activity's
     * state, by setting nothing_to_display.
     */
    private class LoadCategory extends AsyncTask<Void, Void, Void> {


        public LoadCategory() {
        }

        //before making http calls
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            layout_error.setVisibility(View.GONE);
            layout_content.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            ZalverelAPI api = new ZalverelAPI();
            CategoryPage m_cat_pages_menu = new CategoryPage();

            // With no raw response, the category is requested by id. Otherwise the given response
            // is parsed, using the application context.
            if (TextUtils.isEmpty(prevResponse)) {
                m_cat_pages_menu = api.getCategory(CategoryActivity.this, categoryId, m_cat_pages_menu);
            } else {
                m_cat_pages_menu = api.getCategory(getApplicationContext(), prevResponse, m_cat_pages_menu);
            }

            if (m_cat_pages_menu == null) {
                Log.e("posts", "nothing in posts");
                // Written on the background thread and read in onPostExecute on the main thread,
                // which runs after doInBackground returns.
                nothing_to_display = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            displayView();

            // The adapter is null only if setUpActionBar has never run.
            if (pagerAdapter != null) {
                pagerAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Supplies one ListPostFragment per category. The count follows the categories list and is 0
     * when the list is null.
     */
    public class MyFragmentPagerAdapter extends FragmentStatePagerAdapter {

        public MyFragmentPagerAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public int getCount() {
            return (categories == null) ? 0 : categories.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Loads the category's posts from the database by slug, with offset argument 0, on the
            // calling thread, and attaches them to the category. The category, the first-load flag
            // and, when present, the intent title are passed to the fragment as arguments.
            Category cat = categories.get(position);

            PostsCategoriesTable postsTable = new PostsCategoriesTable(CategoryActivity.this);
            postsTable.open();
            List<Post> postList = postsTable.getPostsForCategorySlug(cat.getSlug(), 0);
            postsTable.close();

            cat.setList_articles(postList);

            ListPostFragment categoriesFragment = new ListPostFragment();
            Bundle bundle = new Bundle();
            // The category is serialized into the arguments, so the fragment receives it with the
            // post list attached in this call.
            bundle.putSerializable(ListPostFragment.SERIALIZATION, cat);
            bundle.putSerializable(ListPostFragment.FIRST_LOAD, firstLoad);
            if (!TextUtils.isEmpty(titleText)) {
                bundle.putString(ListPostFragment.TITLE, titleText);
            }
            categoriesFragment.setArguments(bundle);

            return categoriesFragment;
        }
    }


}
