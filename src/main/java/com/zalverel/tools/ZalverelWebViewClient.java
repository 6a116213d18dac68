/*
 * Controls navigation and page decoration for an MLWebView inside an activity. When a page
 * finishes, it reveals an optional child view after 250 ms, rewrites target="_blank" links with
 * the "external:" prefix, and injects script and CSS taken from settings. Clicks go through
 * shouldOverrideUrlLoading into handleUrlLoad, which routes each URL to one of several places: the
 * image viewer, mail, a page, article or category screen, ProcessUrl, a download prompt, an
 * external app or browser, or the in-app browser. Two flags change this routing.
 * bAllowBrowserActivity (reset after the first page when ignoreFirstUrl is set) turns all routing
 * off, and fromImagePager swallows one navigation.
 */
package com.zalverel.tools;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalverel.activity.ArticleActivity;
import com.zalverel.activity.BrowserActivity;
import com.zalverel.activity.CategoryActivity;
import com.zalverel.activity.PageActivity;

import org.json.JSONObject;

import java.util.List;

import zalverel.android.arfahrerlager.R;

public class ZalverelWebViewClient extends WebViewClient {
	/**
	 * Marks links that should count as external; the JavaScript injected in onPageFinished adds it
	 * and handleUrlLoad strips it.
	 */
	public static String EXTERNAL_LINK_PREFIX = "external:";
	
    private Activity mContext;

    private View childView=null;

    /**
     * Static, so the script and CSS are read from settings only by the first instance in the
     * process and then shared; an empty string means nothing is injected.
     */
    private static String webview_js;
    private static String webview_css;
    
    private ProgressLoadListener progressLoadListener;

    private boolean fromImagePager=false;
    private boolean bAllowBrowserActivity=true;
    
    private MLWebView webView;
    
    private boolean ignoreFirstUrl;
    
    public ZalverelWebViewClient(Activity context, MLWebView webView) {
    	if (webview_css == null || webview_js == null) {
    		SharedPreferences pref = SettingsUtils.getSettingsPreference(context);
    		webview_js = pref.getString("webview_js", "");
    		webview_css = pref.getString("webview_css", "");
    	}
        mContext = context;
        this.webView = webView;
    }

    public static Intent newEmailIntent(String address, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // A null cc leaves EXTRA_CC null instead of an array holding null.
        intent.putExtra(Intent.EXTRA_CC, cc == null ? null : new String[] { cc });
        intent.setType("message/rfc822");
        return intent;
    }
	

	private Runnable mRunnable = new Runnable() {
		public void run() {

			if (childView != null) {
				childView.setVisibility(View.VISIBLE);
			}
		}
	};

	@Override
	public void onPageFinished(WebView view, String url) {
		// Only the first finished page clears ignoreFirstUrl; it also turns routing back on for
		// later clicks.
		if (ignoreFirstUrl) {
			ignoreFirstUrl=!ignoreFirstUrl;
			bAllowBrowserActivity=true;
		}
		
		if(childView!=null)
		{
			Handler mHandler = new Handler();
			mHandler.postDelayed(mRunnable, 250);
		}
		
		// Cancels the default click for anchors whose single child's tagName compares equal to
		// 'img', and prefixes target=_blank links whose href does not already begin with
		// "external:".
		String javascript = "javascript: ( function() { var elements = document.getElementsByTagName('a'); for(var i = 0; i < elements.length; i++) { \t\tvar elem = elements[i];"+
							"if(elem.children.length==1){"+
							"           if(elem.children[0].tagName=='img') "+
							"              elem.addEventListener('click', function(event){    event.preventDefault();});       }"+
							" \t\tif(elem.target == '_blank' && elem.getAttribute('href') != undefined && elem.getAttribute('href').indexOf('"+EXTERNAL_LINK_PREFIX+"') != 0) { \t\t\telem.href = '"+EXTERNAL_LINK_PREFIX+"' + elem.href; \t\t} } })();";
		view.loadUrl(javascript);
		
		if (webview_js.length() > 0) {
			view.loadUrl(webview_js);
		}
		
		if (webview_css.length() > 0) {
			injectCSS(view, webview_css);
		}
		// Always injected, so a page can hide elements by giving them the ml_hide class.
		injectCSS(view, ".ml_hide { display: none; }");
	}
	
