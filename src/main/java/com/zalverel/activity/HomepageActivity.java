/*
 * This activity is the main screen. On create it copies the cookies saved by the HTTP client into
 * the WebView cookie manager. It then builds the toolbar, the tabs, an ad slot and an embedded
 * home web view, and calls showLoaded to read the left-menu CategoryPage from the database or over
 * HTTP. showLoaded can load a static home page and then shows either the error layout or a
 * ViewPager whose adapter makes one ListPostFragment per category of cat_to_display. Each onResume
 * starts LoadingData to check settings and preload pages; the retry button starts LoadHomepage,
 * which fetches the menu and posts again and then calls showLoaded. Callbacks and background tasks
 * share cat_pages_menu, cat_to_display, nothing_to_display and mCurrentCat, and setUpActionBar
 * also opens a post, page or URL delivered by a push intent while Utils.pushOpened is false.
 */
package com.zalverel.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.PersistentCookieStore;
import com.zalverel.application.BaseApplication;
import com.zalverel.object.Category;
import com.zalverel.object.CategoryPage;
import com.zalverel.object.Page;
import com.zalverel.object.Post;
import com.zalverel.push.Device;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.MLWebViewWithLoading;
import com.zalverel.tools.ZalverelAPI;
import com.zalverel.tools.MySharedPreferences;
import com.zalverel.tools.RateMeMaybe;
import com.zalverel.tools.SettingsUtils;
import com.zalverel.tools.ShakeSensorListener;
import com.zalverel.tools.ToolbarUtils;
import com.zalverel.tools.Utils;
import com.zalverel.views.HomePageViewPager;
import com.zalverel.views.ZalverelWebChromeClient;

import java.util.ArrayList;
import java.util.List;

import zalverel.android.arfahrerlager.R;

import org.apache.http.cookie.Cookie;

public class HomepageActivity extends DrawerFragmentActivity {
	private static final String TAG = "HomepageActivity";
	private final int REQUEST_WRITE_EXTERNAL_STORAGE = 99;
	/**
	 * Category of the page last selected in the pager. It starts as an empty Category until
	 * onPageSelected, showLoaded or the push handling picks a real one.
	 */
	public Category mCurrentCat = new Category();
	/**
	 * Replaced by the post fetched through api.getPost when a push names a post that is not a menu
	 * page; it becomes null if that fetch returns null.
	 */
	public Post mCurrentArticle = new Post();
	public boolean updatingDrawer = false;
	/**
	 * Carries a category slug; onNewIntent looks it up with getPositionBySlug and jumps the pager
	 * to that tab.
	 */
	public static String EXTRA_TAB_SELECTED = "TAB_SELECTED";

	/**
	 * Boolean read by onNewIntent: true shows the home web view, and false or a missing extra
	 * hides it.
	 */
	public static String EXTRA_HOMEPAGE = "SHOW_HOMEPAGE";

	/**
	 * Only the presence of this extra is tested; it makes setUpActionBar open the post, page or
	 * URL given by the two extras below.
	 */
	public static String EXTRA_IS_FROM_PUSH = "EXTRA_IS_FROM_PUSH";
	public static String EXTRA_POST_ID = "EXTRA_POST_ID";
	public static String EXTRA_URL = "EXTRA_URL";

	/**
	 * Menu whose category list backs the pager. getCount, getPageTitle, getItem and onPageSelected
	 * all index that list, so a pager position is the same as a category index.
	 */
	public CategoryPage cat_to_display;

	private ActionBar actionBar;

	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	private HomePageViewPager mViewPager;

	private TabLayout tabLayout;

	private LinearLayout layout_content, layout_error;
	private Button btn_retry_connection;

	/**
	 * Replaced with a new adapter on each setUpActionBar call and null until the first one, which
	 * is why onNewIntent and updateDrawer check it.
	 */
	private MyFragmentPagerAdapter pagerAdapter;

	/**
	 * Reset to 0 in onResume once a menu exists; LoadingData preloads pages only while it is 0.
	 */
	private int mCurrentDown = 0;

	/**
	 * Last position reported by onPageSelected; updateDrawer moves the rebuilt pager back to it
	 * unless it is -1.
	 */
	private int menuPageSelected = 0;

	/**
	 * When true, displayView shows the error layout instead of the pager. The splash screen,
	 * LoadingData and LoadHomepage all set it.
	 */
	private boolean nothing_to_display = false;
	/**
	 * Set after the first full page preload so later resumes do not download the pages again.
	 */
	private boolean pagesGot = false;

