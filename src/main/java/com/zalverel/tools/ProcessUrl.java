/*
 * Resolves a link in the background into the URL the caller should actually open. It first checks
 * the content type: a PDF becomes a Google Docs viewer URL, and any other "application" type
 * yields null, which ends the process silently. Otherwise the site API maps the link to a page or
 * post, and the result is rewritten as a short "?page_ID=" or "?p=" URL. When the link maps to
 * several posts, a category screen is started and null is returned. The listener is only told
 * about non-null results, along with whether the URL came back unchanged.
 */
package com.zalverel.tools;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalverel.activity.CategoryActivity;

public class ProcessUrl extends AsyncTask<String, String, String> {

	private ZalverelAPI api = new ZalverelAPI();
	private Context mContext;
	
	private OnProcessUrlFinished onProcessUrlFinished;
			
	private String mUrlStart;
	
	public ProcessUrl(Context context, OnProcessUrlFinished onProcessUrlFinished) {
		mContext = context;
		this.onProcessUrlFinished = onProcessUrlFinished;
	}

	protected String doInBackground(String... urls) {
		try {
			// The first argument is kept in mUrlStart so both the failure path and onPostExecute
			// can compare against it.
			String url = mUrlStart = urls[0];
			String targetUrl=url;
			String contentType = api.getContentType(url);
			
			if (contentType != null && contentType.startsWith("application")) {
				if (contentType.startsWith("application/pdf")) {
					targetUrl="http://docs.google.com/gview?embedded=true&url=" + url; 				
				}
				else {
					targetUrl=null;
				}
			}
			
			// A non-PDF application type, or a rewritten PDF link, is returned now without asking
			// the API about posts.
			if (targetUrl == null || !targetUrl.equals(url)) {
				return targetUrl;
			}
			
			ZalverelAPI.permalinkResponse response = api.getPostFromUrl(url);
			if (response == null) {
				return url;
			}
			
			String rootUrl = SettingsUtils.getRootUrl().replace("http://", "").replace("https://", "").replace("www.", "").replace("//", "");
			String newUrl = "";
			if (response.type != null && response.type.equals("page")) {
				newUrl = rootUrl + "/?page_ID=" + response.ID;
			} else if (response.posts != null && response.posts.size() > 1){
				Intent i = new Intent(mContext, CategoryActivity.class);
				i.putExtra(CategoryActivity.EXTRA_CONTENT, response.result.toString());
				if (response.result.has("request_parameters") && response.result.getJSONObject("request_parameters").has("term_name")) {
					i.putExtra(CategoryActivity.EXTRA_TITLE, response.result.getJSONObject("request_parameters").getString("term_name"));
				}
				mContext.startActivity(i);
				return null;
			} else if (response.ID > 0) {
				newUrl = rootUrl + "/?p=" + response.ID;
			}
			// An empty newUrl means the response was neither a page, a list nor a positive ID, so
			// the original URL is returned unchanged.
			if (!newUrl.isEmpty()) {
				return newUrl;
			}
			return url;
			
		} catch (Exception e) {
			Crashlytics.logException(e);
		    e.printStackTrace();
		    Log.e("Error: ", String.valueOf(e.getMessage()));
		}
		
		// A failure opens the URL as it was given, as an unknown one is.
		return mUrlStart;
	}

	@Override
	protected void onPostExecute(String processedUrl) {
		if (processedUrl != null && onProcessUrlFinished != null) {
			// isTheSameUrl is true when nothing was rewritten, for example when the API had no
			// answer or an exception was caught.
			onProcessUrlFinished.onProcessUrlFinish(processedUrl.equals(mUrlStart), processedUrl);
		}
	}
	
	public static interface OnProcessUrlFinished {
		public void onProcessUrlFinish(boolean isTheSameUrl, String processedUrl);
	}
}
