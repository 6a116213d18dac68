/*
 * Static helpers that feed an Android news-style client: they keep the left menu (categories,
 * pages, URLs), posts, cached post and page bodies and favorites in SQLite tables, and fill those
 * tables from a remote API when the device is online. Most read paths follow one pattern:
 * hasInternet decides between fetching through the API client, whose results are written back
 * through the store* helpers, and reading the same tables offline. Every table helper is used as
 * open, work, close, with a fresh instance per call. Two pieces of static state are shared: the
 * downloading flag, and Utils.VERSION, which both subscriptionLogin and getSettings drop to 1 when
 * their first request fails. The file also logs in and out of subscriptions, places a banner ad
 * chosen from settings or resources, applies a category filter from a string resource, and copies
 * a remote JSON configuration into SharedPreferences.
 */
package com.zalverel.tools;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.loopj.android.http.PersistentCookieStore;
import com.zalverel.application.BaseApplication;
import com.zalverel.config.Config;
import com.zalverel.object.Category;
import com.zalverel.object.CategoryPage;
import com.zalverel.object.Page;
import com.zalverel.object.Post;
import com.zalverel.object.PostCategory;
import com.zalverel.object.PostListItem;
import com.zalverel.object.URL;
import com.zalverel.sqlite.CacheTable;
import com.zalverel.sqlite.CategoriesTable;
import com.zalverel.sqlite.FavoritesTable;
import com.zalverel.sqlite.PagesTable;
import com.zalverel.sqlite.PostsCategoriesTable;
import com.zalverel.sqlite.PostsTable;
import com.zalverel.sqlite.UrlsTable;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import zalverel.android.arfahrerlager.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static and the class holds no instance state, so callers use it without creating
 * an object.
 */
public class CommonFunctions {

	/**
	 * Set to true at the start of downloadPosts and back to false at its end, alongside the start
	 * and finish broadcasts, so other code can check whether a post download is in progress.
	 */
	public static boolean downloading = false;


	/**
	 * Needs an active network: getActiveNetworkInfo returns null when there is none, for example
	 * in airplane mode, and this returns false. Otherwise only the CONNECTED state counts, so
	 * CONNECTING or SUSPENDED also give false.
	 */
	public static boolean hasInternet(Context ctx){

		ConnectivityManager connect = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connect.getActiveNetworkInfo();
		if(info != null) {
			NetworkInfo.State network = info.getState();
			// compareTo on the state enum is 0 only for the same constant, so this is an equality
			// test against CONNECTED.
			return (network.compareTo(NetworkInfo.State.CONNECTED) == 0);
		}else{
			return false;
		} 
	}
	
	
	/**
	 * Replaces each of the three menu tables with the given lists: every table is cleared before
	 * it is refilled, so the stored menu matches the latest CategoryPage. A null argument writes
	 * nothing and leaves the old rows in place.
	 */
	public static void storeCatPageInDb(CategoryPage cat_pages, Context ctx){

		if (cat_pages!=null){
		PagesTable pagesTable = new PagesTable(ctx);
		CategoriesTable categoriesTable = new CategoriesTable(ctx); 
		UrlsTable urlsTable = new UrlsTable(ctx);
		
		Iterator<Page> pIt = cat_pages.getList_pages().iterator();
		
		pagesTable.open();
		// The table is cleared only after open(), because clearTable needs the open database.
		pagesTable.clearTable();		
		while (pIt.hasNext()){
			Page p = pIt.next();
			// Pages with a null or empty title are not stored, while categories below are inserted
			// without any check.
			if (p.getTitle()!=null && !p.getTitle().equals("")){
				pagesTable.insertItem(p);
		}
		}
		pagesTable.close();
		
		Iterator<Category> cIt = cat_pages.getList_categories().iterator();
		categoriesTable.open();
		categoriesTable.clearTable();
		while (cIt.hasNext()){
			Category c = cIt.next();
			categoriesTable.insertItem(c);	
		}
		categoriesTable.close();
		
		Iterator<URL> uIt = cat_pages.getList_urls().iterator();
		urlsTable.open();
		// The table is already empty after this clear, so the hasUrl check below only drops
		// repeats inside the incoming list. For the list [a, b, a], only the first a and b are
		// stored.
		urlsTable.clearTable();
		while (uIt.hasNext()){
			URL u = uIt.next();
			if (!urlsTable.hasUrl(u.url)){
				urlsTable.insertUrl(u.url, u.title);
			}
			
		}
		urlsTable.close();
		
		}
	}

	/**
	 * Does nothing when list_posts is null. Each post goes through insertItemWithCheck together
	 * with the slug it was fetched under, which is null for search results and for the home feed.
	 */
	public static void storePostInDb(Context ctx, List<Post> list_posts, String categorySlug){
		
		if (list_posts!=null){
		PostsTable postsTable = new PostsTable(ctx);
	
		postsTable.open();
		// One transaction, so that a list read meanwhile gets all of these posts or none of them.
		postsTable.getDB().beginTransaction();
		try {
			for (Post p:list_posts){
				postsTable.insertItemWithCheck(p, categorySlug);
			}
			// Without this call, endTransaction in the finally block rolls back every insert. An
			// exception from any single post therefore discards the whole batch.
			postsTable.getDB().setTransactionSuccessful();
		} finally {
			postsTable.getDB().endTransaction();
		}
		postsTable.close();
		}
		
	}
	
	/**
	 * Empties the posts, cache, post-category link, category and URL tables. The pages table and
	 * the favorites table are not touched, so favorite ids survive this call.
	 */
	public static void clearPostsFromDb(Context ctx){
		
		PostsTable postsTable = new PostsTable(ctx);
		postsTable.open();
		postsTable.clearTable();
		postsTable.close();
		
		CacheTable cacheTable = new CacheTable(ctx);
		cacheTable.open();
		cacheTable.clearTable();
		cacheTable.close();
		
		PostsCategoriesTable catPostsTable = new PostsCategoriesTable(ctx);
		catPostsTable.open();
		catPostsTable.clearTable();
		catPostsTable.close();
		
		CategoriesTable catTable = new CategoriesTable(ctx);
		catTable.open();
		catTable.clearTable();
		catTable.close();
		
		UrlsTable urlTable = new UrlsTable(ctx);
		urlTable.open();
		urlTable.clearTable();
		urlTable.close();
		
	}

	/**
	 * Runs the write on a new background thread and returns at once, so a read issued just after
	 * this call may not see the new row yet. Each call opens its own CacheTable.
	 */
	public static void storeCacheInDb(final Context ctx, final int type, final int id, final String content){

		new Thread() {
			@Override
			public void run() {
				CacheTable cacheTable = new CacheTable(ctx); 
				cacheTable.open();
				cacheTable.insertItemWithCheck(type, id, content);
				cacheTable.close();
			}
		}.start();

	}