	private MLWebViewWithLoading homeWebView;
	/**
	 * True only between showStaticHome and hideStaticHome; onBackPressed uses it to send Back into
	 * the web view's history.
	 */
	private boolean homeShowing = false;

	private ImageView logo;
	private ZalverelAPI api = new ZalverelAPI();
	/**
	 * Handed to the first fragment the adapter creates and then cleared. It is also cleared once a
	 * pushed article has been fetched.
	 */
	private Boolean firstLoad = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Zero for both animation resources means the screen appears with no enter or exit
		// transition.
		overridePendingTransition(0, 0);
		// The splash screen has already decided whether there is any content. This copy must be
		// set before showLoaded() runs, because showLoaded() shows only the error view when it is
		// true.
		nothing_to_display = SplashScreenActivity.nothing_to_display;
		// StrictMode exists from API 9. The permissive thread policy lets disk and network access
		// run on the main thread, where showLoaded and setUpActionBar fetch data synchronously.
		if (Build.VERSION.SDK_INT >= 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
			.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		android.webkit.CookieManager cookieManager;
		// Each stored cookie is set in the WebView CookieManager as "name=value" under its domain,
		// so pages in the web views get the same cookies as the HTTP client. When getCookies
		// returns null, nothing is copied and no sync is forced.
		PersistentCookieStore myCookieStore = new PersistentCookieStore(BaseApplication.getInstance().getApplicationContext());
		List<Cookie> cookies = myCookieStore.getCookies();
		CookieSyncManager.createInstance(this.getApplicationContext());
		CookieSyncManager.getInstance().startSync();
		cookieManager = android.webkit.CookieManager.getInstance();
		if (cookies != null) {
			for(Cookie c : cookies){
				cookieManager.setCookie(c.getDomain(), c.getName() + "=" + c.getValue());
			}
			CookieSyncManager.getInstance().sync();
		}

		// set the content view
		setContentView(R.layout.activity_homepage);
		
		// setup toolbar and tablayout
		Toolbar toolbar = findViewById(R.id.toolbar);
		tabLayout = findViewById(R.id.sliding_tabs);
		navigationView = findViewById(R.id.navigationView);
		logo = findViewById(R.id.actionbar_logo);
		drawerLayout = findViewById(R.id.drawer_layout);

		// The toolbar must be installed before getSupportActionBar, which would otherwise return
		// no action bar.
		setSupportActionBar(toolbar);

		actionBar = getSupportActionBar();

		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}

		ToolbarUtils.setupActionBar(this, toolbar);
		ToolbarUtils.setBackgroundColor(this, toolbar);

		// A colour of 0 is treated as no configured colour, and the tab strip keeps its background
		// from the layout.
		int color = ToolbarUtils.getBackgroundColor(this);
		if (color != 0) {
			tabLayout.setBackgroundColor(color);
		}

		// With dark action bar text, the tabs, the indicator and the menu icon are all greyed.
		// DrawableCompat.wrap lets the tint apply on older API levels.
		if (SettingsUtils.isActionBarTextDark()) {
			tabLayout.setTabTextColors(Color.GRAY, Color.GRAY);
			tabLayout.setSelectedTabIndicatorColor(Color.GRAY);
			
			Drawable menuIcon = getResources().getDrawable(R.drawable.ic_menu_white_24dp);  
			Drawable compatMenuIcon = DrawableCompat.wrap(menuIcon);  
			DrawableCompat.setTint(compatMenuIcon, Color.GRAY);  
			
			actionBar.setHomeAsUpIndicator(compatMenuIcon); 
		} else {
			actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
		}

		RelativeLayout adTarget;

		// Settings choose whether the ad appears above or below the content; only the chosen
		// container is made visible and filled.
		if (SettingsUtils.isBottomAds()) {
			adTarget = findViewById(R.id.bottom_ad);
		} else {
			adTarget = findViewById(R.id.top_ad);
		}

		adTarget.setVisibility(View.VISIBLE);

		CommonFunctions.insertAd(this, this, adTarget, getWindowManager());
		// end ad

		homeWebView = findViewById(R.id.home_webview);

		btn_retry_connection = findViewById(R.id.btn_retry_connection);
		layout_error = findViewById(R.id.layout_error);
		layout_content = findViewById(R.id.layout_content);

		homeWebView.setup(this, null);
		
		
		homeWebView.setWebChromeClient(new ZalverelWebChromeClient(this, homeWebView, this));

