/*
 * Models a content category that can be built in three ways: from explicit values, from a JSON
 * object returned by the API, or from the current row of a categories database cursor. The JSON
 * path decodes HTML in the name and fills blanks for missing optional fields. The cursor path
 * reads columns by the index constants in CategoriesTable. Articles are attached afterwards
 * through setList_articles, and getArticleByPostID searches that list.
 */
package com.zalverel.object;

import android.database.Cursor;
import android.text.Html;
import android.util.Log;

import com.zalverel.sqlite.CategoriesTable;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Category implements Serializable
{
	private static final long serialVersionUID = -1001017399191169282L;
	
	/**
	 * Zero is both the default and the fallback when the JSON id cannot be parsed.
	 */
	public Integer id = 0;
	public String name;
	public String slug;
	public String image_url; // URL of the cat thumb
	/**
	 * Transient, so Java serialization skips it and a deserialized Category has it null until
	 * setList_articles is called again.
	 */
	public transient List<Post> list_articles; // initialized when loading the requested
													// page data
	public boolean loaded = false;
	public String list_type; // "home" or "menu"
	public boolean extended_view;
	
	public Category(){}

	public Category(String name, String slug, String image_url, String list_type){
		super();
		this.id = 0;
		this.name = name;
		this.slug = slug;
		this.image_url = image_url;
		this.list_type = list_type;
	}
	
	@Override
	public String toString()
	{
		return "Category [id=" + id + ", name=" + name + ", slug=" + slug + ", image_url=" + image_url + ", list_type=" + list_type + "]";
	}

	/**
	 * "id" is preferred over "cat_id". For example, {"cat_id": 7, "name": "News", "slug": "news"}
	 * gives id 7. A missing name or slug makes getString throw JSONException to the caller, while
	 * a missing image_url becomes "". list_type always starts as "".
	 */
	@SuppressWarnings("deprecation")
	public Category(JSONObject json_data) throws JSONException
	{
		super();
		try
		{
			if (json_data.has(CATEGORY_FIELDS.ID))
				this.id = json_data.getInt(CATEGORY_FIELDS.ID);
			else
				this.id = json_data.getInt(CATEGORY_FIELDS.CAT_ID);
		} catch (NumberFormatException e)
		{
			// Only NumberFormatException falls back to 0; a JSONException from getInt, such as
			// both keys missing, propagates.
			this.id = 0;
		}

		// Html.fromHtml turns markup and entities in the name into plain text, so "A &amp; B"
		// becomes "A & B".
		String htmlName = json_data.getString(CATEGORY_FIELDS.NAME);
		if(htmlName != null)
			this.name = Html.fromHtml(htmlName).toString();
		
		Log.i("PARSING_CATEGORY", "Parsing category. Name: " + name);

		this.slug = json_data.getString(CATEGORY_FIELDS.SLUG);
		if (json_data.has(CATEGORY_FIELDS.IMAGE_URL))
		{
			this.image_url = json_data.getString(CATEGORY_FIELDS.IMAGE_URL);
		}
		else
		{
			this.image_url = "";
		}
		this.list_type = "";
	}

	/**
	 * Reads whatever row the cursor is positioned on, so the caller must move it first. On an
	 * empty cursor every field keeps its default: id 0, strings null.
	 */
	public Category(Cursor dbCursor)
	{
		if (dbCursor.getCount() > 0)
		{
			this.id = dbCursor.getInt(CategoriesTable.NUM_COL_ID_CATEGORY);
			this.name = dbCursor.getString(CategoriesTable.NUM_COL_NAME);
			this.slug = dbCursor.getString(CategoriesTable.NUM_COL_SLUG);
			this.image_url = dbCursor.getString(CategoriesTable.NUM_COL_IMAGE_URL);
			this.list_type = dbCursor.getString(CategoriesTable.NUM_COL_LIST_TYPE);
			Log.i("PARSING_CAT_FROM_CURSOR", "Parsing category. Name: " + name);
		}
	}

	public static class CATEGORY_FIELDS
	{
		public static String ID = "id";
		public static String CAT_ID = "cat_id";
		public static String NAME = "name";
		public static String SLUG = "slug";
		public static String IMAGE_URL = "image_url";
		public static String LIST_TYPE_MENU = "menu";
		public static String LIST_TYPE_HOME = "home";
	}

	/**
	 * Linear scan by post id that returns the first match or null. list_articles must be set
	 * first, because the loop dereferences it.
	 */
	public Post getArticleByPostID(int postId)
	{
		for (Post p : this.list_articles)
		{
			if (p.id == postId)
				return p;
		}
		return null;
	}


	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public List<Post> getList_articles()
	{
		return list_articles;
	}
	public void setList_articles(List<Post> list_articles)
	{
		this.list_articles = list_articles;
	}

	public String getSlug()
	{
		return slug;
	}

	public void setSlug(String slug)
	{
		this.slug = slug;
	}

	public String getImage_url()
	{
		return image_url;
	}

	public void setImage_url(String image_url)
	{
		this.image_url = image_url;
	}

	public String getList_type()
	{
		return list_type;
	}

	public void setList_type(String list_type)
	{
		this.list_type = list_type;
	}

}