	/**
	 * Builds the built-in menu entries before the remote call, passes them to the API client, and
	 * uses whatever object comes back as the result. That result is then written to the tables,
	 * which replaces the previous menu, and the "leftmenu_update" cache timer is restarted. If the
	 * API returns null, storeCatPageInDb writes nothing and null is returned.
	 */
	public static CategoryPage getAllForLeftMenuViaHttp(Context ctx){
	    
		CategoryPage cat_pages = new CategoryPage();
		
		//Create menu items
		String cat_title_all_posts = ctx.getResources().getString(R.string.action_home);
		String page_title_favorites = ctx.getResources().getString(R.string.page_title_favorites);
	    String menu_email = ctx.getResources().getString(R.string.menu_email);
	    String menu_settings = ctx.getResources().getString(R.string.action_settings);
	    String logout = ctx.getResources().getString(R.string.action_logout);
	    
		// The home entry is the first category, and getPostsForHomepage loads posts for whichever
		// category is at index 0.
		cat_pages.list_categories.add(new Category(cat_title_all_posts, Config.ALL_POSTS, null, Category.CATEGORY_FIELDS.LIST_TYPE_MENU));
		//Reserved ids for the built-in menu pages
		cat_pages.list_pages.add(new Page(Page.PAGE_ID_FAV, page_title_favorites, Page.PAGE_FIELDS.LIST_TYPE_MENU));
		// Favorites and email are always added. Settings and logout depend on boolean resources,
		// so for example logout appears only when R.bool.subscriptions is true.
		cat_pages.list_pages.add(new Page(Page.PAGE_ID_EMAIL, menu_email, Page.PAGE_FIELDS.LIST_TYPE_MENU));
		if(BaseApplication.getInstance().getResources().getBoolean(R.bool.show_settings)) {
		    cat_pages.list_pages.add(new Page(Page.PAGE_ID_SETTINGS, menu_settings, Page.PAGE_FIELDS.LIST_TYPE_MENU));
		}
		if(getSubscriptionsEnable()) {
			cat_pages.list_pages.add(new Page(Page.PAGE_ID_LOGOUT, logout, Page.PAGE_FIELDS.LIST_TYPE_MENU));
		}
		
		ZalverelAPI mlapi = new ZalverelAPI();		
		cat_pages = mlapi.getAllCategoriesPages(ctx, cat_pages);

		//Store data in db
		storeCatPageInDb(cat_pages, ctx);
		
		CacheUtils.refreshCacheTimer("leftmenu_update");
		
		return cat_pages;
	}
	
	/**
	 * Counts the menu rows in each table first and loads only the tables that have rows. Lists for
	 * empty tables keep whatever CategoryPage starts with.
	 */
	public static CategoryPage getAllForLeftMenuFromDB(Context ctx){

		CategoryPage cat_pages = new CategoryPage();

		PagesTable pagesTable = new PagesTable(ctx);
		CategoriesTable categoriesTable = new CategoriesTable(ctx);
		UrlsTable urlsTable = new UrlsTable(ctx);
		
		boolean nothing_to_display = false;
		
		categoriesTable.open();
		int count_cats_in_db = categoriesTable.checkIfHasData(Category.CATEGORY_FIELDS.LIST_TYPE_MENU);
		categoriesTable.close();
		
		pagesTable.open();
		int count_pages_in_db = pagesTable.checkIfHasData(Page.PAGE_FIELDS.LIST_TYPE_MENU);
		pagesTable.close();
		
		urlsTable.open();
		int count_urls_in_db = urlsTable.checkIfHasData();
		urlsTable.close();

		// Each table is opened a second time for the read, because it was closed right after its
		// count.
		if (count_cats_in_db>0){
			categoriesTable.open();
			cat_pages.setList_categories(categoriesTable.getWithType(Category.CATEGORY_FIELDS.LIST_TYPE_MENU));
			categoriesTable.close();
		}
		
		if (count_pages_in_db>0){
			pagesTable.open();
			cat_pages.setList_pages(pagesTable.getByType(Page.PAGE_FIELDS.LIST_TYPE_MENU));
			pagesTable.close();
		}
		
		if (count_urls_in_db>0){
			urlsTable.open();
			cat_pages.setList_urls(urlsTable.getAllUrl());
			urlsTable.close();
		}
		
		// Null is returned only when all three tables are empty. A database holding only URLs
		// still gives a non-null page with URLs alone.
		if (count_cats_in_db==0 && count_pages_in_db==0 && count_urls_in_db==0){
			nothing_to_display = true;
		}
		
		if (nothing_to_display){
			cat_pages = null;
		}
		
		return cat_pages;

	}
	
	/**
	 * Parses the run of digits at the end of the string as an int. For "post-123" the loop starts
	 * at i = 8 and steps back while the previous character is a digit, stopping at i = 5, so "123"
	 * is parsed to 123. With no trailing digit, substring gives "" and parseInt throws
	 * NumberFormatException; the same happens when the digits exceed the int range.
	 */
	public static int getID(String url){
		int i;
		for(i = url.length(); i>0 && Character.isDigit(url.charAt(i-1)); i--){}
		return Integer.parseInt(url.substring(i));
	}
	
	/**
	 * Chooses only by connectivity. When online, a failed HTTP fetch returns null and the stored
	 * menu is not used as a fallback.
	 */
	public static CategoryPage getAllForLeftMenu(Context ctx){

		CategoryPage cat_pages = null;

		if (hasInternet(ctx)){
			System.out.println("TESTING: HAS INTERNET!!!");
			cat_pages = getAllForLeftMenuViaHttp(ctx); 
		} else {
			System.out.println("TESTING: NO INTERNET!!!");
			cat_pages = getAllForLeftMenuFromDB(ctx);
		}

		return cat_pages;
	}
	
	//Getting first category and all posts in that category
	public static CategoryPage getPostsForHomepage(Context ctx, CategoryPage cat_pages, Integer offset){

		// A null page, a null category list or an empty one all give null. Otherwise the first
		// category receives its posts, with homepage set to true so that the database is tried
		// first.
		if(!(cat_pages==null || cat_pages.getList_categories()==null || cat_pages.getList_categories().size()==0)){

			Category first_cat = cat_pages.getList_categories().get(0);			
			List<Post> list_posts = getPostsByCategory(ctx, first_cat.getSlug(), offset, true);
			first_cat.setList_articles(list_posts);
			// loaded is set only when online, because offline posts come from the database alone
			// and may be incomplete.
			if(hasInternet(ctx)){
				first_cat.loaded = true;
			}
			// Null is returned when nothing was found, but first_cat has already received the
			// empty list by then.
			if(first_cat.list_articles==null || first_cat.list_articles.isEmpty()){
				cat_pages=null; //nothing found
			}
		} else {
			cat_pages=null; //nothing found
		}
		
		return cat_pages;
	}

		
	/**
	 * Decides the source from connectivity and the homepage flag. Offline, it always reads the
	 * database. Online without homepage, it always downloads. Online with homepage, it reads the
	 * database and downloads only if that read returned null; an empty list does not trigger a
	 * download. The result is always a new non-null list.
	 */
	public static List<Post> getPostsByCategory(Context ctx, String categorySlug, Integer offset, boolean homepage){

		List<Post> list_posts = null;
		
		if (!hasInternet(ctx) || homepage){

			PostsCategoriesTable catPostsTable = new PostsCategoriesTable(ctx);
			catPostsTable.open();
			
			list_posts = catPostsTable.getPostsForCategorySlug(categorySlug, offset);
			catPostsTable.close();
		}
		
		// hasInternet is checked again here, so a connection that drops between the two checks can
		// leave list_posts as the database result, or null.
		if ((hasInternet(ctx) && !homepage) || ((hasInternet(ctx) && list_posts == null && homepage))){
			list_posts = downloadPosts(ctx, categorySlug, offset);
		}
		
		return list_posts!=null?new ArrayList<Post>(list_posts):new ArrayList<Post>();
	}
	
