/*
 * Models a menu page, possibly with nested child pages, built from explicit values, from an API
 * JSON object, or from a database cursor row. The JSON constructor parses children recursively and
 * also keeps their raw JSON text in children_json. The cursor constructor rebuilds list_children
 * from that stored text with the same JSON constructor, so both paths share one filter. That
 * filter marks each kept child as "child" and drops children with an empty or "null" title.
 */
package com.zalverel.object;

import android.database.Cursor;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalverel.sqlite.PagesTable;
import com.zalverel.tools.ZalverelAPI;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Page
{
	// Custom menu items
	public final static int PAGE_ID_FAV = 2130706432;
	/**
	 * Custom menu ids run consecutively upward from PAGE_ID_FAV, one per item.
	 */
	public final static int PAGE_ID_EMAIL = 2130706433;
	public final static int PAGE_ID_SETTINGS = 2130706434;
	public final static int PAGE_ID_LOGOUT = 2130706435;
	public final static int PAGE_ID_FACEBOOK = 2130706436;
	public final static int PAGE_ID_TWITTER = 2130706437;

	public int id = 0;
	public String link = "";
	public String ml_link = "";
	public String title = "";
	public String ml_image_url = "";
	public boolean gotCache = false;
	public String list_type = ""; // home, menu, child
	public List<Page> list_children;
	/**
	 * Raw JSON array of the children, or "" when there are none; the cursor constructor reparses
	 * it.
	 */
	public String children_json;

	public Page()
	{
	}

	public Page(int id, String title, String list_type)
	{
		this.id = id;
		this.title = title;
		this.list_type = list_type;
	}

	/**
	 * A JSON null read through getString compares equal to "null" here, so such id or title values
	 * keep the defaults 0 and "". Missing id, title, link or ml_link keys throw JSONException to
	 * the caller.
	 */
	public Page(JSONObject json_data) throws JSONException
	{
		this.list_children = new ArrayList<Page>();
		if (!json_data.getString(PAGE_FIELDS.PAGE_ID).equals("null"))
			this.id = json_data.getInt(PAGE_FIELDS.PAGE_ID);
		if (!json_data.getString(PAGE_FIELDS.TITLE).equals("null"))
			this.title = json_data.getString(PAGE_FIELDS.TITLE);
		Log.i("PARSING PAGE", "Parsing page. Title: " + title);
		this.link = json_data.getString(PAGE_FIELDS.LINK);
		if (json_data.has(PAGE_FIELDS.ML_IMAGE_URL)
				&& !json_data.getString(PAGE_FIELDS.ML_IMAGE_URL).equals("null"))
		{
			this.ml_image_url = json_data.getString(PAGE_FIELDS.ML_IMAGE_URL);

		}
		else
		{
			this.ml_image_url = "";
		}
		this.list_type = "";
		this.ml_link = json_data.getString(PAGE_FIELDS.ML_LINK);
		// Removes every backslash character from ml_link.
		this.ml_link = this.ml_link.replace("\\", "");
		// check for deeper children
		if (json_data.has(PAGE_FIELDS.CHILDREN))
		{
			JSONArray jArray_pages = json_data.getJSONArray(ZalverelAPI.JSON_FIELDS.CHILDREN);
			// Stored before filtering, so children_json keeps every child, including those dropped
			// below.
			this.children_json = jArray_pages.toString();
			for (int j = 0; j < jArray_pages.length(); j++)
			{
				Page p = null;
				try
				{
					// Recursive, so grandchildren are parsed into the child's own list_children.
					p = new Page(jArray_pages.getJSONObject(j));
				} catch (JSONException e)
				{
					Crashlytics.logException(e);
					Log.e("PARSING PAGE", "Error parsing data for page " + e.toString());
				}

				// A child that failed to parse, or whose title is empty or "null", is skipped
				// without stopping the loop.
				if (p != null && p.getTitle() != null && !p.getTitle().equals("")
						&& !p.getTitle().equals("null"))
				{
					p.setList_type(PAGE_FIELDS.LIST_TYPE_CHILD);
					this.list_children.add(p);
				}
			}
		}
		else
		{
			// "" marks no children; the cursor constructor checks for it.
			this.children_json = "";
		}
	}

	/**
	 * Reads the current row without checking count, so the cursor must already be on a valid row.
	 */
	public Page(Cursor dbCursor)
	{
		this.list_children = new ArrayList<Page>();
		this.id = dbCursor.getInt(PagesTable.NUM_COL_ID_PAGE);
		this.title = dbCursor.getString(PagesTable.NUM_COL_TITLE);
		this.link = dbCursor.getString(PagesTable.NUM_COL_LINK);
		this.ml_link = dbCursor.getString(PagesTable.NUM_COL_ML_LINK);
		this.ml_image_url = dbCursor.getString(PagesTable.NUM_COL_ML_IMAGE_URL);
		this.list_type = dbCursor.getString(PagesTable.NUM_COL_LIST_TYPE);
		this.children_json = dbCursor.getString(PagesTable.NUM_COL_CHILDREN);

		// Get children pages
		if (this.children_json != null && !this.children_json.equals(""))
		{
			try
			{
				// Only malformed array text reaches the outer catch, leaving list_children empty.
				// A bad element is caught per item and skipped.
				JSONArray jArray_pages = new JSONArray(this.children_json);

				for (int j = 0; j < jArray_pages.length(); j++)
				{
					Page p = null;
					try
					{
						p = new Page(jArray_pages.getJSONObject(j));
					} catch (JSONException e)
					{
						Crashlytics.logException(e);
						e.printStackTrace();
						Log.e("PARSING_PAGE", "Error parsing data for page " + e.toString());
						p = null;
					}

					if (p != null && p.getTitle() != null && !p.getTitle().equals("")
							&& !p.getTitle().equals("null"))
					{
						p.setList_type(PAGE_FIELDS.LIST_TYPE_CHILD);
						this.list_children.add(p);
					}
				}
			} catch (JSONException e)
			{
				Crashlytics.logException(e);
				e.printStackTrace();
			}
		}
		Log.i("PARSING_PAGE_FRM_CURSOR", "Parsing page. Title: " + title);
	}

	/**
	 * JSON keys and list_type values used by the constructors.
	 */
	public static class PAGE_FIELDS
	{
		public static String PAGE_ID = "id";
		public static String LINK = "link";
		public static String ML_LINK = "ml_link";
		public static String TITLE = "title";
		public static String ML_IMAGE_URL = "ml_image_url";
		public static String LIST_TYPE_MENU = "menu";
		public static String LIST_TYPE_HOME = "home";
		public static String LIST_TYPE_CHILD = "child";
		public static String CHILDREN = "children";
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public String getLink()
	{
		return link;
	}

	public void setLink(String link)
	{
		this.link = link;
	}

	public String getMl_link()
	{
		return ml_link;
	}

	public void setMl_link(String ml_link)
	{
		this.ml_link = ml_link;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getMl_image_url()
	{
		return ml_image_url;
	}

	public void setMl_image_url(String ml_image_url)
	{
		this.ml_image_url = ml_image_url;
	}

	public String getList_type()
	{
		return list_type;
	}

	public void setList_type(String list_type)
	{
		this.list_type = list_type;
	}

	public String getChildren_json()
	{
		return this.children_json;
	}

	public void setChildren_json(String children)
	{
		this.children_json = children;
	}

	@Override
	public String toString()
	{
		return "Page [id=" + id + ", link=" + link + ", ml_link=" + ml_link + ", title=" + title
				+ ", ml_image_url=" + ml_image_url + ", list_type=" + list_type + "]";
	}

}
