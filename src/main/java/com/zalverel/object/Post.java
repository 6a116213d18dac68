/*
 * Post models a single post that can be built in two ways. One way is from a JSON object, read key
 * by key and with Gson for the image, video and category arrays. The other is from a PostsTable
 * cursor row, with its categories fetched through PostsCategoriesTable. Both paths turn the stored
 * date text into a Date with getDateFromRawValue, and getDateString later renders that Date as a
 * relative "ago" label from the BaseApplication string resources. is_favorite is transient, so
 * serialization skips it, and both constructors reset it to false.
 */
package com.zalverel.object;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.zalverel.application.BaseApplication;
import com.zalverel.sqlite.PostsCategoriesTable;
import com.zalverel.sqlite.PostsTable;
import com.zalverel.tools.SettingsUtils;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import zalverel.android.arfahrerlager.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Post implements Serializable{

	public static class POST_FIELDS{
		public static String POST_ID="post_id";
		public static String TITLE="title";
		public static String CONTENT="content";
		public static String AUTHOR="author";
		public static String PERMALINK="permalink";
		public static String DATE="date";
		public static String IMAGES="images";
		public static String VIDEOS = "videos";
		public static String CATEGORIES = "categories";
		public static String COMMENTS_COUNT = "comments-count";
		public static String POST_TYPE = "post_type";
		public static String CUSTOM1 = "custom1";
		public static String EXCERPT = "excerpt";
		public static String STICKY = "sticky";
	}
	@SerializedName("post_id")
	public int id=0;
	
	@SerializedName("title")
	public String title;
	
	@SerializedName("content")
	public String content;
	
	@SerializedName("author")
	public User author;
	
	@SerializedName("date")
	public Date date;
	
	/**
	 * transient keeps this flag out of Java serialization and out of Gson output, so it is state
	 * local to this object only.
	 */
	public transient boolean is_favorite=false;
	
	@SerializedName("permalink")
	public String url;
	
	@SerializedName("comments-count")
	public int comments_count =0;
	
	@SerializedName("categories")
	public List<PostCategory> list_categories;

	@SerializedName("images")
	public List<Image> list_images;
	
	@SerializedName("videos")
	public List<Video> list_videos;

	@SerializedName("post_type")
	public String type;

	@SerializedName("featured_image")
	public Image featuredImage;

	@SerializedName("custom1")
	public String custom1;

	@SerializedName("excerpt")
	public String excerpt;

	@SerializedName("sticky")
	public boolean sticky;

	
	/**
	 * Leaves every field at its default (id 0, comments_count 0, lists and strings null).
	 */
	public Post() {
		super();
		System.out.println("");
	}	

	/**
	 * The required keys (title, content, author, permalink, date, images, videos, categories) are
	 * read with getString or getJSONObject. A missing key throws JSONException, which skips the
	 * remaining assignments: fields set before it keep their values, later ones keep defaults, and
	 * the half-filled Post is still returned.
	 */
	public Post(JSONObject json_data){
		
		// The hierarchy adapters apply to Date, Image.ImageStructure and Video and their
		// subclasses; this Gson instance is only used for the three list fields below.
		GsonBuilder gsonBuilder = new GsonBuilder();
		Gson gson = gsonBuilder
				.registerTypeHierarchyAdapter(Date.class, new DateDeserializer())
				.registerTypeHierarchyAdapter(Image.ImageStructure.class, new ImageDeserializer())
				.registerTypeHierarchyAdapter(Video.class, new VideoDeserializer())
				.create();

		try {
				title = json_data.getString(POST_FIELDS.TITLE);
				
				content = json_data.getString(POST_FIELDS.CONTENT);
				author = new User(json_data.getJSONObject(POST_FIELDS.AUTHOR));
				url = json_data.getString(POST_FIELDS.PERMALINK);
				is_favorite = false;
				try{
					// getInt also accepts a numeric string; a missing or non-numeric value
					// raises JSONException and counts as 0.
					comments_count = json_data.getInt(POST_FIELDS.COMMENTS_COUNT);	
				}catch (JSONException e) {
					e.printStackTrace();
					comments_count =0;
				}
				

				// optInt yields 0 when the key is absent or its value is not a number.
				try{
					id = json_data.optInt(POST_FIELDS.POST_ID);
				}catch (NumberFormatException e) {
					e.printStackTrace();
					id = 0;
					
				}
				// optString returns "" when post_type is absent.
				type = json_data.optString(POST_FIELDS.POST_TYPE);

				// The date text must match the pattern in getDateFromRawValue, otherwise date ends
				// up null.
				date = Post.getDateFromRawValue(json_data.getString(POST_FIELDS.DATE));
				
				
				// getString returns the array as its JSON text, which Gson then parses into typed
				// objects.
				String json_images = json_data.getString(POST_FIELDS.IMAGES);
		        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
		        // Image objects rather than maps.
		        Type listType = new TypeToken<ArrayList<Image>>(){}.getType();
		        list_images = gson.fromJson(json_images, listType);

				
				String json_videos = json_data.getString(POST_FIELDS.VIDEOS);
		        Type videosType = new TypeToken<ArrayList<Video>>(){}.getType();
		        list_videos = gson.fromJson(json_videos, videosType);
		        
		        Type catPostsType = new TypeToken<ArrayList<PostCategory>>(){}.getType();
		        String json_cats = json_data.getString(POST_FIELDS.CATEGORIES);
		        list_categories = gson.fromJson(json_cats, catPostsType);

				custom1 = json_data.optString(POST_FIELDS.CUSTOM1,"");
				excerpt = json_data.optString(POST_FIELDS.EXCERPT,"");

				// optBoolean gives false when sticky is absent.
				sticky = json_data.optBoolean(POST_FIELDS.STICKY);

		} catch (JSONException e) {
			Crashlytics.logException(e);
			e.printStackTrace();			
			Log.e("PARSING_POST", "Error parsing data for post " + e.toString());
		}
	}
	
	/*Used for loading all posts from the table.
	 * 
	 */
	
	public Post(Cursor c, Context ctx){
		// Column positions come from PostsTable constants; the cursor must already be positioned
		// on a row.
		this.id = c.getInt(PostsTable.NUM_COL_ID_POST);
		this.title = c.getString(PostsTable.NUM_COL_TITLE);
		this.content = c.getString(PostsTable.NUM_COL_CONTENT);
		this.url = c.getString(PostsTable.NUM_COL_PERMALINK);
		this.is_favorite = false;
		this.comments_count = c.getInt(PostsTable.NUM_COL_COMMENTS_COUNT);
		this.custom1 = c.getString(PostsTable.NUM_COL_CUSTOM1);
		this.excerpt = c.getString(PostsTable.NUM_COL_EXCERPT);
		// sticky is stored as integer 1 for true.
		this.sticky = (c.getInt(PostsTable.NUM_COL_STICKY)==1);
		
		this.date = Post.getDateFromRawValue(c.getString(PostsTable.NUM_COL_DATE));

		// The author column holds the string form that User.decodeForSQLite reads back.
		this.author = User.decodeForSQLite(c.getString(PostsTable.NUM_COL_AUTHOR));

		//Only the first image is stored in the table.
		String url_img = c.getString(PostsTable.NUM_COL_IMAGES);
		// Width and height belong to the single stored image URL read just above.
		int img_width = c.getInt(PostsTable.NUM_COL_IMAGES_WIDTH);
		int img_height = c.getInt(PostsTable.NUM_COL_IMAGES_HEIGHT);

		// An empty URL means no image was stored, and list_images then stays null.
		if (!"".equals(url_img)){
			this.list_images = new ArrayList<Image>();
			this.getList_images().add(new Image (url_img,img_width,img_height));
		}

		// The table is opened and closed around the query, so every cursor-built Post runs its own
		// category lookup by id; the empty list assigned first is replaced by the query result.
		this.list_categories = new ArrayList<PostCategory>();
		PostsCategoriesTable tbl_posts_cats = new PostsCategoriesTable(ctx);
		tbl_posts_cats.open();
		this.list_categories = tbl_posts_cats.getForPostId(this.id);
		tbl_posts_cats.close();

	}
	
	/**
	 * Parses with pattern "yyyy-MM-dd kk:mm:ss" in the default locale and time zone, where kk is
	 * the 1–24 hour. Unparseable text is logged and gives null; a null argument is not caught.
	 */
	public static Date getDateFromRawValue(String date_string) throws NullPointerException{
		
		SettingsUtils.getTimeZone();
		String format1 = "yyyy-MM-dd kk:mm:ss";
		
		SimpleDateFormat df = new SimpleDateFormat(format1);
		
		Date date = null;
		try {
			date = df.parse(date_string);
		} catch (ParseException e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
		return date;
	}
	
	
	/**
	 * Builds a relative label such as "3 hours ago" from the localized strings, or "" for a null
	 * date. diffYear and diffMonth compare calendar fields, while minutes, hours, days and weeks
	 * come from the elapsed milliseconds. Branches are tried from the largest unit down. Example:
	 * 10 days elapsed within one month gives diffMonth 0, day 10, week 1, which reaches the
	 * one_week_ago branch.
	 */
	public static String getDateString (Date date){
		String res = "";
		if (date!=null){
			Date today = new Date();
			
			Calendar startCalendar = new GregorianCalendar();
		    startCalendar.setTime(date);
		    Calendar endCalendar = new GregorianCalendar();
		    endCalendar.setTime(today);
		    
		    long diffYear = endCalendar.get(Calendar.YEAR) - startCalendar.get(Calendar.YEAR);
		    long diffMonth = diffYear * 12 + endCalendar.get(Calendar.MONTH) - startCalendar.get(Calendar.MONTH);
		    // Integer division truncates, so 119 elapsed minutes gives hourCount 1 and minCount
		    // 119.
		    long diffInMillis = today.getTime() - date.getTime();
		    long minCount = (diffInMillis) / (1000 * 60 );
		    long hourCount = (diffInMillis) / (1000 * 60 * 60);
		    long day = (diffInMillis) / (1000 * 60 * 60 * 24);
		    long week = day / 7;
		    
		    // A negative count means the date is after the current time.
		    if (minCount <0){
		    	//Post date is later than now: show the plain date.
		    	SimpleDateFormat df = new SimpleDateFormat("dd/MM/yy", Locale.ENGLISH);
		        res = df.format(date);
		    }else if (diffYear > 1){
	    		// Each plural string carries an "_X_" placeholder that is replaced by the count.
	    		res = BaseApplication.getInstance().getString(R.string.years_ago).replace("_X_", "" + diffYear);
	    	}else if (diffYear == 1 && diffMonth >= 12){
	    		res = BaseApplication.getInstance().getString(R.string.one_year_ago);
	    	}else if (diffMonth > 1){
	    		res = BaseApplication.getInstance().getString(R.string.months_ago).replace("_X_", "" + diffMonth);
	    	}else if (diffMonth == 1 && week != 1 && day > 30){
	    		res = BaseApplication.getInstance().getString(R.string.one_month_ago);
	    	}else if (week > 1){
	    		res = BaseApplication.getInstance().getString(R.string.weeks_ago).replace("_X_", "" + week);
	    	}else if (week == 1 && day >= 7){
	    		res = BaseApplication.getInstance().getString(R.string.one_week_ago);
	    	}else if (day > 1){
		        res = BaseApplication.getInstance().getString(R.string.days_ago).replace("_X_", "" + day);
		        
		    }
		    else if (day == 1 && hourCount >= 24){
		        res = BaseApplication.getInstance().getString(R.string.one_day_ago);
		    }
		    else if (hourCount > 1){
		    	res = BaseApplication.getInstance().getString(R.string.hours_ago).replace("_X_", "" + hourCount);
		    }
		    else if (hourCount == 1 && minCount >= 60){
		    	res = BaseApplication.getInstance().getString(R.string.one_hour_ago);
		    }
		    else if (minCount > 1){
		    	res = BaseApplication.getInstance().getString(R.string.minutes_ago).replace("_X_", "" + minCount);
		    }
		    else {
		    	res = BaseApplication.getInstance().getString(R.string.one_minute_ago);
		    }
		}

		return res;
	}
	
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public User getAuthor() {
		return author;
	}
	public void setAuthor(User author) {
		this.author = author;
	}
	public Date getDate() {
		return date;
	}
	public void setDate(Date date) {
		this.date = date;
	}
	
	/**
	 * Recomputed on every call, so the label moves with the current time.
	 */
	public String getStr_date(){
		return Post.getDateString(this.date);
		
	}

	public boolean isIs_favorite() {
		return is_favorite;
	}

	public void setIs_favorite(boolean is_favorite) {
		this.is_favorite = is_favorite;
	}

	public String getURL() {
		return url;
	}

	public void setURL(String url) {
		this.url = url;
	}

	
	public int getComments_count() {
		return comments_count;
	}

	public void setComments_count(int comments_count) {
		this.comments_count = comments_count;
	}

	

	public List<PostCategory> getList_categories() {
		return list_categories;
	}
	public void setList_categories(List<PostCategory> list_categories) {
		this.list_categories = list_categories;
	}

	public String getCustom1() {
		return custom1;
	}
	public void setCustom1(String custom) {
		this.custom1 = custom;
	}

	public String getExcerpt() {
		return excerpt;
	}
	public void setExcerpt(String excerpt) {
		this.excerpt = excerpt;
	}

	/**
	 * The primitive field is autoboxed to Boolean.
	 */
	public Boolean getSticky() {
		return sticky;
	}



	public List<Image> getList_images() {
		return list_images;
	}

	public void setList_images(List<Image> list_images) {
		this.list_images = list_images;
	}


	@Override
	public String toString() {
		return "Post [id=" + id + ", title=" + title + ", content="
				+ content + ", author=" + author + ", date="
				+ date + ", list_comments=" + list_categories +", is_favorite=" + is_favorite + ", url=" + url + ", comments_count=" + comments_count + "]";
	}

}
