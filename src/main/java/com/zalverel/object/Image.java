/*
 * Holds the set of sizes one image may come in, each an ImageStructure of url, width and height,
 * filled by Gson from the JSON keys named in @SerializedName. Accessors return each size as
 * stored. getLargestImageUrl and getLargestThumb pick the best available size by a fixed
 * preference order, and matchesUrl tests a URL against full, big-thumb and thumb.
 */
package com.zalverel.object;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class Image
{
	/**
	 * Gson maps the hyphenated JSON key "big-thumb" onto this field.
	 */
	@SerializedName("big-thumb")
	public ImageStructure big_thumb_url; //props: url, width, height
	@SerializedName("full")
	public ImageStructure full;
	@SerializedName("thumb")
	public ImageStructure thumb_url;
	@SerializedName("medium")
	public ImageStructure medium;
	@SerializedName("thumbnail")
	public ImageStructure thumbnail;
	@SerializedName("medium_large")
	public ImageStructure mediumLarge;
	@SerializedName("large")
	public ImageStructure large;

	public Image() {
	}

	/**
	 * Fills only big_thumb_url; every other size stays null.
	 */
	public Image(String url, int width, int height) {
		big_thumb_url = new ImageStructure();
		big_thumb_url.url = url;
		big_thumb_url.width = width;
		big_thumb_url.height = height;
	}

	public ImageStructure getBig_thumb() {
		return big_thumb_url;
	}

	public void setBig_thumb(ImageStructure big_thumb_url) {
		this.big_thumb_url = big_thumb_url;
	}

	public ImageStructure getFull() {
		return full;
	}

	public void setFull(ImageStructure full) {
		this.full = full;
	}

	public ImageStructure getThumb() {
		return thumb_url;
	}

	public void setThumb(ImageStructure thumb) {
		this.thumb_url = thumb;
	}

	public ImageStructure getBig_thumb_url()
	{
		return big_thumb_url;
	}

	public void setBig_thumb_url(ImageStructure big_thumb_url)
	{
		this.big_thumb_url = big_thumb_url;
	}

	public ImageStructure getThumb_url()
	{
		return thumb_url;
	}

	public void setThumb_url(ImageStructure thumb_url)
	{
		this.thumb_url = thumb_url;
	}

	public ImageStructure getMedium() {
		return medium;
	}

	public void setMedium(ImageStructure medium) {
		this.medium = medium;
	}

	public ImageStructure getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(ImageStructure thumbnail) {
		this.thumbnail = thumbnail;
	}

	public ImageStructure getMediumLarge() {
		return mediumLarge;
	}

	public void setMediumLarge(ImageStructure mediumLarge) {
		this.mediumLarge = mediumLarge;
	}

	public ImageStructure getLarge() {
		return large;
	}

	public void setLarge(ImageStructure large) {
		this.large = large;
	}

	@Override
	public String toString()
	{
		return "big_thumb_url=" + big_thumb_url + "; full=" + full + "; thumb_url=" + thumb_url;
	}

	/**
	 * Prefers full when its url is non-empty. Otherwise it falls back to getLargestThumb, whose
	 * url is "" when no thumb has one, so that case returns an empty string, not null.
	 */
	public @Nullable String getLargestImageUrl(){
		return full != null && full.url.length() > 0 ? full.url : getLargestThumb().url;
	}

	/**
	 * Get the largest smaller image from the given options
	 */
	public @NonNull ImageStructure getLargestThumb(){
		// Order is big_thumb, then thumb, then a new empty structure, so the result is never null.
		// A slot counts only if its url is non-null and non-empty.
		return big_thumb_url != null && big_thumb_url.url != null && big_thumb_url.url.length() > 0 ? big_thumb_url : thumb_url != null && thumb_url.url != null && thumb_url.url.length() > 0 ? thumb_url : new ImageStructure();
	}

	/**
	 * TextUtils.equals treats two nulls as equal, so a null url matches whenever any of the three
	 * slots is null or holds a null url.
	 */
	public boolean matchesUrl(String url){
		return TextUtils.equals(url, full != null ? full.url : null) || TextUtils.equals(url, big_thumb_url != null ? big_thumb_url.url : null) || TextUtils.equals(url, thumb_url != null ? thumb_url.url : null);
	}

	public static class ImageStructure
	{
		public ImageStructure()
		{
		}

		/**
		 * Defaults to "" so the length checks above work on structures Gson or the constructors
		 * leave without a url.
		 */
		public String url = "";
		public int width;
		public int height;
		public boolean featured;
	}
}
