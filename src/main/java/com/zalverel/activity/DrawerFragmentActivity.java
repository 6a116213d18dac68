/*
 * Base activity that builds the navigation drawer from categories, pages and links read from local
 * storage, and closes the drawer on pause or on a new intent. setupNavigationDrawer clears the
 * menu and fills it in a fixed order: home, categories, regular pages, URLs, then built-in
 * entries. Each item carries the Intent to launch. It then copies the result into the static
 * Utils.menu, which other screens copy instead of rebuilding, so some screen must call
 * setupNavigationDrawer first. Subclasses assign navigationView before calling it.
 */
package com.zalverel.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.zalverel.config.Config;
import com.zalverel.object.Category;
import com.zalverel.object.CategoryPage;
import com.zalverel.object.Page;
import com.zalverel.object.URL;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.ZalverelAPI;
import com.zalverel.tools.SettingsUtils;
import com.zalverel.tools.Utils;

import java.util.List;

import zalverel.android.arfahrerlager.R;

public class DrawerFragmentActivity extends BaseFragmentActivity {
	protected NavigationView navigationView;
	protected DrawerLayout drawerLayout;
	public CategoryPage cat_pages_menu;
	private ZalverelAPI api = new ZalverelAPI();
	
	/**
	 * Paired by index with colors. The first matching state set wins, so selected gives red,
	 * focused and pressed gives blue, and anything else gives gray; the empty set matches
	 * everything and must stay last.
	 */
	private int[][] states = new int[][] {
	        new int[] {android.R.attr.state_selected}, // selected
	        new int[] {android.R.attr.state_focused, android.R.attr.state_pressed}, // focused and pressed
	        new int[] {}  // default
	};

	private int[] colors = new int[] {
	        Color.RED,
	        Color.BLUE,
	        Color.GRAY
	};
	
	/**
	 * Closing here means the drawer is not left open when the user comes back.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (drawerLayout != null) {
			drawerLayout.closeDrawers();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (drawerLayout != null) {
			drawerLayout.closeDrawers();
		}
	}

	protected void setupNavigationDrawer() {
		Menu naviMenu = navigationView.getMenu();
		naviMenu.clear();
		// Loads the categories, pages and links once and passes them to every display pass below.
		cat_pages_menu = CommonFunctions
				.getAllForLeftMenuFromDB(DrawerFragmentActivity.this);
		
		// create ColorStateList
		navigationView.setItemTextColor(new ColorStateList(states, colors));
		navigationView.setItemIconTintList(new ColorStateList(states, colors));

		displayHomepageControlsInMenu(naviMenu);
		displayCatsInMenu(naviMenu, cat_pages_menu);
		// Pages are added in two passes: false adds regular site pages here, and true adds the
		// built-in entries after the URLs, so those entries end up at the bottom.
		displayPagesInMenu(naviMenu, cat_pages_menu, false);
		displayUrlsInMenu(naviMenu, cat_pages_menu);
		displayPagesInMenu(naviMenu, cat_pages_menu, true);
		
		/** Clone side menu **/
		Utils.menu = new MenuBuilder(getApplicationContext());
		Utils.menu.clear();
		
