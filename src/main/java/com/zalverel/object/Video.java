/*
 * Video refers to a YouTube video by its code, and full_url joins the url prefix with that code.
 * toString writes the "key=value; ..." form that decodeForSQLite reads back from a list's
 * bracketed text.
 */
package com.zalverel.object;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Video {
	
	public String video_code;
	public String url = "http://www.youtube.com/watch?feature=player_embedded&v=";
	public String full_url;
	
	public Video(){
		
	}
	
	/**
	 * full_url is computed once here, so a later setVideo_code does not change it.
	 */
	public Video (String video_code){
		this.video_code = video_code;
		Log.i("PARSING_VIDEO", "Parsing video. Code: " + this.video_code);
		this.full_url = this.url + this.video_code;
	}
	
	/**
	 * The input must be at least two characters, because its first and last characters (the
	 * brackets) are dropped; "[]" gives an empty list. Entries are split on ", " and properties on
	 * "; ", so stored values must not contain those sequences.
	 */
	public static List<Video> decodeForSQLite(String stored_videos){
		
		//List of videos is stored as: "[video_code=code1; url=url1; full_url=full_url1, video_code=code2; url=url2; full_url=full_url2]"
		
		String videosStr = stored_videos.substring(1, stored_videos.length() - 1);

		String[] arrVideos = videosStr.isEmpty() ? new String[0] : videosStr.split(", ");

		List<Video> list_videos = new ArrayList<Video>();
		
		for (int i = 0; i < arrVideos.length; i++) {
			
			Video vid = new Video();
			
		    String videoStr = arrVideos[i];

		    String[] arrProp = videoStr.split("; ");

		    for (int j = 0; j < arrProp.length; j++) {

		    	String propStr = arrProp[j];
		    	// The limit of 2 keeps later "=" signs in the value. For example,
		    	// "full_url=...&v=abc" yields key "full_url" and the whole URL as its value.
		    	String[] arrKeyVal = propStr.split("=", 2);
		    	
		    	// Keys other than video_code, url and full_url are ignored, and fields that are
		    	// not set keep their defaults.
		    	String key=arrKeyVal[0];
		    	
		    	if (key.equals("video_code")){
		    		vid.setVideo_code(arrKeyVal[1]);
		    	}else if (key.equals("url")){
		    		vid.setUrl(arrKeyVal[1]);
		    	}
		    		
				if (key.equals("full_url")) vid.setFull_url(arrKeyVal[1]);
		    }
		    
		    list_videos.add(vid);
		}
		
		return list_videos;
	}
	

	public String getVideo_code() {
		return video_code;
	}
	public void setVideo_code(String video_code) {
		this.video_code = video_code;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}

	public String getFull_url() {
		return full_url;
	}

	public void setFull_url(String full_url) {
		this.full_url = full_url;
	}

	@Override
	public String toString() {
		return "video_code=" + video_code + "; url=" + url + "; full_url=" + full_url;
	}
	
	

}
