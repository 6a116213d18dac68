package com.zalverel.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.crashlytics.android.Crashlytics;
import com.zalverel.activity.ImagePagerActivity;
import com.zalverel.object.Image;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zalverel.android.arfahrerlager.R;

//
// Needed for webview image viewer
//
public class ArticleJavascriptInterface {
	 /** Instantiate the interface and set the context */
    public ArticleJavascriptInterface(Activity c, List<Image> imagesList, MLWebView webView) {
        // The activity is needed to run work on the UI thread and to start the image viewer.
        mContext = c;
        mImagesList = imagesList;
		mWebView = webView;
    }

	/**
	 * Returns the index of the first list entry whose URL, with host and query removed, contains
	 * the given URL with host and query removed, or -1 if there is none.
	 */
	private int indexOfAddedUrl(
	ArrayList<String> list,
	String                url
	)
	{
		if( list == null ) return -1;
		try {
			URL urlObj = new URL(url);
			url = url.replace(urlObj.getHost(), "");
			if (urlObj.getQuery() != null) {
				url = url.replace("?" + urlObj.getQuery(), "");
			}
		}
		catch (Exception e) {

		}

		for( int i = 0; i < list.size(); i++ ) {
			String listUrl = list.get(i);
			// convert string to url
			try {
				URL myUrl = new URL(listUrl);
				listUrl = listUrl.replace(myUrl.getHost(), "");
				if (myUrl.getQuery() != null) {
					listUrl = listUrl.replace(
					"?" + myUrl.getQuery(),
					"");
				} 
					if (listUrl.contains(url)) {
						return i;

					}
			} catch (MalformedURLException e) {
				// A list entry that does not parse is skipped and logged, not treated as a match.
				Crashlytics.logException(e);
				e.printStackTrace();

			}
		}

		return -1;
	}
    
