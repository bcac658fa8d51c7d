/*
 * One article of a list reply: its title and page url.
 */
package com.elvarix.act.frag.entity;

public class Article {
	private String title;
	private String url;

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}
}