	/**
	 * Counts stored posts for the slug at the given offset straight from the post-category link
	 * table, whatever the connectivity.
	 */
	public static long getNoPostsByCategory(Context ctx, String categorySlug, Integer offset, boolean homepage){

		PostsCategoriesTable catPostsTable = new PostsCategoriesTable(ctx);
		catPostsTable.open();
		
		long no_of_post = catPostsTable.getNoPostsForCategorySlug(categorySlug, offset);
		catPostsTable.close();
		
		return no_of_post;
	}
	
	  /**
	   * The match ignores case, because the URL is lower-cased first, and only four extensions
	   * count. A URL with a query such as "a.jpg?w=1" returns false, and a null URL throws
	   * NullPointerException.
	   */
	  public static boolean hasImageSuffix(String url) {
		    String urlLower = url.toLowerCase();
		    return urlLower.endsWith(".jpeg") || urlLower.endsWith(".png") || urlLower.endsWith(".jpg") || urlLower.endsWith(".gif");
	  }
	
	/**
	 * The function download posts for given category slug. If there is no category slug downloads all posts.
	 * @param ctx activity or app context
	 * @param categorySlug category slug, null for all posts
	 * @param offset pager offset, null for the first page
	 * @return array of posts
	 */
	@Nullable
	public static List<Post> downloadPosts(Context ctx, String categorySlug, Integer offset) {
		List<Post> list_posts;
		
	    // Receivers of the "downloading-posts" local broadcast get start=true here and start=false
	    // at the end, and both carry the slug. This lets a screen show progress only for its own
	    // category.
	    downloading = true;
	    Intent intent = new Intent("downloading-posts");
	    intent.putExtra("category-slug", categorySlug);
	    intent.putExtra("start", true);
	    ZalverelAPI mpapi = new ZalverelAPI();
	    LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
		
		// Downloads only when online and at least one of three holds: the "settings_update_time"
		// cache check with 0.5f fails, fewer than 15 posts are stored for this slug and offset, or
		// offset is null, which is the first page. For example, with offset 20, a live cache and
		// 30 stored posts, nothing is downloaded and the else branch reads the database.
		if (hasInternet(ctx) && 
			(
				!CacheUtils.isCacheAliveCall("settings_update_time", 0.5f)
						|| getNoPostsByCategory(ctx, categorySlug, offset, true)<15 //if there are less then 15 posts for category
						|| offset==null
			) 
			) {

			//Getting posts via http and storing in database
			if (categorySlug==null || categorySlug.isEmpty()){
				// A null or empty slug means all posts, as the Javadoc above says.
				list_posts = mpapi.getAllPosts(ctx, offset);
			} else {
				list_posts = mpapi.getPostsByCategorySlug(categorySlug, offset);
				if(list_posts!=null) {
					boolean category_found;
					// Makes sure each returned post lists the requested category. When its list
					// lacks that slug, a PostCategory for the slug is appended, and a null list is
					// created first. The post then carries the category it was fetched under even
					// when the server's category list leaves it out.
					for (Post p : list_posts) {
						category_found = false;
						if(p.list_categories!=null) {
							for (PostCategory cat : p.list_categories) {
								if(cat.getSlug()!=null && cat.getSlug().equals(categorySlug)) {
									category_found = true;
									break;
								}
							}
						}
						if(!category_found) {
							if(p.list_categories==null) {
								p.list_categories = new ArrayList<PostCategory>();
							}
							p.list_categories.add(new PostCategory(categorySlug));
						}
					}
				}
			}
			
			// A null download result stores nothing and is returned as null to the caller.
			storePostInDb(ctx, list_posts, categorySlug);
		
			} else {
				// This fallback calls getPostsByCategory with homepage true, which reads the
				// database first.
				list_posts = getPostsByCategory(ctx, categorySlug, offset, true);
			}
		
	    // The flag is reset and the finish broadcast is sent on both branches, after the store
	    // step has completed.
	    downloading = false;
	    Log.d("Load_posts:", "finish loading posts from category "+categorySlug);
	    intent = new Intent("downloading-posts");
	    intent.putExtra("category-slug", categorySlug);
	    intent.putExtra("start", false);
	    LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
		
		return list_posts;
	}

	/**
	 * Online, the body comes only from the API and is cached in the background when it is not
	 * null; a failed fetch returns null without checking the cache. Offline, the cached row for
	 * this post id is returned, or whatever getContent gives when no row exists.
	 */
	public static String getPostContent(Context ctx, Post post){

		String content = null;

		if (hasInternet(ctx)){
			ZalverelAPI zalverelAPI = new ZalverelAPI();
			content = zalverelAPI.getPostContent(post);

			if (content!=null){
				storeCacheInDb(ctx, CacheTable.PostType, post.id, content);
			}
		} else {
			//Try to get data from db cache
			CacheTable cacheTable = new CacheTable(ctx);
			cacheTable.open();
			content = cacheTable.getContent(CacheTable.PostType, post.id);
			cacheTable.close();
		}

		return content;
	}

	/**
	 * Same flow as getPostContent, except that the body is fetched from the url argument while the
	 * cache key is page.id. A page id therefore holds whatever body was last fetched for it.
	 */
	public static String getPageContent(Context ctx, Page page, String url){

		String content = null;

		if (hasInternet(ctx)){
			ZalverelAPI mpapi = new ZalverelAPI();

			
			content = mpapi.getUrlContent(url);

			if (content!=null){
				storeCacheInDb(ctx, CacheTable.PageType, page.id, content);
			}
		} else {
			//Try to get data from db cache
			CacheTable cacheTable = new CacheTable(ctx);
			cacheTable.open();
			content = cacheTable.getContent(CacheTable.PageType, page.id);
			cacheTable.close();
		}

		return content;
	}

	/**
	 * Offline this returns null, because search results are neither read from nor kept for an
	 * offline search. Online results are stored with a null slug, so they are not tied to any
	 * category.
	 */
	public static List<Post> getPostsBySearch(Context ctx, String search, Integer offset){
		
		List<Post> list_posts = null;
		
		//For now put in DB only when internet connection available
		if (hasInternet(ctx)){
			ZalverelAPI mpapi = new ZalverelAPI();
			list_posts = mpapi.getPostsBySearch(search, offset);
	
			storePostInDb(ctx, list_posts, null);
			
		}
		
		return list_posts;
	}
	