    /**
     * Called from the page's JavaScript with comma-joined link hrefs (strHrefs), comma-joined image
     * srcs (strMatches) and the tapped image URL; the work runs on the UI thread.
     */
    @JavascriptInterface
    public void fillImageArray(String strHrefs, String  strMatches, String urlF )
    {   
    	final String urlFinal = urlF;
    	mContext.runOnUiThread(new Runnable()   
    	 {
	             public void run()
	             {
	            	try{
	                    	ArrayList<String> imageList = new ArrayList<String>();
	           		String url = urlFinal;
	           		 int imgCount = 0;
	                    	int startPosition = -1;
	           		 SharedPreferences settings = mContext.getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
	           		 boolean featuredImages = CommonFunctions.getBooleanPreference(settings, "enable_featured_images", false);
	           		 // Featured images are used only when both the stored setting and the app
	           		 // resource flag are on; they are placed first in the viewer list.
	           		 boolean displayFeaturedImages = featuredImages && mContext.getResources().getBoolean(R.bool.enable_featured_images);
	           		 if( displayFeaturedImages ) {
	           			 // add featured images rather than everything?
	           			 // if so, add them and keep track of where the initial image is located
	           			 
	           			 for( int i = 0; i < mImagesList.size(); i++ )
	           			 {
	           				 Image image = mImagesList.get(i);
	           				 String imageUrl = image.getLargestImageUrl();
	           				 if( imageUrl != null && imageUrl.length() > 0 ) {
	           					 int addedIndex = indexOfAddedUrl( imageList, imageUrl );
	           					 if( addedIndex == -1 ) {
	           						 imageList.add( imageUrl );
	           						 if( image.matchesUrl(url) ) {
	           							 startPosition = imgCount;
	           						 }
	           						 imgCount++;
	           					 }
	           				 }	           		
	           			 }
	           		 }
	           		 
	           		 int openURLForm = -1;	           		 
	               // Splitting only on commas not followed by a digit keeps the commas inside URLs
	               // such as "w=100,200" intact.
	               String[] hrefs = strHrefs.split(",(?=\\D)");
	           		 String[] matches = strMatches.split(",(?=\\D)");
	           		 for( int i = 0; i < hrefs.length; i++ )
	           		 {
	           			 // Looks for the link that wraps the tapped image, skipping "/stats."
	           			 // links; this assumes matches has at least as many entries as hrefs.
	           			 if( !hrefs[i].contains("/stats.") && matches[i].equals(url) ) {
	           				 openURLForm = i;
	           				
	           				 break;
	           			 }
	           		 }
	           		
	           		 // any previous images all ready found?
	           		 if( startPosition == -1 && openURLForm == -1 ) {
	           			 // When the tapped image is not found anywhere and links are followed, the
	           			 // tap is left for the page to handle.
	           			 if( SettingsUtils.isFollowImageLinks() ) {
	           				 return;
	           			 }
	           		 }
		            	else {
		            		 // check for url to open
		            		 if( openURLForm >= 0 ) {
		            			 String aTagHref = hrefs[openURLForm];
		            			 // check for any reasons to not handle
		            			 if( !aTagHref.equals(url) && !aTagHref.contains("attachment_id") && !CommonFunctions.hasImageSuffix(aTagHref) ) {
		            				 // not the same as it, not an attachment id ref, not a jpg or png image
		            				 // check for it to be handled outside webview, if so dont populate image viewer,
		            				 // offload to external thing
		            				 if( mWebView != null ) {		            					 
		            					 // handleUrlLoad returning false means the app did not
		            					 // take the URL, so it is loaded inside the web view.
		            					 if( mWebView.handleUrlLoad(aTagHref) == false && SettingsUtils.isFollowImageLinks() ) {
		            						 mWebView.loadUrl(aTagHref);              	            								 
		            					 }
		            				 }
		            				
		            				 if( SettingsUtils.isFollowImageLinks() ) {
		            					 return;
		            				 }
		            			 }
		            		 }
		            	}
		            	
		            	// IFF image is not in list pre-populated, strip image from url and see if it matches
		            	if( startPosition < 0 && url.lastIndexOf("-") >= 0 && url.lastIndexOf(".") > url.lastIndexOf("-") ) {
		            		// Strips a size suffix, e.g. "photo-300x200.jpg" becomes "photo.jpg",
		            		// so a resized image matches its full-size copy; a URL with no "-"
		            		// before its last "." has no suffix and is kept.
		            		String matchStr = url.substring(url.lastIndexOf("-"), url.lastIndexOf("."));
		            		if( matchStr.contains("x") || matchStr.contains("X") ) {
		            			url = url.replace(matchStr, "");
		            		}
		            	}
	           			                
		               for (int i = 0; i < matches.length; i++)
		               {  
		            	   if( !hrefs[i].contains("/stats.") ) {                     		                  	   
		            		   String urlC = matches[i];
		            		   if( !urlC.isEmpty() ) {
		            			   int dashIndex =  urlC.lastIndexOf("-");
		            			   int dotIndex = urlC.lastIndexOf(".");
		            			   // The "-" must fall in the second half of the string and before
		            			   // the last ".", so that dashes in the host or path are not
		            			   // taken as a size suffix.
		            			   if(  dashIndex > (urlC.length() / 2) && dotIndex > dashIndex  ) {
		            				   String matchStr = urlC.substring(dashIndex, dotIndex);
		            				   if( matchStr.contains("x") || matchStr.contains("X") ) {
		            					   matches[i] = urlC.replace(matchStr, "");
		            				   }
		            			   } 
		            		   }     		                   
		            		   
		            		   // If a link points elsewhere and is not an image, the image src is
		            		   // used, and only when it is an image file; otherwise the link
		            		   // target itself is shown as the larger image.
		            		   if( !hrefs[i].equals(matches[i]) && !CommonFunctions.hasImageSuffix( hrefs[i]) ) {
		            			   if( CommonFunctions.hasImageSuffix( matches[i]) ) {
			                            int imageIndex = indexOfAddedUrl(imageList, matches[i]);
				        	    		 if( imageIndex == -1 ) {
				        	    			 imageList.add(matches[i]);
				        	    			 imageIndex = imageList.size() - 1;
				        	    		 }
				        	    		 // Only the first match sets the start position, so later
				        	    		 // duplicates do not move it.
				        	    		 if( startPosition == -1 ) {
				        	    			 if( matches[i].equals(url) || hrefs[i].equals(url)) {
				        	    				 startPosition = imageIndex;
				        	    			 }
				        	    		 }
			                        }
		            		   }     		       
		            		   else {
		                           int imageIndex = indexOfAddedUrl(imageList,  hrefs[i] );
			        	    		 if( imageIndex == -1 ) {
			        	    			 imageList.add(hrefs[i]);
			        	    			 imageIndex = imageList.size() - 1;
			        	    		 }
				        	    	 if( startPosition == -1 ) {
				        	    		 if( matches[i].equals(url) || hrefs[i].equals(url)) {
				        	    			 startPosition = imageIndex;
				        	    		 }
				        	    	 }
		            		   }
		            	   }
		               }

		               
		               // list finished, open the image viewer
		               if( imageList.size() != 0 ) {
		            	   // newImageArray is built without empty or null entries, but the Intent
		            	   // receives imageList unchanged.
		            	   List<String> stringsList = new ArrayList<String>(imageList);
		            	   stringsList.removeAll( Arrays.asList( "", null ) );
		            	   String[] newImageArray = stringsList.toArray(new String[stringsList.size()]);

		            	   Intent intent = new Intent(mContext, ImagePagerActivity.class);
		   	    		intent.putExtra(ImagePagerActivity.EXTRA_IMAGES, imageList);

		   	    		int mPosition = startPosition;
		   	    		// if not found, try to find an exact url match ignoring the scheme
		   	    		if( mPosition <= 0 )
		   	    		{
		   	    			 for( int i = 0; i < imageList.size(); i++  ) {

		   	    					 if(url.replace("http://","").replace("https://","").equalsIgnoreCase(imageList.get(i).replace("http://","").replace("https://","")))
		   	    					 {
		   	    						 mPosition = i;
		   	    					 } 

		   	    			 }
		   	    		}
		   	    		intent.putExtra(ImagePagerActivity.EXTRA_POSITION, mPosition);
		   	    		mContext.startActivity(intent);
		               }
		   	                 
		            }
		            catch (ArrayIndexOutOfBoundsException e)
		            {
		            	Log.d("ImageJsInterface", "IndexOutOfBounds"); 
		            }
	            	
 
               }
	 });
   }
    
    private Activity mContext;
    private MLWebView mWebView;
    private List<Image> mImagesList;
    
    
   
}
