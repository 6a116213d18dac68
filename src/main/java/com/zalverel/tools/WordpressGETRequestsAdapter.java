package com.zalverel.tools;

import com.zalverel.object.PostsResponseObject;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

/**
 * Retrofit service for the "/ml-api/v1" layout: the posts list is a GET with the parameters in
 * the query string.
 */
public interface WordpressGETRequestsAdapter {

    @GET("posts")
    Call<PostsResponseObject> postsList(@QueryMap Map<String, String> params);
}
