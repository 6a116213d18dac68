package com.zalverel.object;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of a posts request: the posts under the "posts" key.
 */
public class PostsResponseObject {

	@SerializedName("posts")
	public List<Post> postList;
}