	/**
	 * isOn is the current state, so true removes the favorite and tracks "OFF", and false adds it
	 * and tracks "ON". A null Boolean throws on unboxing. A null post does nothing.
	 */
	public static void addFavoritePost(Context ctx, Post post, Boolean isOn){
		
		if (post!=null){

			FavoritesTable favTable = new FavoritesTable(ctx);
			
			if (isOn){
				EventsTracker.getTracker().trackFavorite("OFF", post.url);
				favTable.open();
				favTable.removeFav((post.getId()));
				favTable.close();
			} else {
				EventsTracker.getTracker().trackFavorite("ON", post.url);
				favTable.open();
				favTable.insertFav(post.getId());
				favTable.close();
			}
	
			//Inserting post in table of posts
			PostsTable postTable = new PostsTable(ctx);
			postTable.open();
			postTable.insertItemWithCheck(post, null);
			postTable.close();
		}
		
	}
	
	/**
	 * Reads the favorite ids first and then looks the posts up in the posts table. Returns null
	 * when getAllFav returns null.
	 */
	public static List<PostListItem> getFavorites(Context ctx){
		
		List<PostListItem> list_posts = null;
		
		FavoritesTable favTable = new FavoritesTable(ctx);
		favTable.open();
		List<Integer> list_favorites_id = favTable.getAllFav();
		favTable.close();
		
		if(list_favorites_id!=null){
			
			PostsTable postTable = new PostsTable(ctx);
			postTable.open();
			list_posts = postTable.getFavoritePosts(list_favorites_id);
			postTable.close();
		}
		
		return list_posts;
	}
	
	public static boolean getSubscriptionsEnable() {
	    // Read from application resources, so the value is fixed per build and does not change at
	    // run time.
	    return BaseApplication.getInstance().getResources().getBoolean(R.bool.subscriptions);
	}
	
	/**
	 * Posts the username and password as a form to the plugin login path and returns true only
	 * when the reply is JSON with a "capabilities" array. In that case the credentials are stored
	 * as the subscription profile. Every other outcome returns false.
	 */
	public static boolean subscriptionLogin(final String username, final String password) {
		String res_txt = "";
		
		String plugin_url = SettingsUtils.getPluginsUrl();
		String subscriptions_path;
		// Utils.VERSION 2 uses the newer path, and any other value uses the PHP path. The catch
		// block below switches the version to 1, so the retry takes the PHP path.
		if(Utils.VERSION == 2) {
		    subscriptions_path = "/login";
		} else {
		    subscriptions_path = "/subscriptions/login.php";
		}
		String url = plugin_url + subscriptions_path;
		
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		//Append parameters
		nameValuePairs.add(new BasicNameValuePair("username",username));
		nameValuePairs.add(new BasicNameValuePair("password",password));
		InputStream is = null;
		try{
		    //verify host names against the server certificate
		    HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
	        
		    DefaultHttpClient client = new DefaultHttpClient();

		    SchemeRegistry registry = new SchemeRegistry();
		    SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
		    socketFactory.setHostnameVerifier((X509HostnameVerifier) hostnameVerifier);
		    registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		    registry.register(new Scheme("https", socketFactory, 443));
		    // A SingleClientConnManager holds one connection, which is enough because every call
		    // builds a new client and sends a single request.
		    SingleClientConnManager mgr = new SingleClientConnManager(client.getParams(), registry);
		    DefaultHttpClient httpclient = new DefaultHttpClient(mgr, client.getParams());

		    // Set verifier     
		    HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
		    
		    HttpPost httppost = new HttpPost(url);
		    
		    // Create a persistent cookie store
		    CookieStore cookieStore = new PersistentCookieStore(BaseApplication.getInstance().getApplicationContext());

		    // Create local HTTP context
		    HttpContext localContext = new BasicHttpContext();
		    // Bind custom cookie store to the local context
		    localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
		    httpclient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
		    
		    if (nameValuePairs!=null) httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		    // The request runs with localContext, so cookies go to and come from the persistent
		    // store rather than the client's own store.
		    HttpResponse response = httpclient.execute(httppost, localContext);
		    HttpEntity entity = response.getEntity();
		    is = entity.getContent();
		}catch(Exception e){
		    Crashlytics.logException(e);
			e.printStackTrace();
		    Log.e("subscriptions", "Error in http connection "+e.toString());
		    //already retried with the old plugin path
		    if (Utils.VERSION == 1) {
		        return false;
		    }
		    Utils.VERSION = 1;
		    return subscriptionLogin(username, password);
		}

		//convert response to string
		try{
			// The body is decoded as UTF-8 and each line gets a "\n" back, so the JSON text is
			// kept line for line.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"),8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();
			res_txt = sb.toString();
		}catch(Exception e){
		    Crashlytics.logException(e);
			e.printStackTrace();
			Log.e("subscriptions", "Error converting result "+e.toString());
			return false;
		}

		// parse json data and store the subscription profile
		try{
			// A body that is not a JSON object throws here and gives false. A present
			// "capabilities" key that holds anything other than an array also throws, while an
			// empty array still counts as success.
			JSONObject json_data = new JSONObject(res_txt);

			JSONArray capabilities = null;
			if(json_data.has("capabilities")) {
			    capabilities = json_data.getJSONArray("capabilities");
			}
			if(capabilities!=null) {
			    MySharedPreferences prefs = new MySharedPreferences(BaseApplication.getInstance().getApplicationContext());
			    prefs.setSubscriptionProfile(username, password);
			    return true;
			}
		}catch(Exception e){
		    Crashlytics.logException(e);
			e.printStackTrace();
			return false;
		}

		return false;
	}
	
	/**
	 * Null username and password are how a missing profile is stored.
	 */
	public static void subscriptionLogout() {
	        MySharedPreferences prefs = new MySharedPreferences(BaseApplication.getInstance().getApplicationContext());
	        prefs.setSubscriptionProfile(null, null);
	}
	
