package com.elvarix.act.frag.entity;

/**
 * One doctor report: its title for the list, and the url of the page that shows it.
 */
public class MyReport {
	private String title;
	private String url;

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}
}
