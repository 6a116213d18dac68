/*
 * Holds a logging flag and two string keys as mutable public static fields.
 */
package com.zalverel.config;

public class Config
{
	public static boolean LOG_API_RESPONSES = true;

	public static String ARTICLES = "Articles";
	public static String ALL_POSTS = "allposts";
}
