package com.zalverel.object;

import java.util.ArrayList;
import java.util.List;

/**
 * The site menu: its categories, pages and links, as read from the menu request or the database.
 */
public class CategoryPage {

	public List<Category> list_categories = new ArrayList<Category>();
	public List<Page> list_pages = new ArrayList<Page>();
	public List<URL> list_urls = new ArrayList<URL>();

	public List<Category> getList_categories() {
		return list_categories;
	}

	public void setList_categories(List<Category> list_categories) {
		this.list_categories = list_categories;
	}

	public List<Page> getList_pages() {
		return list_pages;
	}

	public void setList_pages(List<Page> list_pages) {
		this.list_pages = list_pages;
	}

	public List<URL> getList_urls() {
		return list_urls;
	}

	public void setList_urls(List<URL> list_urls) {
		this.list_urls = list_urls;
	}
}
