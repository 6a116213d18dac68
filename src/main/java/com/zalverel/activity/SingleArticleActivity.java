/*
 * Shows a single article. The post is fetched by the id in the launching intent, and the intent's
 * URL is loaded into a loading-aware web view, with an ad slot above or below and an optional
 * featured header image. The options menu wires up comments, sharing and favourites, and opens
 * comments in whichever comment system the settings or resource flags select. A nested chrome
 * client swaps the whole content view for a black full-screen container while the page plays
 * video, and onBackPressed leaves that mode before closing. The retry button refetches the post on
 * a background task and feeds its HTML straight into the web view.
 */
package com.zalverel.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalverel.application.BaseApplication;
import com.zalverel.object.Image;
import com.zalverel.object.Post;
import com.zalverel.sqlite.FavoritesTable;
import com.zalverel.tools.AdsController;
import com.zalverel.tools.ArticleJavascriptInterface;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.CropTransformation;
import com.zalverel.tools.EventsTracker;
import com.zalverel.tools.ImageClickListener;
import com.zalverel.tools.ImageSaveListener;
import com.zalverel.tools.MLWebViewWithLoading;
import com.zalverel.tools.ZalverelAPI;
import com.zalverel.tools.ZalverelDownloadManager;
import com.zalverel.tools.MySharedPreferences;
import com.zalverel.tools.SettingsUtils;
import com.zalverel.tools.ShareUtils;
import com.zalverel.tools.ToolbarUtils;
import com.zalverel.tools.Utils;
import com.zalverel.views.ZalverelChromeClient;
import com.zalverel.views.ZalverelWebChromeClient;

import java.util.List;

import zalverel.android.arfahrerlager.R;

