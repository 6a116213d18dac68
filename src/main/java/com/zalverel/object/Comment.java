package com.zalverel.object;

import java.util.Date;

/**
 * A comment being written on a post: the post, its author, the text and when it was sent.
 */
public class Comment {

	private Post post;
	private User author;
	private String content;
	private Date date_time;

	public Post getPost() {
		return post;
	}

	public void setPost(Post post) {
		this.post = post;
	}

	public User getAuthor() {
		return author;
	}

	public void setAuthor(User author) {
		this.author = author;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setDate_time(Date date_time) {
		this.date_time = date_time;
	}
}
