package com.zalverel.tools;

/**
 * Handler for long-press on image in the WebView. Handles image saving and image opening.
 *
 */
public interface ImageClickListener {

	/**
	 * Web view launches image viewer - causes images in the web page to be read and populated into the image viewer
	 * @param selectedImgUrl url of the image that was selected
	 */
	 void launchImages(String selectedImgUrl);

	/**
	 * Offers to save the given image
	 * @param imageUrl url of the image to save
	 */
	 void saveImage(String imageUrl);
	
}