@TargetApi(16)
public class SingleArticleActivity extends DrawerFragmentActivity implements
		ShareActionProvider.OnShareTargetSelectedListener {

	/**
	 * Assigned only in openWpComment just before the comment screen starts, so it holds the last
	 * post whose WordPress comments were opened from any instance.
	 */
	public static Post mStaticPost; // to be used by CommentActivity

	/**
	 * Intent extra key for the page URL, which onCreate loads as is.
	 */
	public static String EXTRA_URL = "POST_URL";

	/**
	 * Intent extra key for the numeric post id; a missing extra reads as 0 and is still passed to
	 * getPost.
	 */
	public static String EXTRA_ID = "NUMBER";
	
	public static String FROM_PUSH = "FROM_PUSH";

	MenuItem itemShare;

	private static String imageUrl;

	private ZalverelWebChromeClient mWebChromeClient = null;

	/**
	 * Reloaded from the favourites table every time the menu is prepared, and flipped locally when
	 * the favourite action is tapped.
	 */
	boolean mIsFavorite = false;

	private LinearLayout layout_error;

	ImageView headerImage = null;
	
	private boolean showImages; // Option to show the featured image
	
	private boolean originalSize = false;
	
	/**
	 * Cap on the header height, read from resources on each refreshHeaderImage call.
	 */
	private int maxHeight = 0;
	
	String featuredImageUrl = null;

	private ZalverelAPI api = new ZalverelAPI();

	// //////////////////////////////////////
	// Added to support full-screen videos //
	// //////////////////////////////////////
	private View mCustomView;
	/**
	 * Full-screen video state: a non-null mCustomView means the video container is showing, and
	 * mContentView keeps the normal layout so it can be restored.
	 */
	private ActionBar mActionBar;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	private FrameLayout mCustomViewContainer;
	private MLWebViewWithLoading webView;
	private RelativeLayout mContentView;

	private MenuItem mFavouriteItem;
	private MenuItem mItemComments;
	private TextView mTextComments;

	private Post mPost;

	public void setUpActionBar(Toolbar toolbar) {
		mActionBar = getSupportActionBar();
		if (mActionBar != null) {
			// use custom layout instead of app name title
			mActionBar.setDisplayShowTitleEnabled(false);

			mActionBar.setDisplayHomeAsUpEnabled(true);

		}
		ToolbarUtils.setBackgroundColor(this, toolbar);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_article);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// The drawer menu is rebuilt from the shared Utils.menu; it is cleared first so copied
		// items don't stack on the inflated ones, and only group, id, order, title and intent are
		// copied.
		navigationView = findViewById(R.id.navigationView);
		Menu menu = navigationView.getMenu();
		if (Utils.menu != null) {
			menu.clear();
			for (int i = 0; i < Utils.menu.size(); i++) {
				MenuItem sourceItem = Utils.menu.getItem(i);
				MenuItem newItem = menu.add(sourceItem.getGroupId(),
						sourceItem.getItemId(), sourceItem.getOrder(),
						sourceItem.getTitle());
				newItem.setIntent(sourceItem.getIntent());
			}
		}

		int postId = getIntent().getIntExtra(EXTRA_ID, 0);

		// mPost is null when the fetch fails: the page then has no image list, header image or
		// options menu, and offline it shows the error layout.
		mPost = api.getPost(postId);

		setUpActionBar(toolbar);

		RelativeLayout adTarget;
		// One ad slot is made visible and filled according to the bottom-ads setting; the other
		// keeps its layout visibility.
		if (SettingsUtils.isBottomAds())
			adTarget = findViewById(R.id.bottom_ad);
		else
			adTarget = findViewById(R.id.top_ad);
		adTarget.setVisibility(View.VISIBLE);
		CommonFunctions.insertAd(this, this, adTarget, getWindowManager());

		webView = findViewById(R.id.txt_article);

		webView.setup(this, null);

		webView.enableProgress(true);

		// keep a reference so that onBackPressed can leave full-screen video
		mWebChromeClient = new SingleArticleZalverelWebChromeClient(
				this, webView, null);
		webView.setWebChromeClient(mWebChromeClient);

		// When image links are not followed, image touches go to the save listener and the page
		// can reach the post's image list through the JavaScript object named "jsInterface".
		if (!SettingsUtils.isFollowImageLinks()) {
			webView.setImageTouchListener(new ImageSaveListener(this, webView
					.getWebView()));
			webView.addJavascriptInterface(
					new ArticleJavascriptInterface(this, mPost != null ? mPost
							.getList_images() : null, webView.getWebView()),
					"jsInterface");
		}

		// /////////////////////
		// featured image //
		// /////////////////////

		headerImage = findViewById(R.id.article_img);
		
		// Both the stored preference (default false) and the app resource flag must be true for
		// the header image to show.
		showImages = CommonFunctions.getBooleanPreference(getSharedPreferences("ZalverelPreferences", 0), "enable_featured_images", false) && getResources().getBoolean(R.bool.enable_featured_images);
		refreshHeaderImage();

		// //////////////////////////////
		// ^featured image//
		// //////////////////////////////

		layout_error = findViewById(R.id.layout_error);
		Button btn_retry_connection = findViewById(R.id.btn_retry_connection);
		btn_retry_connection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Retry is only attempted online, and it loads the post's HTML rather than
				// reloading the intent URL.
				if (CommonFunctions
						.hasInternet(getApplicationContext())) {
					layout_error.setVisibility(View.GONE);
					new LoadSingleArticleData().execute();
				} else {
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(R.string.error_internet),
							Toast.LENGTH_LONG).show();
				}

			}
		});
		
		String url = getIntent().getStringExtra(EXTRA_URL);

		// Offline at start, nothing is loaded and the error layout stays up until a successful
		// retry.
		if (CommonFunctions
				.hasInternet(getApplicationContext())) {
			webView.loadUrl(url);
		} else {
			layout_error.setVisibility(View.VISIBLE);
		}
		AdsController.showInterstitial(this, true);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Header sizing depends on the current display width, so it is recomputed after rotation.
		refreshHeaderImage();
	}
	
	private FavoritesTable mFavoritesTable;

	/**
	 * The fetch runs off the UI thread into the task's own field; onPostExecute, on the UI thread,
	 * makes a fetched post mPost, and a failed fetch keeps the post the screen already has.
	 */
	private class LoadSingleArticleData extends AsyncTask<Void, Void, Void> {
		String data = null;
		Post post = null;

		@Override
		protected Void doInBackground(Void... params) {
			int postId = getIntent().getIntExtra(EXTRA_ID, 0);
			post = api.getPost(postId);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (post != null) {
				mPost = post;
				data = mPost.getContent();
				// Using the site root as base URL lets relative links and images in the post HTML
				// resolve.
				webView.loadDataWithBaseURL(SettingsUtils.getRootUrl(), data,
						"text/html; charset=utf-8", "utf-8", "");
			} else {
				layout_error.setVisibility(View.VISIBLE);
			}
		}
	}

	// //////////////////////////////////////////////////
	// Added from here will support full-screen videos //
	// /////////////////////////////////////////////
	private class SingleArticleZalverelWebChromeClient extends
			ZalverelWebChromeClient {
		/**
		 * Shared by the container and the video view so both fill the screen.
		 */
		FrameLayout.LayoutParams LayoutParameters = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);

		public SingleArticleZalverelWebChromeClient(Activity activity,
				MLWebViewWithLoading mWebView,
				ZalverelChromeClient.ValueCallbackSettable callbackInterface) {
			super(activity, mWebView, callbackInterface);
		}

		/**
		 * Disabling the action bar when in fullscreen mode.
		 */
		@Override
		public void onShowCustomView(View view,
				WebChromeClient.CustomViewCallback callback) {
			// Disabling the actionbar when in fullscreen mode.
			mActionBar.hide();
			// if a view already exists then immediately terminate the new one
			if (mCustomView != null) {
				callback.onCustomViewHidden();
				return;
			}

			// The normal layout is hidden and saved before the container replaces it as the
			// content view; landscape and the full-screen window flag are then forced.
			mContentView = findViewById(R.id.content_frame);
			mContentView.setVisibility(View.GONE);
			mCustomViewContainer = new FrameLayout(
					SingleArticleActivity.this);
			mCustomViewContainer.setLayoutParams(LayoutParameters);
			mCustomViewContainer
					.setBackgroundResource(android.R.color.black);
			view.setLayoutParams(LayoutParameters);
			mCustomViewContainer.addView(view);
			mCustomView = view;
			mCustomViewCallback = callback;
			mCustomViewContainer.setVisibility(View.VISIBLE);
			setContentView(mCustomViewContainer);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			WindowManager.LayoutParams attrs = getWindow()
					.getAttributes();
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(attrs);
		}

		@Override
		public void onHideCustomView() {
			// The action bar is shown again even when no video view exists, since the early return
			// comes after it.
			mActionBar.show();
			if (mCustomView == null)
				return;

			mCustomView.setVisibility(View.GONE);
			mCustomViewContainer.removeView(mCustomView);
			mCustomView = null;
			mCustomViewContainer.setVisibility(View.GONE);
			// The callback tells the web view its video view is gone; then the saved layout,
			// sensor orientation and non-full-screen window are restored.
			mCustomViewCallback.onCustomViewHidden();
			mContentView.setVisibility(View.VISIBLE);
			setContentView(mContentView);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			WindowManager.LayoutParams attrs = getWindow()
					.getAttributes();
			attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(attrs);
		}
	}

	// //////////////////////////////////////////////////
	// Up to here will support full-screen videos //
	// /////////////////////////////////////////////

	@SuppressWarnings("deprecation")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// With no post, false is returned so no options menu is shown.
		if (mPost != null) {
			getMenuInflater().inflate(R.menu.menu_article, menu);
			mItemComments = menu.findItem(R.id.action_comment);
			// Comments appear only when the resource flag allows them and the configured comment
			// system is not "disabled"; otherwise the item is hidden and mTextComments stays null.
			if (BaseApplication.getInstance().getResources()
					.getBoolean(R.bool.show_comments) && (!SettingsUtils.getCommentSystem().equals("disabled"))) {
				final ImageButton button = mItemComments
						.getActionView().findViewById(R.id.button);

				if (SettingsUtils.isActionBarTextDark()) {
					button.setImageResource(R.drawable.ic_menu_comment_dark);
				}
				
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openComments();
					}
				});

				mTextComments = mItemComments.getActionView()
						.findViewById(R.id.comments);
				// The count is drawn in the toolbar's background colour.
				mTextComments.setTextColor(ToolbarUtils.getBackgroundColor(this));
				
				setCommentsCount(mPost.comments_count);
			} else {
				mItemComments.setVisible(false);
			}

			itemShare = menu.findItem(R.id.action_share);
			if (BaseApplication.getInstance().getResources()
					.getBoolean(R.bool.show_share)) {
				configureShareItem();
			} else {
				itemShare.setVisible(false);
			}
			
			return true;
		}
		return false;
	}

	/**
	 * Uses the first image of the post; nothing happens when images are disabled, the list is null
	 * or empty, or no usable URL is found.
	 */
	private void refreshHeaderImage() {
		// header image
		List<Image> images = mPost != null ? mPost.getList_images() : null;
		if (webView == null)
			return;
		if (images != null && (showImages)) {
			if (!images.isEmpty()) {
				final Image.ImageStructure clickedImage;
				Image headerImgObj = images.get(0);
				final SharedPreferences settings = BaseApplication.getInstance().getSharedPreferences(
						"ZalverelPreferences", 0);
				final Image.ImageStructure imageHeader;
				// A non-empty big thumbnail is preferred and centred; otherwise the medium image
				// is used.
				if (headerImgObj.getBig_thumb() != null
						&& headerImgObj.getBig_thumb().url != null
						&& headerImgObj.getBig_thumb().url.length() > 0) {
					imageHeader = headerImgObj.getBig_thumb();
					headerImage.setScaleType(ImageView.ScaleType.CENTER);
					// The root-URL prefix is written back into the image object, so a later
					// refresh sees an absolute URL and does not prefix it again.
					if (imageHeader.url.startsWith("/")) {
						imageHeader.url = SettingsUtils.getRootUrl()
								+ imageHeader.url;
					}
				} else {
					if (!showImages)
						imageHeader = null;
					else {
						if (settings.getString("list_format", "extended")
								.equals("extended"))
							imageHeader = headerImgObj.getMedium();// Medium
						else
							imageHeader = headerImgObj.getMedium();
					}
				}
				clickedImage = imageHeader;
				if (imageHeader != null) {
					originalSize = settings.getBoolean("original_size_featured_image", false);
					DrawableRequestBuilder<String> imageProc = Glide.with(this).load(imageHeader.url)
						    									.dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL);
					// Height keeps the aspect ratio at full screen width, with integer division: a
					// 600x400 image on a 1080-wide screen gives 400*1080/600 = 720; if
					// header_img_height is 300, it is cropped from the top to 1080x300 and the
					// view is capped at 300. Without both dimensions it loads unscaled and
					// uncropped.
					if (imageHeader.height > 0 && imageHeader.width > 0) {
						int width = getWindowManager().getDefaultDisplay().getWidth();
						maxHeight = getResources().getInteger(R.integer.header_img_height);
						int height = (imageHeader.height * width) / imageHeader.width;
						headerImage.setMaxHeight(height);
						imageProc.override(width, height);
						if (height > maxHeight) {
								imageProc.bitmapTransform(new CropTransformation(this, width, maxHeight, CropTransformation.CropType.TOP));
								headerImage.setMaxHeight(maxHeight);
							} else {
								imageProc.bitmapTransform(new CropTransformation(this, width, height, CropTransformation.CropType.TOP));
							}
						}
					imageProc.into(headerImage);
					headerImage.setVisibility(View.VISIBLE);
					headerImage.setBaselineAlignBottom(false);
					// Tapping the header opens the image viewer on the chosen image URL.
					headerImage.setOnClickListener(new View.OnClickListener() {
						ImageClickListener imageSaveListener = new ImageSaveListener(
								getBaseContext(), webView.getWebView());

						@Override
						public void onClick(View v) {
							imageSaveListener.launchImages(clickedImage.url);
						}
					});
				}
			}
		}
	}

	/**
	 * Does nothing if the share item was not found; the dark icon variant matches dark action bar
	 * text.
	 */
	private void configureShareItem() {
		if (itemShare != null) {
			ImageButton button = itemShare.getActionView()
					.findViewById(R.id.button);
			if (SettingsUtils.isActionBarTextDark()) {
				button.setImageResource(R.drawable.ic_share_dark);
			}
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ShareUtils.sharePost(SingleArticleActivity.this, mPost);
				}
			});
		}
	}

	@Override
	public boolean onShareTargetSelected(ShareActionProvider source,
			Intent intent) {
		// Logs the chosen app's package and the extra stored under the literal key "EXTRA_URL",
		// then starts the share intent itself.
		EventsTracker.getTracker().trackShare(
				intent.getComponent().getPackageName(),
				intent.getStringExtra("EXTRA_URL"));
		startActivity(intent);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		// addFavoritePost receives the state before the flip; the flag is then inverted and the
		// star icon redrawn.
		case R.id.action_favorite:
			CommonFunctions.addFavoritePost(getApplicationContext(),
					mPost,
					mIsFavorite);
			mIsFavorite = !mIsFavorite;
			changeIcFav();
			break;
		}
		// true is returned for every item, including ones not matched above.
		return true;
	}

	// Comment open disqus comment
	public void openDisqusComment(Post currentPost) {
		MySharedPreferences mPrefs = new MySharedPreferences(getApplicationContext());
		mPrefs.getUserPreferences();
		String url_base = SettingsUtils.getDisqusUrl();
		// The post id is appended with "&", so the Disqus URL from settings must already carry a
		// query string for this to form a valid query.
		String urlComment = url_base + "&post_id=" + currentPost.id;
		Intent disqus = new Intent(getApplicationContext(),
				DisqusCommentsActivity.class);
		disqus.putExtra(WebActivity.EXTRA_URL, urlComment);
		startActivity(disqus);
		overridePendingTransition(R.anim.right_to_left, android.R.anim.fade_out);
	}

	// Comment open facebook comment
	public void openFacebookComment(Post currentPost) {
		// Facebook comments are keyed by the post's public URL rather than its id.
		String urlComment = currentPost.url;
		Intent facebook = new Intent(getApplicationContext(),
				FacebookCommentsActivity.class);
		facebook.putExtra(WebActivity.EXTRA_URL, urlComment);
		startActivity(facebook);
		overridePendingTransition(R.anim.right_to_left, android.R.anim.fade_out);
	}

	// Comment open wordpress comment
	public void openWpComment(Post currentPost) {
		// CommentActivity reads the post id from the "post" extra, as from ArticleActivity.
		mStaticPost = currentPost;
		Intent comment = new Intent(getApplicationContext(),
				CommentActivity.class);
		comment.putExtra("post", currentPost.getId());
		startActivity(comment);
		overridePendingTransition(R.anim.right_to_left, android.R.anim.fade_out);
	}

	// Comment open depending on custom settings
	public void openComments() {
		// An explicit comment-system setting wins; any other value falls back to the resource
		// flags, Disqus first, then Facebook, else WordPress.
		if (CommonFunctions.hasInternet(getApplicationContext())) {

			String comSys = SettingsUtils.getCommentSystem();

			if (comSys.equals("disqus")) {
				openDisqusComment(mPost);
			} else if (comSys.equals("facebook")) {
				openFacebookComment(mPost);
			} else if (comSys.equals("wordpress")) {
				openWpComment(mPost);
			} else {
				if (getApplicationContext().getResources().getBoolean(
						R.bool.show_discus)) {
					openDisqusComment(mPost);
				} else if (getApplicationContext().getResources().getBoolean(
						R.bool.show_facebook)) {
					openFacebookComment(mPost);
				} else {
					openWpComment(mPost);
				}
			}
		} else {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.error_internet),
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The favourite state is read fresh each time the menu is prepared, opening and closing
		// the table around one lookup.
		mFavoritesTable = new FavoritesTable(getApplicationContext());
		mFavoritesTable.open();
		int postId = mPost.getId();
		mIsFavorite = mFavoritesTable.checkIfFavoriteInTable(postId);
		mFavoritesTable.close();
		mFavouriteItem = menu.findItem(R.id.action_favorite);

		// if favorites are turned off
		if (!CommonFunctions.getBooleanPreference(SettingsUtils.getSettingsPreference(this), "show_favorites", true)) {
			menu.removeItem(R.id.action_favorite);
		} else {
			changeIcFav();
		}

		return true;
	}

	// //////////////////////////////////////////////////
	// Added from here will support full-screen videos //
	// /////////////////////////////////////////////
	// If the mCustomView variable is not null, it means that the web view is in
	// fullscreen theme and must exit that theme before returning to other
	// activity.
	@Override
	public void onBackPressed() {
		// Back first leaves full-screen video; only a second press reaches the normal back
		// handling.
		if (mCustomView != null) {
			mWebChromeClient.onHideCustomView();
		} else {
			super.onBackPressed();
		}
	}

	// //////////////////////////////////////////////////
	// UP to here will support full-screen videos //
	// /////////////////////////////////////////////

	public void changeIcFav() {
		// Null-guarded because the item may never have been found in the menu.
		if (mFavouriteItem != null) {
			if (mIsFavorite) {
				mFavouriteItem.setIcon(R.drawable.ic_star_on);
			} else {
				mFavouriteItem.setIcon(SettingsUtils.isActionBarTextDark() ?
						R.drawable.ic_star_dark : R.drawable.ic_star);
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Only web-view long presses are handled; for hits that are not images longClick is called
		// and its result is dropped, and image hits add nothing here.
		if (v instanceof WebView) {
			WebView.HitTestResult result = ((WebView) v).getHitTestResult();
			if (null == result)
				return;
			int type = result.getType();
			if (type != WebView.HitTestResult.IMAGE_TYPE
					&& type != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
				longClick();
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		// The item is matched by comparing its title to the save_image string, so any item with
		// that title triggers a download of imageUrl.
		if (SingleArticleActivity.this
				.getString(R.string.save_image).equals(item.getTitle())) {
			handled = true;
			if (!CommonFunctions.hasInternet(this)) {
				Toast.makeText(
						SingleArticleActivity.this,
						SingleArticleActivity.this
								.getString(R.string.image_not_saved),
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(SingleArticleActivity.this,
						SingleArticleActivity.this.getString(R.string.downloading),
						Toast.LENGTH_SHORT).show();
				downloadImage(imageUrl);
			}
		}
		// false lets other handlers process items this method did not match.
		return handled;
	}

	public void downloadImage(String url) {
		ZalverelDownloadManager dm = ZalverelDownloadManager.getDownloadManager();
		dm.downloadImage(url);
	}

	public boolean longClick() {
		// mShowBar is never reassigned in this class, so this always returns true.
		return mShowBar;
	}

	private static Boolean mShowBar = true;

	public void setCommentsCount(int commentsCount) {
		// Both views exist only when comments were enabled while the menu was created.
		if ((mItemComments != null) && (mTextComments != null)) {

			// if Disqus or Facebook, show no comments count
			if (!getResources().getBoolean(R.bool.show_discus)
					&& !getResources().getBoolean(R.bool.show_facebook)) {

				// The number is shown only when neither the Disqus nor the Facebook flag is set
				// and the count is positive; zero or negative clears the text.
				if (commentsCount > 0) {
					mTextComments.setText(commentsCount + "");
				} else {
					mTextComments.setText("");
				}
			} else {
				mTextComments.setText("");
			}
		}
	}

}