	/**
	 * Adds one banner view to target, but only when R.bool.show_ads is true. The
	 * "advertising_platform" setting picks MoPub, Google DFP or AdMob with a unit id from
	 * settings; "null" or "NONE" means no ad. Any other value, including the "" that getSettings
	 * stores when the server omits the key, falls through to the resource-configured AdMob or HTML
	 * banner. Every listener only shows or hides target, with exceptions logged to Crashlytics.
	 */
	public static void insertAd(Activity a,Context ctx, RelativeLayout target, WindowManager wm) {
	    if(BaseApplication.getInstance().getResources().getBoolean(R.bool.show_ads)) {
		SharedPreferences settings = SettingsUtils.getSettingsPreference(BaseApplication.getInstance());
		String platform = settings.getString("advertising_platform", "admob");
            // Both "null" and "NONE" are treated as the server switching ads off.
            if (platform.equals("null") || platform.equals("NONE")) {
                return;
            }
		
	    if(platform.equals("mopub") || platform.equals("gdfp") || platform.equals("admob")) {
	        String android_banner_unit_id = settings.getString("android_phone_banner_unit_id", "");
	        String android_banner_unit_id_tablet = settings.getString("android_tablet_banner_unit_id", "");
	        // On a tablet, the tablet unit id replaces the phone id even when it is empty. An
	        // empty id then matches none of the branches below and adds no view.
	        boolean isTablet = Utils.isTablet(ctx);
	        if(isTablet) android_banner_unit_id = android_banner_unit_id_tablet;
	        
	        // The MoPub view loads before its listener is attached and is added to target at the
	        // end of this branch.
	        if(platform.equals("mopub") && android_banner_unit_id.length()>0) { //mopub
	            MoPubView mopubView = new MoPubView(a);
                mopubView.setAdUnitId(android_banner_unit_id);
		mopubView.loadAd();
		
		mopubView.setBackgroundColor(Color.TRANSPARENT);
                mopubView.setBannerAdListener(new MoPubView.BannerAdListener() {
                    @Override
                    public void onBannerLoaded(MoPubView arg0) {
			try {
				// Target is shown only once a banner arrives, and it is hidden again in
				// onBannerFailed.
				target.setVisibility(View.VISIBLE);
				target.setBackgroundColor(Color.TRANSPARENT);
			} catch (Exception e) {
				Crashlytics.logException(e);
				e.printStackTrace();
			}
                    }
                    
                    @Override
                    public void onBannerFailed(MoPubView arg0, MoPubErrorCode arg1) {
			try {
				target.setVisibility(View.GONE);
			} catch (Exception e) {
				Crashlytics.logException(e);
				e.printStackTrace();
			}
                    }
                    
                    @Override
                    public void onBannerExpanded(MoPubView arg0) {
                    }

                    @Override
                    public void onBannerCollapsed(MoPubView arg0) {
                    }

                    @Override
                    public void onBannerClicked(MoPubView arg0) {
                    }
                }
                );
		
		target.addView(mopubView);
	        }
	       
	        else if(platform.equals("gdfp") && android_banner_unit_id.length()>0) { //GDFP   
	            // DFP uses the fixed BANNER size, unlike the SMART_BANNER used by both AdMob
	            // paths.
	            PublisherAdView publisherAdView = new PublisherAdView(a);
	            publisherAdView.setAdSizes(AdSize.BANNER);
	            publisherAdView.setAdUnitId(android_banner_unit_id);
	            publisherAdView.setAdListener(new AdListener() {    
			

	                @Override
			public void onAdFailedToLoad(int errorCode) {
	                    try {
	                       target.setVisibility(View.GONE);
	                    } catch (Exception e) {
	                        Crashlytics.logException(e);
	                        e.printStackTrace();
	                    }
	            }	    	
	            
	            @Override
	            public void onAdLoaded() {
        			try {
        				target.setVisibility(View.VISIBLE);
        				// The cast needs target's layout params to be RelativeLayout.LayoutParams,
        				// so target's parent must be a RelativeLayout. Otherwise the
        				// ClassCastException is caught and logged, and target stays visible but
        				// not centered.
        				RelativeLayout.LayoutParams lp = 
        						(RelativeLayout.LayoutParams) target.getLayoutParams();
        						lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        				target.setLayoutParams(lp);

        			} catch (Exception e) {
        				Crashlytics.logException(e);
        				e.printStackTrace();
        			}
	            }
		});
		
		// The emulator and the device id from resources are registered as test devices, so
		// requests from them get test ads instead of live ones.
		String android_id = BaseApplication.getInstance().getResources().getString(R.string.device_id);
		PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
	            	.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
	            	.addTestDevice(android_id)
	            	.build();
			publisherAdView.loadAd(adRequest);
			target.addView(publisherAdView);
				
		}
		
	        else if(platform.equals("admob") && android_banner_unit_id.length()>0) { //AdMob
			final AdView adView = new AdView(ctx);
			adView.setAdUnitId(android_banner_unit_id);
			adView.setAdSize(AdSize.SMART_BANNER);

			String android_id = BaseApplication.getInstance().getResources().getString(R.string.device_id);

			// The AdMob container gets a background color from resources and full width, so a
			// SMART_BANNER can size itself to the screen width.
			target.setBackgroundColor(a.getResources().getColor(R.color.admob_bg_color));
			ViewGroup.LayoutParams layoutParams = target.getLayoutParams();
			layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			target.setLayoutParams(layoutParams);

			AdRequest adRequest = new AdRequest.Builder()
			.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
			.addTestDevice(android_id)
			.build();

			adView.loadAd(adRequest);

			adView.setAdListener(new AdListener() {

				@Override
				public void onAdFailedToLoad(int errorCode) {
					try {
						target.setVisibility(View.GONE);
					} catch (Exception e) {
						Crashlytics.logException(e);
						e.printStackTrace();
					}
				}


				@Override
				public void onAdLoaded() {
					try {
						target.setVisibility(View.VISIBLE);
					} catch (Exception e) {
						Crashlytics.logException(e);
						e.printStackTrace();
					}
				}
			});
			
			target.addView(adView);
		}
	} else
	    
		if (BaseApplication.getInstance().getResources().getBoolean(R.bool.admob_ads)) {   
		    // Used only when the settings platform is not one of the three named ones. The unit id
		    // comes from resources instead of the remote settings.
		    String admob_unit_str = BaseApplication.getInstance().getResources().getString(R.string.admob_id);
		    String android_id = BaseApplication.getInstance().getResources().getString(R.string.device_id);

		    final AdView adView = new AdView(ctx);
		    adView.setAdUnitId(admob_unit_str);
		    adView.setAdSize(AdSize.SMART_BANNER);

		    ViewGroup.LayoutParams layoutParams = target.getLayoutParams();
		    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		    target.setLayoutParams(layoutParams);

		    AdRequest adRequest = new AdRequest.Builder()
		    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
		    .addTestDevice(android_id)
		    .build();

		    adView.loadAd(adRequest);

		    adView.setAdListener(new AdListener() {

		        @Override
		        public void onAdFailedToLoad(int errorCode) {
		            try {
		               target.setVisibility(View.GONE);
		            } catch (Exception e) {
		                Crashlytics.logException(e);
		                e.printStackTrace();
		            }
		        }


		        @Override
			public void onAdLoaded() {
				try {
					target.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					Crashlytics.logException(e);
					e.printStackTrace();
				}
			}
		    });
		    target.addView(adView);

		} else if (BaseApplication.getInstance().getResources().getBoolean(R.bool.html_ads)) {
		    //HTML BANNER DEFINED BY URL
		    String html_ads_url = BaseApplication.getInstance().getResources().getString(R.string.url_html_ads);	       
		    // The HTML banner is 320 by 50 dp converted to pixels for the current screen density;
		    // at density 2.0 that gives 640 by 100 px.
		    WebView view = new WebView(ctx);
		    int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, BaseApplication.getInstance().getResources().getDisplayMetrics());
		    int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, BaseApplication.getInstance().getResources().getDisplayMetrics());
		    ActionBar.LayoutParams params = new ActionBar.LayoutParams(width, height);
		    view.setLayoutParams(params);
		    WebSettings webSettings = view.getSettings(); 
		    //add javascript listener
		    view.setWebViewClient(new WebViewClient() { 
		        @Override
		        public void onPageFinished(WebView view, String url) {
		            // After each page load, this script rewrites every link with target="_blank"
		            // to target="_self" and prefixes its href with "newtab:". Clicks then stay in
		            // this WebView and reach shouldOverrideUrlLoading with a URL that can be
		            // recognized there.
		            view.loadUrl("javascript: var allLinks = document.getElementsByTagName('a'); if (allLinks) {var i;for (i=0; i<allLinks.length; i++) {var link = allLinks[i];var target = link.getAttribute('target'); if (target && target == '_blank') {link.setAttribute('target','_self');link.href = 'newtab:'+link.href;}}}");
		            try {
						target.setVisibility(View.VISIBLE);	
					} catch (Exception e) {
						Crashlytics.logException(e);
						e.printStackTrace();
					}
		         }
		        @Override
		        public boolean shouldOverrideUrlLoading(WebView view, String url) {  
		            // "newtab:" is 7 characters, so substring(7) gives back the original link,
		            // which opens in an external app through ACTION_VIEW. Other URLs load inside
		            // the banner, and returning true keeps the WebView from loading them by
		            // itself.
		            if(url.startsWith("newtab:")){
		                //open links marked for a new tab outside the banner
		                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url.substring(7)));
		                ctx.startActivity(i);    
		            } else {
		                view.loadUrl(url);
		            }
		            return(true); 
		        }
		        @Override
		        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		        	try {
						target.setVisibility(View.GONE);
					} catch (Exception e) {
						Crashlytics.logException(e);
						e.printStackTrace();
					}
		          }
		    });   
		    
		    view.setWebChromeClient(new WebChromeClient());
		    webSettings.setJavaScriptEnabled(true);        
		    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		    webSettings.setPluginState(WebSettings.PluginState.ON);       
		    webSettings.setAllowFileAccess(true);
		    webSettings.setDefaultTextEncodingName("utf-8");
		    webSettings.setUseWideViewPort(false);
		    webSettings.setSupportMultipleWindows(true);
		    view.setWebChromeClient(new WebChromeClient());	
		    target.addView(view);
		    view.loadUrl(html_ads_url);
		    // The refresh rate from resources is in seconds, and ReloadWebView starts its own
		    // timer in its constructor, so no further call is needed.
		    int refresh_rate = BaseApplication.getInstance().getResources().getInteger(R.integer.html_ad_refresh_rate);
		    new ReloadWebView(a, refresh_rate, view);

		}
	}
	}
	
	    /**
	     * An empty R.string.category_filter or the value "all" means no filter. Any other string,
	     * even one made only of spaces or commas, counts as a filter.
	     */
	    public static boolean isCategoryFilterSet(Context ctx) {
			String strCategoriesFilter = ctx.getResources().getString(R.string.category_filter);
			if(strCategoriesFilter.length()==0 || strCategoriesFilter.equals("all")){
				return false;
			} else {
				return true;
			}
	    }
	    
	    /**
	     * With no filter, the set holds only the sentinel "all". With a null list, it holds the
	     * raw comma-separated tokens without trimming, so "news, 7" gives {"news", " 7"}. With a
	     * list, it holds the ids, as strings, of the categories that isCategoryInFilter accepts.
	     */
	    public static Set<String> categoryIdsInFilter(Context ctx, List<Category> list_categories) {
	    	Set<String> categoryIds = new HashSet<String>();
	    	String strCategoriesFilter = ctx.getResources().getString(R.string.category_filter);
			if(strCategoriesFilter.length()==0 || strCategoriesFilter.equals("all")){
				categoryIds.add("all");
			} else {
				if(list_categories==null) {
					String[] categories = strCategoriesFilter.split(",");
					for (int catIdx=0; catIdx<categories.length; catIdx++) {
						categoryIds.add(categories[catIdx]);
					}
				} else {
					for (int i=0; i<list_categories.size(); i++) {
						Category c = list_categories.get(i);
					    if(isCategoryInFilter(ctx, c)) {
					    	categoryIds.add(String.valueOf(c.getId()));
					    }
					}
				}
			}
			return categoryIds;
	    }
	    
	    /**
	     * Each token is trimmed and compared with the category id as a string, then with its slug.
	     * For the filter "news, 7", a category with id 7 and slug "sport" matches on the second
	     * token. A null slug throws when the id does not match first.
	     */
	    public static boolean isCategoryInFilter(Context ctx, Category c) {
			String strCategoriesFilter = ctx.getResources().getString(R.string.category_filter);
			if(strCategoriesFilter.length()==0 || strCategoriesFilter.equals("all")){
				return true;
			}
			String[] categories = strCategoriesFilter.split(",");
			boolean foundInFilter = false;
			for (int catIdx=0; catIdx<categories.length; catIdx++) {
				if(String.valueOf(c.getId()).equals(categories[catIdx].trim())) {
					foundInFilter = true;
					break;
				} else if(c.getSlug().equals(categories[catIdx].trim())) {
					foundInFilter = true;
					break;
				}
			}
			return foundInFilter;
	    }
	    
	    /**
	     * Accepts three JSON forms of a flag. A Boolean is used as is, the Integer 1 is true and
	     * any other Integer is false, and only the String "1" is true, so "true" gives false. A
	     * missing key, JSON null or any other type, such as a Double, keeps def.
	     */
	    private static boolean getBooleanValue(JSONObject json_data, String param, boolean def) {
	    	boolean res = def;
			Object obj = json_data.opt(param);
			if(obj!=null) {
				if(obj instanceof Boolean) {
					res = (Boolean) obj;
				} else if(obj instanceof Integer) {
					if((Integer) obj==1) {
						res = true;
					} else {
						res = false;
					}
				} else if(obj instanceof String) {
					res = obj.equals("1");
				}
			}
			return res;
	    }
	    
	    /**
	     * getBoolean throws ClassCastException when the key holds another type. That exception is
	     * logged and def is returned, so a changed preference type does not crash callers.
	     */
	    public static boolean getBooleanPreference(SharedPreferences settings, String key, boolean def) {
			boolean res = def;
			try {
				res = settings.getBoolean(key, def);
			} catch (Exception e) {
				Crashlytics.logException(e);
			}
			return res;
	    }
	    
	    public static int getIntPreference(SharedPreferences settings, String key, int def) {
			int res = def;
			try {
				res = settings.getInt(key, def);
			} catch (Exception e) {
				Crashlytics.logException(e);
				e.printStackTrace();
			}
			return res;
	    }

	    public static String getStringPreference(SharedPreferences settings, String key, String def) {
			String res = def;
			try {
				res = settings.getString(key, def);
			} catch (Exception e) {
				Crashlytics.logException(e);
				e.printStackTrace();
			}
			return res;
	    }
	    
	    /**
	     * Writes val under key and returns true, unless the key already exists with an equal
	     * value, in which case it returns false and writes nothing. The contains check matters
	     * because the getters' default would otherwise hide a first write; for example, a new
	     * false flag on a fresh install would equal the false default and never be stored. An
	     * unknown type string writes nothing but still returns true.
	     */
	    public static boolean checkDifferenceAndPut(SharedPreferences settings, 
	    		String type, String key, Object val) {
			SharedPreferences.Editor prefEditor = settings.edit();
			if(type.equals("bool")) {
					if(settings.contains(key)) {
						if(((Boolean)val)==getBooleanPreference(settings, key, false)) {
							return false;
						}
					}
					prefEditor.putBoolean(key, (Boolean)val);
			} else if (type.equals("int")) {
					if(settings.contains(key)) {
						if((Integer)val==getIntPreference(settings, key, 0)) {
							return false;
						}
					}
					prefEditor.putInt(key, (Integer)val);
			} else if (type.equals("string")) {
					if(settings.contains(key)) {
						// val must not be null for the string type, or equals throws. The
						// optString values passed by getSettings are never null.
						if(val.equals(getStringPreference(settings, key, ""))) {
							return false;
						}
					}
					prefEditor.putString(key, (String)val);
			}
			// Each call applies its own editor, so every key is saved on its own and independently
			// of the editor in getSettings.
			prefEditor.apply();
			return true;
	    }

	    public static boolean getSettings(Context ctx) {
		java.net.URL json_url;
		JSONObject json_data = null;
		String result = null;
		boolean changed = false;
		HttpURLConnection urlConnection = null;
		InputStream is = null;
		try {
                    json_url = new java.net.URL(SettingsUtils.getConfigUrl());
                    urlConnection = (HttpURLConnection) json_url.openConnection();
                    
                    // On a non-200 status the error stream is read instead, so an error body that
                    // is valid JSON is still parsed as settings.
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        is = urlConnection.getInputStream();
                    } else {
			is = urlConnection.getErrorStream();
		    }

                    if (is != null) result = readStream(is);
		    
                    if(result!=null){
                            json_data=new JSONObject(result);
                    }
                    
                } catch (Exception e) {
                	Crashlytics.logException(e);
                    e.printStackTrace();
                }
                
		// json_data is still null when the first attempt threw or read no stream. In that case the
		// request is sent again after Utils.VERSION is set to 1.
		if(json_data==null) {
		try {
		    Utils.VERSION = 1;
		    json_url = new java.net.URL(SettingsUtils.getConfigUrl());
		    urlConnection = (HttpURLConnection) json_url.openConnection();
		    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
			is = urlConnection.getInputStream();
		    } else {
			is = urlConnection.getErrorStream();
		    }

		    if (is != null) result = readStream(is);
		    
		    if(result!=null){
			json_data=new JSONObject(result);
		    } else {
		    	// readStream never returns null, so this return happens only when neither stream
		    	// could be opened.
		    	return false;
		    }
		} catch (Exception e) {
			Crashlytics.logException(e);
		    e.printStackTrace();
		}
		}
		try {
			// If json_data is still null here, the first json_data access throws
			// NullPointerException. It is caught below, and only the plugin_version result is
			// returned, without the update time being saved.
			SharedPreferences settings = ctx.getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor= settings.edit();
				ZalverelAPI mpapi = new ZalverelAPI();
				// The plugin version is requested from the stored root_url, or the resource
				// root_url when none is stored, followed by the plugin path.
				String pluginVersion = mpapi.getPluginVersion(getStringPreference(settings, "root_url", BaseApplication.getInstance().getString(R.string.root_url)) + SettingsUtils.getPluginUrl());
				changed |= checkDifferenceAndPut(settings, "string", "plugin_version", pluginVersion);
				
				changed |= checkDifferenceAndPut(settings, "bool", "enable_dates", getBooleanValue(json_data, "enable_dates", false));
	            changed |= checkDifferenceAndPut(settings, "bool", "enable_featured_images", getBooleanValue(json_data, "enable_featured_images", false));
	            changed |= checkDifferenceAndPut(settings, "bool", "enable_hierarchical_pages", getBooleanValue(json_data, "enable_hierarchical_pages", false));
	            changed |= checkDifferenceAndPut(settings, "bool", "original_size_image_list", getBooleanValue(json_data, "original_size_image_list", false));
	            changed |= checkDifferenceAndPut(settings, "bool", "original_size_featured_image", getBooleanValue(json_data, "original_size_featured_image", false));

	            // optString gives "" for a missing key, so the mapping is "page" to 1, "url" to 2
	            // and anything else to 0.
	            String type = json_data.optString("home_page_type");
	            int typeVal = 0;
	            if (type.equals("page")) {
	                typeVal=1;
	            } else if (type.equals("url")) {
				typeVal = 2;
	            }
	            changed |= checkDifferenceAndPut(settings, "int", "home_page_type", typeVal);
	            
	            changed |= checkDifferenceAndPut(settings, "bool", "home_page_full", getBooleanValue(json_data, "home_page_full", false));
	            changed |= checkDifferenceAndPut(settings, "bool", "show_article_list_menu_item", getBooleanValue(json_data, "show_article_list_menu_item", false));
	            changed |= checkDifferenceAndPut(settings, "string", "home_page_url", json_data.optString("home_page_url"));
	            changed |= checkDifferenceAndPut(settings, "int", "home_page_id", json_data.optInt("home_page_id"));
	            String article = json_data.optString("article_list_menu_item_title");
	            // An empty title from the server falls back to Config.ARTICLES before it is
	            // compared and stored.
	            if(article.length()==0) article = Config.ARTICLES;	            
	            changed |= checkDifferenceAndPut(settings, "string", "article_list_menu_item_title", article);
	            
	            changed |= checkDifferenceAndPut(settings, "bool", "show_favorites", getBooleanValue(json_data, "show_favorites", false));
	            
	            String ga_id = json_data.optString("google-tracking-id", "");
	            // The tracking id and the app id are written through prefEditor without
	            // comparison, so they never affect changed. They are saved by the apply call at
	            // the end.
	            prefEditor.putString("google-tracking-id", ga_id);
	            if (ga_id.length() > 0) {
	            	EventsTracker.getTracker().setAnalyticsId(ga_id);
	            }
	            String facebookAppId = json_data.optString("facebook_appid", "");
	            Utils.FACEBOOK_APPID = facebookAppId;
	            prefEditor.putString("facebook_appid", facebookAppId);
	            if (facebookAppId.length() > 0) {
	            	EventsTracker.getTracker().setFacebookId(facebookAppId);
	            } else {
	            	// With no app id from the server, the tracker gets the one from resources,
	            	// while "" is still stored in the preference.
	            	EventsTracker.getTracker().setFacebookId(ctx.getString(R.string.facebook_app_id));
	            }
	            
	            changed |= checkDifferenceAndPut(settings, "bool", "show-android-cat-tabs", getBooleanValue(json_data, "show-android-cat-tabs", false));
	            
	            JSONObject inf_colorsObj = json_data.optJSONObject("interface_colors");
				// The colors are updated only when the object is present, and a missing color
				// inside it is stored as "".
				if (inf_colorsObj!=null){
	            	changed |= checkDifferenceAndPut(settings, "string", "navigation_bar_background", inf_colorsObj.optString("navigation_bar_background", ""));
	            	changed |= checkDifferenceAndPut(settings, "string", "navigation_bar_text", inf_colorsObj.optString("navigation_bar_text", ""));
	            	changed |= checkDifferenceAndPut(settings, "string", "navigation_bar_button_text", inf_colorsObj.optString("navigation_bar_button_text", ""));
				} 
				               
	            JSONObject inf_imagesObj = json_data.optJSONObject("interface_images");
				if (inf_imagesObj!=null){
	                // navigation bar logo
					String logo = inf_imagesObj.optString("navigation_bar_logo", "");
			        changed |= checkDifferenceAndPut(settings, "string", "navigation_bar_logo", logo);
	            } 
				
	            // ads params
	            changed |= checkDifferenceAndPut(settings, "string", "advertising_platform", json_data.optString("advertising_platform"));
	            changed |= checkDifferenceAndPut(settings, "string", "android_phone_banner_unit_id", json_data.optString("android_phone_banner_unit_id"));
	            changed |= checkDifferenceAndPut(settings, "string", "android_tablet_banner_unit_id",  json_data.optString("android_tablet_banner_unit_id"));
	            changed |= checkDifferenceAndPut(settings, "string", "android_banner_position", json_data.optString("android_banner_position"));
	            changed |= checkDifferenceAndPut(settings, "string", "android_interstitial_unit_id", json_data.optString("android_interstitial_unit_id"));
	            changed |= checkDifferenceAndPut(settings, "int", "android_interstitial_interval", json_data.optInt("android_interstitial_interval", 0));
	            changed |= checkDifferenceAndPut(settings, "string", "android_native_ad_unit_id", json_data.optString("android_native_ad_unit_id"));
	            changed |= checkDifferenceAndPut(settings, "int", "android_native_ad_interval", json_data.optInt("android_native_ad_interval", 0));
	            changed |= checkDifferenceAndPut(settings, "string", "android_banner_position", json_data.optString("android_banner_position"));
	            
	            changed |= checkDifferenceAndPut(settings, "bool", "show_excerpts", getBooleanValue(json_data, "show_excerpts", false));
	            changed |= checkDifferenceAndPut(settings, "bool", "show_custom_field", getBooleanValue(json_data, "show_custom_field", false));
	            changed |= checkDifferenceAndPut(settings, "bool", "show_comments_count", getBooleanValue(json_data, "show_comments_count", true));
	            
	            checkDifferenceAndPut(settings, "string", "copyright_string", json_data.optString("copyright_string"));
	            checkDifferenceAndPut(settings, "string", "contact_email", json_data.optString("contact_email"));
	            checkDifferenceAndPut(settings, "bool", "show_contact_email", getBooleanValue(json_data, "show_contact_email", true));
	            checkDifferenceAndPut(settings, "string", "app_name", json_data.optString("app_name"));
	            checkDifferenceAndPut(settings, "string", "comments_system", json_data.optString("comments_system"));
	            checkDifferenceAndPut(settings, "string", "datetype", json_data.optString("datetype"));
	            checkDifferenceAndPut(settings, "string", "dateformat", json_data.optString("dateformat"));
	            checkDifferenceAndPut(settings, "string", "timezone", json_data.optString("timezone"));
	            checkDifferenceAndPut(settings, "string", "disqus_shortname", json_data.optString("disqus_shortname"));
	            checkDifferenceAndPut(settings, "string", "list_format", json_data.optString("list_format"));
				checkDifferenceAndPut(settings, "bool", "followimagelinks", getBooleanValue(json_data, "followimagelinks", true));
				checkDifferenceAndPut(settings, "string", "webview_js", json_data.optString("webview_js"));
				checkDifferenceAndPut(settings, "string", "webview_css", json_data.optString("webview_css"));
	            
	            // settings_update_time is what downloadPosts checks through
	            // CacheUtils.isCacheAliveCall, so a successful settings load here affects when
	            // posts are downloaded again.
	            long current_datetime = Calendar.getInstance().getTimeInMillis();
	            prefEditor.putLong("settings_update_time", current_datetime);
	            prefEditor.apply();
	            
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
		return changed;
	}
	
	/**
	 * Joins the lines without separators, so "a\nb" becomes "ab". An IOException partway through
	 * returns the text read so far, and the result is never null.
	 */
	public static String readStream(InputStream in){
 	  BufferedReader reader = null;
 	  StringBuilder sb = new StringBuilder();
 	  try {
 	    reader = new BufferedReader(new InputStreamReader(in));
 	    String line = "";
 	    while ((line = reader.readLine()) != null) {
 	      sb.append(line);
 	    }
 	  } catch (IOException e) {
			e.printStackTrace();
 	  } 
 	  return sb.toString();
 	}
	
	/**
	 * TimerTask that reloads a WebView on the UI thread at a fixed interval until its Activity
	 * goes away. The constructor schedules it on its own Timer, so creating the object is enough
	 * to start it.
	 */
	protected static class ReloadWebView extends TimerTask {
		/**
		 * Used both to post the reload onto the UI thread and to tell when the reloading should
		 * stop.
		 */
		Activity context;
		/**
		 * A separate Timer per instance, so that stopping this task also ends its background
		 * thread.
		 */
		Timer timer;
		WebView wv;
		
		public ReloadWebView(Activity context, int seconds, WebView wv) {
			this.timer = new Timer();
			this.context = context;
			this.wv = wv;
			// The first run comes after one interval, and runs repeat at the same period in
			// milliseconds; 30 seconds gives 30000. A value of 0 makes schedule throw
			// IllegalArgumentException, because the period must be positive.
			timer.schedule(this, seconds*1000, seconds*1000);
		}
		
		/**
		 * Runs on the timer thread, so the reload is posted to the UI thread, where WebView calls
		 * must happen.
		 */
		public void run() { 
		    if(context!=null && !context.isFinishing()) {
				context.runOnUiThread(new Runnable() {
					public void run() {
						wv.reload(); 
					}
				});
			} else {
				// When the Activity is null or finishing, the task is cancelled and the Timer is
				// stopped as well, which ends its thread and drops the reference to the WebView.
				cancel();
				timer.cancel();
			}
		}
	}
	
}
