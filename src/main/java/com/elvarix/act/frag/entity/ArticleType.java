package com.elvarix.act.frag.entity;

/**
 * One article category: its id is the class_id of the article list request.
 */
public class ArticleType {
	private int id;
	private String title;

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}
}
