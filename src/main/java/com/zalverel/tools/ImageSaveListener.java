/*
 * Serves two long-press actions on WebView images. saveImage asks the user to confirm and then
 * passes the URL to ZalverelDownloadManager.getDownloadManager(). launchImages runs a script in
 * the page that gathers every image and its surrounding link and passes both lists to a page
 * object named jsInterface for the image viewer. The save_to_gallery boolean resource, read once
 * in the constructor, switches saving on or off.
 */
package com.zalverel.tools;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.webkit.WebView;
import android.widget.Toast;

import zalverel.android.arfahrerlager.R;

/**
 * Handler for long-press on image in the WebView. Handles image saving and image opening.
 *
 */
public class ImageSaveListener implements ImageClickListener {

    private final Context mContext;
    private final WebView mWebView;
    private Boolean saveToGallery = false;

    public ImageSaveListener(Context context, WebView webView) {
        mContext = context;
        mWebView = webView;
        saveToGallery = context.getResources().getBoolean(R.bool.save_to_gallery);
    }
    
	public void saveImage(final String imageUrl) {
		// With the resource off, this does nothing and no dialog appears.
		if( saveToGallery ) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			String mTitle = mContext.getString(R.string.image_menu);
			
			String  message = mContext.getString(R.string.save_image);
			   
			if (null != mTitle) {
			    builder.setTitle(mTitle);
			}
			    
			builder.setMessage(message);
	
			 builder.setPositiveButton(mContext.getString(R.string.btn_ok),
			         new DialogInterface.OnClickListener() {
			         public void onClick(DialogInterface dialog, int which)
			         {
			        	 // Connectivity is checked only when the user confirms. Without it, a
			        	 // toast reports that the image was not saved and no download starts.
			        	 if(!CommonFunctions.hasInternet(mContext)) {
			        		 Toast.makeText(mContext, mContext.getString(R.string.image_not_saved), Toast.LENGTH_LONG).show();
			        	 } else {
			        	 
			        		 Toast.makeText(mContext, mContext.getString(R.string.downloading), Toast.LENGTH_SHORT).show();		        	 
			        		
			        		 downloadImage(imageUrl)	;
			        	 }
			         }});
			    
			    
			     builder.setNegativeButton(mContext.getString(R.string.btn_cancel), new DialogInterface.OnClickListener()
			     {
			         @Override
			         public void onClick(DialogInterface dialog, int which)
			         {
			             dialog.cancel();
			         }
			     });
			 	
			    builder.show();		
		}
    }	
	
	public void launchImages(String selectedImgUrl) {
		launchImageViewer( selectedImgUrl );
	}
	
	 /**
     * Collects the image and link urls of the page via JavaScript and hands them to
     * jsInterface.fillImageArray, which populates the image viewer.
     *
     * Steps:
     * 1. check if hrefs are set
     * 2. if matching image path found within href tag, populate image viewer
     *
     * @param selectedImgUrl
     */
	@TargetApi(Build.VERSION_CODES.KITKAT)
    public void launchImageViewer( final String selectedImgUrl )
    {	
    	 String checkhref = "";
     	if( SettingsUtils.isFollowImageLinks() ) 
     	{
     		
     	}
     	 else
     	 {
     		 // When following image links is off, the script strips each wrapping link's href
     		 // after recording it, so tapping the image no longer navigates away.
     		 checkhref = " parent.removeAttribute('href'); ";
     	 }
	System.out.println("LaunchImageViewer----"); 	 
	// escape the url for use inside a JavaScript string literal
	String jsImgUrl = selectedImgUrl == null ? null : selectedImgUrl.replace("\\", "\\\\").replace("\"", "\\\"");
	// For each image the script climbs to the nearest <a> and records that link's href and the
	// image src. An image with no link records its src twice, so names and matches stay the same
	// length. The arrays are built only while names is undefined in the page, so a later call on
	// the same page passes the old arrays again. String(array) joins with commas, and
	// fillImageArray splits on commas that are not followed by a digit.
	String script = " if(typeof names === 'undefined') { var names = []; var matches = []; for (var i = 0, len = document.images.length; i < len; i++) { var parent = document.images[i].parentNode; var found = false; while(parent != null && parent != undefined && parent != document) { if(parent.tagName.toUpperCase() == 'A') { var attr = parent.getAttribute('class'); "+
		"\tif(attr == null || attr.split(' ').indexOf('ml_followlinks') == -1) { var copy = { href: parent.getAttribute('href') }; console.log('Copy: ' + copy.href); console.log('Href: ' + parent.getAttribute('href')); names.push(copy.href); "	+
				 checkhref +	
				"\t\t\t\tconsole.log('Removed attribute: ' + parent.getAttribute('href')); \t\t\t\t} else { \t\t\t\t\tnames.push(parent.getAttribute('href')); \t\t\t\t} \t\t\t\tmatches.push(document.images[i].src); \t\t\t\tfound = true; \t\t\t\tbreak; \t\t\t} \t\t\tparent = parent.parentNode; \t\t} \t\tif(found == false) { \t\t\tnames.push(document.images[i].src); \t\t\tmatches.push(document.images[i].src); \t\t}  }" +
					"\t} jsInterface.fillImageArray(String(names), String(matches), \"" + jsImgUrl + "\")";
	// evaluateJavascript exists from KitKat on; older versions run the same script through a
	// javascript: URL.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		mWebView.evaluateJavascript(script, null);
	} else {
		mWebView.loadUrl("javascript:" + script);
	}

    }
	
	public void downloadImage (String url) {
		ZalverelDownloadManager.getDownloadManager().downloadImage(url);
	}
}