		homeWebView.enableProgress(true);

		// Being offline only produces a warning here. Loading still continues with whatever the
		// database holds.
		if (!CommonFunctions.hasInternet(getApplicationContext())) {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.error_internet),
					Toast.LENGTH_LONG).show();
		}

		showLoaded();
		// The launch and day thresholds for the rating prompt come from integer resources: the
		// initial values, then the values used after that.
		int lnch_init = BaseApplication.getInstance().getResources().getInteger(R.integer.rateme_launches_initial);
		int lnch_after = BaseApplication.getInstance().getResources().getInteger(R.integer.rateme_launches_after);

		int days_init = BaseApplication.getInstance().getResources().getInteger(R.integer.rateme_days_initial);
		int days_after = BaseApplication.getInstance().getResources().getInteger(R.integer.rateme_days_after);

		RateMeMaybe rmm = new RateMeMaybe(this);
		rmm.setPromptMinimums(lnch_init,days_init,lnch_after,days_after);
		rmm.setDialogMessage(BaseApplication.getInstance().getResources().getString(R.string.rate_me_message));
		rmm.setDialogTitle(BaseApplication.getInstance().getResources().getString(R.string.rate_me_title));
		rmm.setPositiveBtn(BaseApplication.getInstance().getResources().getString(R.string.rate_me_positive));
		rmm.setNeutralBtn(BaseApplication.getInstance().getResources().getString(R.string.rate_me_neutral));
		rmm.setNegativeBtn(BaseApplication.getInstance().getResources().getString(R.string.rate_me_negative));
		rmm.run();

		// ACCESS URL SPECIFIED
		if(SettingsUtils.isInDemoModeButHasNoUrl() && savedInstanceState == null){
			// onResume has not run yet, so the listener still holds the finishing splash screen
			ShakeSensorListener.getShakeListener().setLocalActivity(this);
			ShakeSensorListener.getShakeListener().showDialog(null);
		}
	}

	/**
	 * Marking every category unloaded makes getItemPosition return POSITION_NONE for each
	 * fragment, so the next notifyDataSetChanged recreates every page. cat_pages_menu and its
	 * category list must be non-null.
	 */
	protected void setAllCategoriesToUnloaded() {
		for(int i = 0 ; i < this.cat_pages_menu.getList_categories().size() ; i++){
			this.cat_pages_menu.getList_categories().get(i).loaded = false;
		}
	}

	/**
	 * Reads the menu from the database first and uses HTTP only when nothing is stored and a
	 * connection exists. After that it sets up the static home and the pager. When
	 * nothing_to_display is set it only shows the error view.
	 */
	protected void showLoaded() {

		if(!nothing_to_display){
			this.cat_pages_menu = CommonFunctions.getAllForLeftMenuFromDB(this);
			
			// nothing stored locally, fetch the menu from the server
			if(CommonFunctions.hasInternet(this) && cat_pages_menu == null){
				cat_pages_menu = CommonFunctions.getAllForLeftMenuViaHttp(this);
			} 
			
			if(cat_pages_menu != null ){
				cat_to_display = cat_pages_menu;
				// The total counts both categories and pages. For example, 2 categories and 0
				// pages give 2 > 1, so all categories are marked unloaded; 1 category and 0 pages
				// take the else branch, which makes that category current.
				if(cat_pages_menu.getList_categories() != null && cat_pages_menu.getList_categories().size() + cat_pages_menu.getList_pages().size() > 1){
					setAllCategoriesToUnloaded();
				} else {
					//TODO: load only the first category
					cat_to_display = cat_pages_menu;
					if (cat_to_display.getList_categories() != null && !cat_to_display.getList_categories().isEmpty()) {
						mCurrentCat = cat_to_display.getList_categories().get(0);
					}
				}
			}

			// Runs whether or not a menu was found, so the static home can still load with no
			// categories.
			setupHomePage();
		}
		// Runs in both cases, so the error layout shows when there is nothing to display.
		displayView();
	}


	@Override
	protected void onPostResume() {
		super.onPostResume(); 
	}

	/**
	 * updatingDrawer is true only while this rebuild runs. It rebuilds the drawer, and when online
	 * also the pager, then tries to return to the previously selected page.
	 */
	public void updateDrawer() {
		updatingDrawer = true;
		System.out.println("TESTING: Generating Menu");

		// The drawer is rebuilt even offline; only the pager rebuild below needs a connection.
		setupNavigationDrawer();
		if (CommonFunctions.hasInternet(this)) {
			try {
				// showLoaded ends in displayView, which calls setUpActionBar again when there is
				// content, so the adapter is built once more after this call.
				setUpActionBar();
				showLoaded();
				// setCurrentItem runs before the adapter is notified, so the old position is
				// restored against the new adapter.
				if (menuPageSelected != -1) {
					mViewPager.setCurrentItem(menuPageSelected);
				}
				if (pagerAdapter != null) {
					pagerAdapter.notifyDataSetChanged();
				}

				mViewPager.setScrollY(0);

			} catch (Exception e) {
				Crashlytics.logException(e);
				e.printStackTrace();
				Log.e("REFRESH:",e.toString());
			}
		}
		updatingDrawer = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(cat_pages_menu != null) {
			mCurrentDown = 0;
		}
		// A new LoadingData task starts on every resume. It checks for changed settings and may
		// restart the app.
		new LoadingData().execute();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// The pager exists only after setUpActionBar has run. A missing or unknown slug gives -1,
		// which leaves the current tab as it is.
		if(pagerAdapter != null){
			String selTab =	intent.getStringExtra(EXTRA_TAB_SELECTED);

			int posTab = pagerAdapter.getPositionBySlug(selTab);
			if(posTab != -1){
				mViewPager.setCurrentItem(posTab);
			}
		}

		if (homeWebView != null) {
			// Only the web view's visibility changes here; homeShowing keeps its value.
			if (intent.getBooleanExtra(EXTRA_HOMEPAGE, false)) {
				homeWebView.setVisibility(View.VISIBLE);
			} else {
				homeWebView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		BaseApplication.activityPaused();
	}
	
	@Override
	public void onBackPressed() {
		// Back moves through the home web view's history only while the static home is showing and
		// has history. In every other case the activity handles Back as usual.
		if (!homeShowing || homeWebView == null || !homeWebView.canGoBack()) {
			super.onBackPressed();
		} else {
			homeWebView.goBack();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_homepage, menu);

		final MenuItem itemSearch = menu.findItem(R.id.action_search);

		// The bool resource show_search decides whether the search action appears at all.
		if (!BaseApplication.getInstance().getResources().getBoolean(R.bool.show_search)) {
			itemSearch.setVisible(false);
		} else {
			final SearchView searchView = (SearchView) itemSearch.getActionView();
			// The same grey styling is applied again in each listener below whenever the search
			// view changes state.
			if (SettingsUtils.isActionBarTextDark()) {
				((EditText) searchView.findViewById(android.support.design.R.id.search_src_text)).setTextColor(Color.GRAY);
				((EditText) searchView.findViewById(android.support.design.R.id.search_src_text)).setHintTextColor(Color.LTGRAY);
				
				((ImageView) searchView.findViewById(android.support.design.R.id.search_button)).setColorFilter(Color.GRAY);
				((ImageView) searchView.findViewById(android.support.design.R.id.search_close_btn)).setColorFilter(Color.GRAY);
				
			}
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {
					searchFor(query);
					searchView.setQuery("", false);
					searchView.setIconified(true);
					return false;
				}
				@Override
				public boolean onQueryTextChange(String newText) {
					if (SettingsUtils.isActionBarTextDark()) {
						((EditText) searchView.findViewById(android.support.design.R.id.search_src_text)).setTextColor(Color.GRAY);
						((EditText) searchView.findViewById(android.support.design.R.id.search_src_text)).setHintTextColor(Color.LTGRAY);
						
						((ImageView) searchView.findViewById(android.support.design.R.id.search_button)).setColorFilter(Color.GRAY);
						((ImageView) searchView.findViewById(android.support.design.R.id.search_close_btn)).setColorFilter(Color.GRAY);
						
					}
					return false;
				}
			});
			
			// Pointer events such as hover over the close button also apply the styling again.
			// Returning false leaves the event unconsumed.
			searchView.findViewById(android.support.design.R.id.search_close_btn).setOnGenericMotionListener(new View.OnGenericMotionListener() {
                @Override
                public boolean onGenericMotion(View v, MotionEvent event) {
                    if (SettingsUtils.isActionBarTextDark()) {
						((EditText) searchView.findViewById(android.support.design.R.id.search_src_text)).setTextColor(Color.GRAY);
						((EditText) searchView.findViewById(android.support.design.R.id.search_src_text)).setHintTextColor(Color.LTGRAY);
						
						((ImageView) searchView.findViewById(android.support.design.R.id.search_button)).setColorFilter(Color.GRAY);
						((ImageView) searchView.findViewById(android.support.design.R.id.search_close_btn)).setColorFilter(Color.GRAY);
						
					}
                    return false;
                }
            });
			
			final ImageView closeButton = searchView.findViewById(android.support.design.R.id.search_close_btn);
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// This lookup searches the whole activity hierarchy and finds the search field
					// by its framework id.
					EditText et = findViewById(android.support.design.R.id.search_src_text);

					if (SettingsUtils.isActionBarTextDark()) {
						((EditText) searchView.findViewById(android.support.design.R.id.search_src_text)).setTextColor(Color.GRAY);
						((EditText) searchView.findViewById(android.support.design.R.id.search_src_text)).setHintTextColor(Color.LTGRAY);
						
						((ImageView) searchView.findViewById(android.support.design.R.id.search_button)).setColorFilter(Color.GRAY);
						((ImageView) searchView.findViewById(android.support.design.R.id.search_close_btn)).setColorFilter(Color.GRAY);
					}

					//Clear the text from EditText view
					et.setText("");

					//Clear query
					searchView.setQuery("", false);
					//Collapse the action view
					searchView.onActionViewCollapsed();
					//Collapse the search widget
					itemSearch.collapseActionView();
					logo.setVisibility(View.VISIBLE);
				}
			});


			// Opening the search hides the toolbar logo to make room for the field; closing it or
			// the close button shows the logo again.
			searchView.setOnSearchClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (logo != null) logo.setVisibility(View.GONE);

					if (SettingsUtils.isActionBarTextDark()) {
						((EditText) searchView.findViewById(android.support.design.R.id.search_src_text)).setTextColor(Color.GRAY);
						((EditText) searchView.findViewById(android.support.design.R.id.search_src_text)).setHintTextColor(Color.LTGRAY);
						
						((ImageView) searchView.findViewById(android.support.design.R.id.search_button)).setColorFilter(Color.GRAY);
						((ImageView) searchView.findViewById(android.support.design.R.id.search_close_btn)).setColorFilter(Color.GRAY);

					}
				}
			});

			searchView.setOnCloseListener(new SearchView.OnCloseListener() {
				@Override
				public boolean onClose() {
					if (logo != null) logo.setVisibility(View.VISIBLE);
					return false;
				}
			});
		}
		return true;
	}
	
	private void searchFor(String search) {
		Log.i("SEARCH", "query: " + search);

		if (CommonFunctions.hasInternet(getApplicationContext())) {
			// An empty query does nothing. Offline, a toast is shown instead of opening the search
			// screen.
			if (!search.equals("")) {
				Intent intent = new Intent(
						getApplicationContext(),
						SearchActivity.class);
				intent.putExtra(SearchActivity.EXTRA_SEARCH, search);
				startActivity(intent);
				overridePendingTransition(R.anim.right_to_left,
						android.R.anim.fade_out);
			}
		} else {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.error_internet),
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action buttons
		switch (item.getItemId()) {
		// The home button opens the drawer from the start edge instead of navigating up.
		case android.R.id.home:
			drawerLayout.openDrawer(Gravity.START);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// catIndex is always saved as 0. nothingToDisplay records the error state.
		int mCatIndex = 0;

		outState.putInt("catIndex", mCatIndex);
		outState.putBoolean("nothingToDisplay", nothing_to_display);
		// Any failure while the superclass saves its state is logged to Crashlytics and swallowed.
		try {
			super.onSaveInstanceState(outState);
		} catch (Exception e) {
			Crashlytics.log(e.getMessage());
			e.printStackTrace();
		}
	}

	private void displayView() {
		// In the error state, the retry button starts LoadHomepage only when a connection exists.
		// LoadHomepage calls showLoaded again when it finishes.
		if (nothing_to_display) {
			layout_error.setVisibility(View.VISIBLE);
			layout_content.setVisibility(View.GONE);

			btn_retry_connection.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (CommonFunctions.hasInternet(getApplicationContext())) {
						new LoadHomepage().execute();
					} else {
						Toast.makeText(
								getApplicationContext(),
								getResources().getString(R.string.error_internet),
								Toast.LENGTH_LONG).show();
					}
				}
			});

		} else {
			displayViewPost();
		}
	}

	public void setUpActionBar() {
		// Tabs are used only when settings ask for them and no static home is configured.
		boolean usesTabs = SettingsUtils.willUseAndroidTab(this) && !SettingsUtils.hasStaticHome();
		mViewPager = findViewById(R.id.homepage_pager);

		if (pagerAdapter != null) {
			pagerAdapter.notifyDataSetChanged();
		}

		// The pager keeps one page on each side of the current one alive.
		mViewPager.setOffscreenPageLimit(1);

		// A fresh adapter is attached on each call. Fragments left over from earlier adapters are
		// kept or recreated according to getItemPosition.
		pagerAdapter = new MyFragmentPagerAdapter();
		mViewPager.setAdapter(pagerAdapter);

		pagerAdapter.notifyDataSetChanged();

		// Every call sets the listeners up again, so the ones of the last call go first; the tabs
		// add theirs again below.
		mViewPager.clearOnPageChangeListeners();
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageSelected(int pageSelected) {
				menuPageSelected = pageSelected;
				// Assumes the selected position is a valid index into cat_to_display's categories,
				// which holds because getCount uses the same list.
				mCurrentCat = cat_to_display.getList_categories().get(pageSelected);
				Log.e("posts", String.valueOf(mViewPager.getChildCount()));
			}
		});

		// The custom pager's enabled flag follows the tab setting.
		if (usesTabs) {
			mViewPager.enabled = true;
			if (tabLayout != null) {
				tabLayout.setVisibility(View.VISIBLE);
				// setupWithViewPager adds the tab layout's own page listener after the one
				// registered above.
				tabLayout.setupWithViewPager(mViewPager);
			}
		} else {
			mViewPager.enabled = false;
			if (tabLayout != null) {
				tabLayout.setVisibility(View.GONE);
			}
		}

		// check if we are lunching from push!
		if (getIntent().hasExtra(EXTRA_IS_FROM_PUSH)) {
			// Utils.pushOpened is set before opening anything, so later calls handle the same push
			// intent only once.
			if (getIntent().hasExtra(EXTRA_POST_ID) && Utils.pushOpened == false) {
				// A missing id gives 0, and both branches below need a non-zero id, so such a push
				// opens nothing.
				int postid = getIntent().getIntExtra(EXTRA_POST_ID, 0);
				Utils.pushOpened = true;
				if (cat_pages_menu == null) {
					cat_pages_menu = CommonFunctions.getAllForLeftMenu(this);
				}
				// If the id matches a menu page, PageActivity opens with that page's link.
				// Otherwise the id is treated as a post, fetched, stored in the database, and
				// opened in ArticleActivity by id. For example, 42 with no matching page fetches
				// post 42.
				Page page = PageActivity.getPage(postid, cat_pages_menu.getList_pages());
				if ((postid != 0 && page == null)) {
					mCurrentArticle = api.getPost(postid);
					if (mCurrentArticle != null) {
						List<Post> posts = new ArrayList<Post>();
						posts.add(mCurrentArticle);
						CommonFunctions.storePostInDb(getApplicationContext(), posts, null);
						// After a pushed post is stored, the first category becomes current, if
						// there is one.
						if (cat_to_display != null && !cat_to_display.getList_categories().isEmpty()) {
							mCurrentCat = cat_to_display.getList_categories().get(0);
						}
						firstLoad = false;
					}   
					if (mCurrentArticle != null) {
						Intent i = new Intent(this, ArticleActivity.class);
						i.putExtra(ArticleActivity.EXTRA_ARTICLE_ID, postid);
						startActivity(i);
						overridePendingTransition(R.anim.right_to_left,
								android.R.anim.fade_out);
					}
				} else if (postid != 0) {
					Intent i = new Intent(this, PageActivity.class);
					i.putExtra(PageActivity.EXTRA_ID, postid);
					i.putExtra(PageActivity.EXTRA_URL, page.getMl_link());
					startActivity(i);
					overridePendingTransition(R.anim.right_to_left, android.R.anim.fade_out);
				}
			} else if (getIntent().hasExtra(EXTRA_URL)
					&& Utils.pushOpened == false) {
				Utils.pushOpened = true;
				Intent i = new Intent(this, WebActivity.class);
				i.putExtra(PageActivity.EXTRA_URL,
						getIntent().getStringExtra(EXTRA_URL));
				startActivity(i);
				overridePendingTransition(R.anim.right_to_left,
						android.R.anim.fade_out);
			}
		}
	}

	public void displayViewPost() {
		// The content layout is shown before the pager is built, so the error layout stays hidden
		// while the pager is built.
		layout_content.setVisibility(View.VISIBLE);
		layout_error.setVisibility(View.GONE);

		setUpActionBar();
	}

	void setupHomePage() {
		// home_page_type 0 hides the home. Type 1 loads the page URL followed by home_page_id; for
		// example, id 15 gives getPageUrl() + "15", plus "&full=true" when home_page_full is set.
		// Type 2 loads home_page_url with browser hand-off disabled and the first URL ignored.
		SharedPreferences settings = getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
		int type = settings.getInt("home_page_type", 0); // none
		String url = null;
		if (type == 0) {
			hideStaticHome();
		} else {
			if (type == 1) {
				int pageId = settings.getInt("home_page_id", 0);
				url = SettingsUtils.getPageUrl() + pageId;
				if (CommonFunctions.getBooleanPreference(settings, "home_page_full", false)) {
					url += "&full=true";
				}
			} else if (type == 2) {
				homeWebView.setAllowOpenBrowserActivity(false);
				url = settings.getString("home_page_url", null);
				homeWebView.setIgnoreFirstUrl(true);
			}

			showStaticHome();

			// Offline, the error layout replaces the content, and the retry button runs this
			// method again once a connection exists.
			if (CommonFunctions.hasInternet(getApplicationContext())) {
				homeWebView.loadHomepage(url);
				layout_error.setVisibility(View.GONE);
				layout_content.setVisibility(View.VISIBLE);
			} else {
				layout_error.setVisibility(View.VISIBLE);
				layout_content.setVisibility(View.GONE);
				homeWebView.setVisibility(View.INVISIBLE);
				btn_retry_connection.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (CommonFunctions.hasInternet(getApplicationContext())) {
							setupHomePage();
						} else {
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_internet),
									Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}
	}

	void showStaticHome() {
		homeShowing = true;
		// Standard navigation mode removes any action bar navigation tabs while the web home is
		// shown.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		homeWebView.setVisibility(View.VISIBLE);
	}

	void hideStaticHome() {
		homeShowing = false;
		onConfigurationChanged(getResources().getConfiguration());
		// INVISIBLE hides the web view but keeps its space in the layout.
		homeWebView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Downloads the content behind this page's link, then recurses into its children when the
	 * preload_children resource is true. Children with an id of 0 or less are skipped, so for
	 * child ids 5, 0 and 7 only 5 and 7 and their own children are fetched. It runs on the
	 * LoadingData background thread.
	 */
	void downloadPage(Page item) {
		String url = item.getMl_link();
		CommonFunctions.getPageContent(this, item, url);
		
		boolean loadChildren = getResources().getBoolean(R.bool.preload_children);
		if(item.list_children.size() != 0 && loadChildren) {
			for(Page child : item.list_children) {
				if(child.getId() <= 0) continue;
				
				downloadPage(child);
			}
		}
	}
	
	private class LoadingData extends AsyncTask<Void, Void, Integer> {

		public LoadingData() {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// getSettings reports whether settings changed. In demo mode a change returns 0, and
			// onPostExecute then restarts the app; otherwise the task returns null.
			boolean changed = CommonFunctions.getSettings(HomepageActivity.this);
			if (changed && SettingsUtils.isInDemoMode()) {
				return 0;
			}
			if (cat_pages_menu != null) {
				boolean loadPages = getResources().getBoolean(R.bool.preload_children);
				// Pages are preloaded at most once per activity instance, and only when
				// mCurrentDown is 0 and preloading is enabled by resources.
				if (mCurrentDown == 0 && !pagesGot && loadPages) {
					for (Page item : cat_pages_menu.list_pages) {
						if (item.getId() <= 0) {
							continue;
						}

						downloadPage(item);
					}
					pagesGot = true;
				}

				cat_pages_menu.getList_categories();
			} else {
				// With no menu, only the flag is set. The view changes the next time showLoaded or
				// displayView reads it.
				nothing_to_display = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Only the demo-mode result 0 restarts the app after clearing the cache; the null
			// result does nothing.
			if (result != null && result == 0) {
				Toast.makeText(HomepageActivity.this, R.string.settings_changed_restart, Toast.LENGTH_LONG).show();
				Utils.cleanCacheAndRestartApp(HomepageActivity.this);
			}
		}
	}

	public class MyFragmentPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Holds the fragment created last by getItem and is replaced on each call.
		 */
		public ListPostFragment categoriesFragment = null;

		public MyFragmentPagerAdapter() {
			super(getSupportFragmentManager());
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// The count is 0 when there is no menu or no category list, which leaves the pager
			// empty.
			return cat_to_display != null ? (cat_to_display.getList_categories() != null ? cat_to_display.getList_categories().size() : 0) : 0;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			Category cat = cat_to_display.getList_categories().get(position);
			return cat.getName();
		}

		@Override
		public Fragment getItem(int index) {
			// Each fragment receives its Category and the current firstLoad value. Because
			// firstLoad is cleared right after, only the first fragment created can get true.
			if (cat_to_display != null) {
				Category cat = cat_to_display.getList_categories().get(index);
				categoriesFragment = new ListPostFragment();
				Bundle bundle = new Bundle();
				bundle.putSerializable(ListPostFragment.SERIALIZATION, cat);
				bundle.putSerializable(ListPostFragment.FIRST_LOAD, firstLoad);
				firstLoad=false;
				categoriesFragment.setArguments(bundle);
				return categoriesFragment;
			}
			return null;
		}


		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager recreate a fragment. That happens when its category is
			// marked unloaded, or when the extended-view preference differs from the value saved
			// in the category. Either way, the category takes the current preference value. For
			// example, with the preference true and a loaded category saved as false, the category
			// is set to true and recreated.
			boolean new_extended_view = new MySharedPreferences(HomepageActivity.this).getPreferencesView();


			ListPostFragment f = (ListPostFragment) object;
			Bundle bundle = f.getArguments();
			Category cat = (Category) bundle.getSerializable(ListPostFragment.SERIALIZATION);

			if (!cat.loaded) {
				Log.i("Update Cat", "Updated " + cat.name);
				cat.extended_view = new_extended_view;
				return POSITION_NONE;
			} else {
				// left menu has changed view
				if (new_extended_view != cat.extended_view) {
					// View is different, update the var and return None to update
					cat.extended_view = new_extended_view;
					return POSITION_NONE;
				}
				// Nothing changed
				return POSITION_UNCHANGED;
			}
		}

		/**
		 * Returns the index of the first category whose slug equals the given one. It returns -1
		 * for a null slug, no menu, no category list or no match.
		 */
		public int getPositionBySlug(String slug) {
			if (slug == null || cat_to_display == null) return -1;
			List<Category> categories = cat_to_display.getList_categories();
			if (categories == null) return -1;
			for (Category category : categories) {
				if (slug.equals(category.getSlug())) {
					return categories.indexOf(category);
				}
			}
			return -1;
		}

		/**
		 * Pops every back stack entry at once before notifying the pager of changes.
		 */
		public void destroy() {
			FragmentManager fm = getSupportFragmentManager();
			while (fm.getBackStackEntryCount() > 0){
				fm.popBackStackImmediate();
			}
			notifyDataSetChanged();
		}
	}

	private class LoadHomepage extends AsyncTask<Void, Void, Void> {
		public LoadHomepage() {
		}

		@Override
		protected void onPreExecute() {
			// Both layouts are hidden while the menu and posts load.
			super.onPreExecute();
			layout_error.setVisibility(View.GONE);
			layout_content.setVisibility(View.GONE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The database comes first and HTTP second. There is no connection check here, since
			// the retry button checks before starting this task.
			CategoryPage m_cat_pages_menu = CommonFunctions.getAllForLeftMenuFromDB(HomepageActivity.this);
			if (m_cat_pages_menu == null) {
				m_cat_pages_menu = CommonFunctions.getAllForLeftMenuViaHttp(HomepageActivity.this);
			}
			if (m_cat_pages_menu != null) {
				nothing_to_display = false;
				cat_pages_menu = m_cat_pages_menu;
				// getPostsForHomepage returns the menu filled with posts. Only when it succeeds is
				// Device.getInstance().register() called. A null result at either step sets
				// nothing_to_display.
				m_cat_pages_menu = CommonFunctions.getPostsForHomepage(getApplicationContext(), cat_pages_menu, null);
				if (m_cat_pages_menu != null) {
					cat_pages_menu = m_cat_pages_menu;
					Device.getInstance().register();
				} else {
					Log.e("posts", "nothing in posts");
					nothing_to_display = true;
				}
			} else {
				Log.e("mnu", "nothing in menu");
				nothing_to_display = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// showLoaded runs on the main thread. It reads the menu again and shows the pager or
			// the error view, depending on the flag set in doInBackground.
			showLoaded();
		}

	}
}