	public void injectCSS(WebView view, String css) {
        String injectStr = "javascript:(function() { var head = document.getElementsByTagName('head')[0]; var style = document.createElement('style');"+
        		           "style.type = 'text/css'; style.innerHTML = " + JSONObject.quote(css) + "; head.appendChild(style); })()";
        view.loadUrl(injectStr);
        
        // Reports done on each injection, so one finished page can report PROGRESS_DONE more than
        // once.
        if (progressLoadListener != null) {
			progressLoadListener.onProgressChanged(ProgressLoadListener.PROGRESS_DONE);
		}
    }
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		if (progressLoadListener != null) {
			progressLoadListener.onProgressChanged(ProgressLoadListener.PROGRESS_INDETERMINATE);
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (progressLoadListener != null) {
			progressLoadListener.onProgressChanged(ProgressLoadListener.PROGRESS_DONE);
		}
		// Clicking a link to the page already shown is consumed, so it does not reload.
		if (url.equals(view.getUrl())) {
			return true;
		} else {
			return handleUrlLoad(url);
		}
	}

	@Override
	public void onLoadResource(WebView view, String url) {

	}
    
	public void setIgnoreFirstUrl(boolean ignoreFirstUrl) {
		this.ignoreFirstUrl = ignoreFirstUrl;
	}
	
	public void setProgressLoadListener(ProgressLoadListener progressLoadListener) {
		this.progressLoadListener = progressLoadListener;
	}
	
	public void setChildView(View child)
	{
		childView=child;
	}

