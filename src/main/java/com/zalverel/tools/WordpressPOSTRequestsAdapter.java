package com.zalverel.tools;

import com.zalverel.object.PostsResponseObject;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Retrofit service for the plugin-file layout: the posts list is a form POST to posts.php.
 */
public interface WordpressPOSTRequestsAdapter {

    @FormUrlEncoded
    @POST("posts.php")
    Call<PostsResponseObject> postsList(@FieldMap Map<String, String> params);
}
