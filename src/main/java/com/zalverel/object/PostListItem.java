/*
 * PostListItem is a compact list-row form of a post that keeps one image's URL and size. It can be
 * built from a cursor with fixed column positions or copied from a full Post, where it chooses the
 * image size by availability and the list_format preference.
 */
package com.zalverel.object;

import android.content.Context;
import android.database.Cursor;

import com.zalverel.application.BaseApplication;

import java.util.Date;
import java.util.List;

public class PostListItem {
    public int id = 0;
    public String title = null;
    public int comments_count;
    public Date date = null;
    public String image_url = null;
    public int image_width;
    public int image_height;
    public String custom1 = null;
    public String excerpt = null;
    public boolean sticky = false;


    /**
     * Columns are read by position, so the query must return id, title, comments count, custom1,
     * excerpt, date text, image URL, width, height and sticky in exactly this order; sticky counts
     * as true only for 1.
     */
    public PostListItem(Cursor cursor) {
        this.id = cursor.getInt(0);
        this.title = cursor.getString(1);
        this.comments_count = cursor.getInt(2);
        this.custom1 = cursor.getString(3);
        this.excerpt = cursor.getString(4);
        this.date = Post.getDateFromRawValue(cursor.getString(5));
        this.image_url = cursor.getString(6);
        this.image_width = cursor.getInt(7);
        this.image_height = cursor.getInt(8);
        this.sticky = (cursor.getInt(9)==1);
    }

    public PostListItem(Post post) {
        this.id = post.getId();
        this.title = post.getTitle();
        this.comments_count = post.getComments_count();

        this.custom1 = post.getCustom1();
        this.excerpt = post.getExcerpt();
        this.date = post.getDate();
        
        if (post.getList_images() != null) {

            List<Image> images = post.getList_images();

            if (!images.isEmpty()) {

                Image image = images.get(0);

                Image.ImageStructure imageStructure = null;

                // The largest thumbnail wins when its URL is non-empty. Otherwise the
                // "list_format" preference (default "extended") picks the medium-large size when
                // it exists, falling back to medium.
                if (!image.getLargestThumb().url.isEmpty()) {
                	
                	imageStructure = image.getLargestThumb();
                }else {
	                
	                boolean showExtended= BaseApplication.getInstance().getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE).getString("list_format","extended").equals("extended");
	                
	                if (showExtended && image.getMediumLarge() != null) {
	               
		            	imageStructure = image.getMediumLarge();
		            	
	                } else if (image.getMedium() != null) {
	           
	            		imageStructure = image.getMedium();
	            		
	            	}
                }
                
                // When no size was chosen, the image fields stay null and 0.
                if (imageStructure != null) {
                
                	this.image_url = imageStructure.url;
                	this.image_width = imageStructure.width;
                	this.image_height = imageStructure.height;
                	
                }
            }
        }
        this.sticky=post.sticky;
    }
}
