package com.elvarix.model;

/**
 * One news entry of a list: its tags, publish time (ms), title and page url.
 */
public class NewsEntity {
	private String tags;
	private long time;
	private String title;
	private String url;

	public void setTags(String tags) {
		this.tags = tags;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
