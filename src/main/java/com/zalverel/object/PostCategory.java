/*
 * A category attached to a post. Gson fills slug and cat_id, while the cursor constructor reads
 * only the slug, so category_id stays 0 there.
 */
package com.zalverel.object;

import android.database.Cursor;

import com.google.gson.annotations.SerializedName;
import com.zalverel.sqlite.PostsCategoriesTable;

public class PostCategory {
	
	@SerializedName("slug")
	public String slug;
	
	@SerializedName("cat_id")
	public int category_id = 0;
	
	public PostCategory(String slug) {
		this.slug = slug;
	}

	public PostCategory(Cursor cursor) {

		this.slug = cursor.getString(PostsCategoriesTable.NUM_CATEGORY_SLUG);

	}

	@Override
	public String toString() {
		return "PostCategory{" +
				"slug='" + slug + '\'' +
				", category_id=" + category_id +
				'}';
	}

	public String getSlug() {
		return slug;
	}

}