	public boolean handleUrlLoad(String url) {
		// With routing turned off, the method returns false and the WebView loads the URL itself.
		if(bAllowBrowserActivity)
		{
			if (CommonFunctions.hasImageSuffix(url)) {
				new ImageSaveListener(mContext, webView).launchImageViewer(url);
				return true;
			} 		
			else {

				String rootUrl = SettingsUtils.getRootUrl().replace("http://", "").replace("https://", "").replace("www.", "");

				if (url.equals("file:///android_asset/webkit/"))
					return false;

				// A one-shot flag: the first navigation after setFromImagePager(true) is consumed
				// and the flag clears.
				if (fromImagePager) {
					fromImagePager = false;
					return true;
				}
				
		        boolean external=false;
		        if (url.startsWith(EXTERNAL_LINK_PREFIX)) {
		        	external = true;
					url = url.substring(EXTERNAL_LINK_PREFIX.length());
		        }
				
				boolean detectInternal = SettingsUtils.willDetectInternalLink();
				if (url.contains("mailto:")) {
					// Everything before "mailto:" is cut off first, so a URL with text in front of
					// the mailto part still parses.
					MailTo mt = MailTo.parse(url.replace(url.substring(0, url.indexOf("mailto:")), ""));
					Intent i = ZalverelWebViewClient.newEmailIntent(mt.getTo(), mt.getSubject(),mt.getBody(), mt.getCc());
					mContext.startActivity(i);
					return true;
				}
				else
				if (detectInternal && url.contains(rootUrl)) {								
					
					// The whole lowercased URL must end with "page_id=" and digits; lowercasing
					// lets the "?page_ID=" form built by ProcessUrl match. None of these three
					// patterns can match another's suffix, because each needs its own letters
					// right before "=".
					if(url.toLowerCase().matches("(.*)page_id=[0-9]+$(.*)"))
					{
						int number = CommonFunctions.getID(url);
						url = SettingsUtils.getPageUrl() + number;
						Intent i = new Intent(mContext, PageActivity.class);
						i.putExtra(PageActivity.EXTRA_ID, number);
						i.putExtra(PageActivity.EXTRA_IS_FROM_MENU, false);
						i.putExtra(PageActivity.EXTRA_URL, url);
						mContext.startActivity(i);	
						webView.loadUrl(url);
						return true;
					}
					else if(url.toLowerCase().matches("(.*)p=[0-9]+$(.*)"))
					{
						int number = CommonFunctions.getID(url);
						String fullArticleUrl=SettingsUtils.getFullArticleUrl();
						String articleUrl = fullArticleUrl + "?" + "post_id" + "=" + number + "&" + "fullcontent" + "=true"; 
						Intent i = new Intent(mContext, ArticleActivity.class);
						i.putExtra(ArticleActivity.EXTRA_ARTICLE_ID, number);
						mContext.startActivity(i);				
						
						return true;
					}
					else if(url.toLowerCase().matches("(.*)cat=[0-9]+$(.*)"))
					{
						int number = CommonFunctions.getID(url);
						url = SettingsUtils.getPostsUrl()+"?category_id="+number+"&fullcontent=true";   
						Intent i = new Intent(mContext, CategoryActivity.class);
						i.putExtra(CategoryActivity.EXTRA_ID, number);
						i.putExtra(CategoryActivity.EXTRA_URL, url);
						mContext.startActivity(i);
						return true;
					}
					else {
						// Other site links go to ProcessUrl. An unchanged result is opened
						// directly, and a rewritten one goes back through
						// shouldOverrideUrlLoading, so a "?p=42" result lands in the article
						// branch.
						new ProcessUrl(mContext, new ProcessUrl.OnProcessUrlFinished() {
							@Override
							public void onProcessUrlFinish(boolean isTheSameUrl, String processedUrl) {
								if (isTheSameUrl) {
									if (bAllowBrowserActivity) {
										openUrlInBrowserActivity(processedUrl);
									} else {
										webView.loadUrl(processedUrl);
									}
								} else {
									shouldOverrideUrlLoading(webView, processedUrl);
								}
							}
						}).execute(url);
						return true;
					}
					
				}
				else {
					// Null means a download prompt was shown instead, so the click is consumed. A
					// PDF comes back wrapped in the viewer URL and replaces url.
					final String newUrl=checkContentTypeDownload(url);
					if(newUrl!=null && !newUrl.equals(url))
					{
						url=newUrl;
					}
					else if(newUrl==null) return true;
					
					if (bAllowBrowserActivity) {
						// An installed app that can open the URL wins over every browser choice;
						// the first package listed is used.
						List<String> packageNames = ShareUtils.isUrlOpenableWithExternalApp(mContext, url);
						if (packageNames != null) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							intent.setPackage(packageNames.get(0));
		
							mContext.startActivity(intent);
							
							return true;
						} else if (!SettingsUtils.isInternalBrowserDisabled() && (!mContext.getResources().getBoolean(R.bool.use_external_browser) || url.contains(rootUrl) || !external)) 
						{								
								if(CommonFunctions.hasImageSuffix(url))
								{
									new ImageSaveListener(mContext, webView).launchImageViewer(url);
								}
								else
								{
									openUrlInBrowserActivity(url);
									return true;
								}
						} else {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							mContext.startActivity(intent);
							
							return true;
						}				
					}
				}			
			}
		}
		return false;
	}

	private String checkContentTypeDownload(String url) {
		// Returns the URL unchanged for any non-"application" type, or when the type cannot be
		// read.
		String resUrl=url;
		final ZalverelAPI api=new ZalverelAPI();
		String contentType = api.getContentType(url);
	
		if (contentType != null && contentType.startsWith("application")) {
			if (contentType.startsWith("application/pdf")) {
				resUrl="http://docs.google.com/gview?embedded=true&url=" + url; 
			}
			else
			{
				final String downloadURL=url;
				// Runs on the UI thread; if the user confirms, the file goes to the shared
				// download manager.
				mContext.runOnUiThread(new Runnable() {
					public void run() {
						new AlertDialog.Builder(mContext).setTitle(R.string.app_name).setMessage(mContext.getString(R.string.will_download).replace("__X__", Utils.getFileName(downloadURL))).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								ZalverelDownloadManager.getDownloadManager().downloadImage(downloadURL);							};
						}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								;
							}
						}).show();
					}
				});
				resUrl=null;				
			}
		}
		
		return resUrl;		
	}

	private void openUrlInBrowserActivity(String url) {
		// A WebView that handles its own links loads the URL in place instead of opening a new
		// BrowserActivity.
		if(webView.canHandleOwnLinks)
		{
			webView.loadUrl(url);
		}
		else
		{
			Intent i = new Intent(mContext, BrowserActivity.class);
			i.putExtra("URL", url);
			i.putExtra("OPENLINKS",true);
			mContext.startActivity(i);
		}
	}
	
	public void setFromImagePager(boolean fromImagePager)
	{
		this.fromImagePager=fromImagePager;
	}
	
	public void setAllowOpenBrowserActivity(boolean allow)
	{
		bAllowBrowserActivity=allow;
	}
}