		// fill menu with items
		for (int i = 0; i < naviMenu.size(); i++) { 
		    MenuItem menuItem = naviMenu.getItem(i);
		    MenuItem m_item = Utils.menu.add(menuItem.getGroupId(), menuItem.getItemId(), menuItem.getOrder(), menuItem.getTitle());  
		    m_item.setIntent(menuItem.getIntent());
		}
	}

	// Home item, shown only when a static homepage is configured
	protected void displayHomepageControlsInMenu(Menu naviMenu) {
		if (SettingsUtils.hasStaticHome()) {
			// group 1: home
			MenuItem home = naviMenu.add(1, 0, 0,
					R.string.action_home);
			Intent intent = new Intent(this, HomepageActivity.class);
			intent.putExtra(HomepageActivity.EXTRA_HOMEPAGE, true);
			home.setIntent(intent);
		}
	}

	protected void displayCatsInMenu(Menu naviMenu, CategoryPage cat_pages) {
		if (cat_pages != null) {
			List<Category> list_cats = cat_pages.getList_categories();
			if (list_cats != null) {
				for (Category cat : list_cats) {
					MenuItem menuItem = null;
					Intent intent = null;
					// The all-posts category appears only if the article list menu is enabled. It
					// is titled Home when there is no static home, otherwise by the stored title
					// with Config.ARTICLES as fallback.
					if (cat.getSlug().equals(Config.ALL_POSTS)) {
						if (SettingsUtils.hasArticleListMenu()) {
							SharedPreferences settings = this.getSharedPreferences(
									"ZalverelPreferences",
									Context.MODE_PRIVATE);
							String title;
							// without a static home, the article list is the home item
							if (SettingsUtils.hasStaticHome())
								title = settings.getString(
										"article_list_menu_item_title",
										Config.ARTICLES);
							else
								title = getString(R.string.action_home);
							
							// group 2: article lists
							menuItem = naviMenu.add(2, 0, 0,
									title);
							
							intent = new Intent(this, HomepageActivity.class);
							intent.putExtra(HomepageActivity.EXTRA_TAB_SELECTED,
									cat.getSlug());
						}
					} else {
						menuItem = naviMenu.add(
								2, 0, 0,
								cat.getName());
						intent = new Intent(this, HomepageActivity.class);
						intent.putExtra(HomepageActivity.EXTRA_TAB_SELECTED,
								cat.getSlug());
					}
					// menuItem stays null when the all-posts entry is turned off, so nothing is
					// attached.
					if (menuItem != null)
						menuItem.setIntent(intent);
				}
			}
		}
	}

	protected void displayPagesInMenu(Menu naviMenu, CategoryPage cat_pages, boolean isOtherItems) {
		if (cat_pages != null) {
			List<Page> list_pages = cat_pages.getList_pages();
			if (list_pages != null) {
				for (Page page : list_pages) {
					Intent intent = null;
					MenuItem menuItem = null;
					// resourceId -1 means use title instead; an entry whose title also stays empty
					// is never added.
					int resourceId = -1;
					String title = "";
					// every item except regular pages belongs to the system part of the menu
					boolean isOtherSetting = true;
					// The reserved Page.PAGE_ID_* ids mark built-in entries;
					// every other id falls to the last branch as a regular site page.
					if (page.getId() == Page.PAGE_ID_FAV) {
						boolean showFavorites = CommonFunctions.getBooleanPreference(
								SettingsUtils.getSettingsPreference(this), "show_favorites", true);
						if (showFavorites) {
							intent = new Intent(this,
									FavoritesActivity.class);
							resourceId = R.string.page_title_favorites;
						} else
							continue;
					}
					else if(page.getId() == Page.PAGE_ID_FACEBOOK){
						title = "Facebook";
					}
					else if(page.getId() == Page.PAGE_ID_TWITTER){
						title = "Twitter";
					}
					else if(page.getId() == Page.PAGE_ID_EMAIL){

						if(SettingsUtils.showContactEmail()) {
							/** If function is enabled **/
							
							String contactEmail = this.getResources().getString(R.string.email);
		
							// A configured contact email overrides the string resource; either way
							// it becomes a mailto URI with an empty subject and body.
							if(SettingsUtils.getContactEmail().length() > 0)
								contactEmail = SettingsUtils.getContactEmail();
							
							resourceId = R.string.menu_email;
							
							intent = new Intent(Intent.ACTION_VIEW);
							Uri data = Uri.parse("mailto:"+ contactEmail +"?subject=&body=");
							intent.setData(data);
		
						} else
							continue;
					}
					else if(page.getId() == Page.PAGE_ID_SETTINGS){
						resourceId = R.string.action_settings;
						intent = new Intent(this,
								SettingsActivity.class);
					}
					else if(page.getId() == Page.PAGE_ID_LOGOUT){
						// A stored logout entry is left out while subscriptions are off.
						if(!CommonFunctions.getSubscriptionsEnable())
							continue;
						resourceId = R.string.action_logout;
						intent = new Intent(this,
								SplashScreenActivity.class);
						intent.putExtra("performLogout" ,true);
						// These flags bring the splash screen to the top of a task and clear the
						// activities above it before it handles performLogout.
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					}
					else {
						title = page.getTitle();
						isOtherSetting = false;
						intent = new Intent(this, PageActivity.class);
						intent.putExtra(PageActivity.EXTRA_ID, page.getId());
						intent.putExtra(PageActivity.EXTRA_URL, page.getLink());
						intent.putExtra(PageActivity.EXTRA_IS_FROM_MENU, true);
					}
					
					// An entry is added only in the pass matching its kind. For example, settings
					// has isOtherSetting true, so it is added only when isOtherItems is true.
					if (isOtherItems && isOtherSetting || !isOtherItems && !isOtherSetting) {
						// group 3: pages
						if(resourceId != -1) {
							menuItem = naviMenu.add(3, 0, 0,
									resourceId);
						}
						else if(!TextUtils.isEmpty(title)) {
							menuItem = naviMenu.add(3, 0, 0,
									title);
						}
						// The Facebook and Twitter entries get a title but no intent, so they are
						// added with nothing attached.
						if (menuItem !=null && intent != null)
							menuItem.setIntent(intent);
					}
				}
			}
		}
	}

	public void displayUrlsInMenu(Menu naviMenu, CategoryPage cat_pages) {
		if (cat_pages != null) {
			List<URL> list_urls = cat_pages.getList_urls();
			for (URL itemURL : list_urls) {
				// group 4: urls
				MenuItem menuItem = naviMenu.add(4, 0,
						0, itemURL.title);

				String url = itemURL.url;
				if (!url.startsWith("http://") && !url.startsWith("https://"))
					url = "http://" + url;

				String root_url = SettingsUtils.getRootUrl();
				root_url = root_url.replace("http://", "");
				root_url = root_url.replace("https://", "");
				root_url = root_url.replace("www.", "");
				root_url = root_url.replace("//", "");

				Intent intent;
				// Matches a lower-cased URL ending in "p=" plus digits, such as one ending
				// "?p=42". Those open in ArticleActivity with the id from CommonFunctions.getID;
				// anything else opens in BrowserActivity with OPENLINKS set.
				String pattern = "(.*)p=[0-9]+$(.*)";
				if (url.toLowerCase().matches(pattern)) {
					int artId = CommonFunctions.getID(url);
					final String full_url = SettingsUtils.getFullArticleUrl()
							+ "?post_id=" + artId + "&fullcontent=true";
					intent = new Intent(this, ArticleActivity.class);
					intent.putExtra(ArticleActivity.EXTRA_ARTICLE_ID, artId);
				} else {
					intent = new Intent(this, BrowserActivity.class);
					intent.putExtra("URL", url);
					intent.putExtra("OPENLINKS", true);
				}

				menuItem.setIntent(intent);
			}
		}
	}
}
