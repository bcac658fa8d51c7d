package com.elvarix.act.frag.entity;

/**
 * Request envelope {pid, token, type}; subclasses add a content.
 */
public class BaseRequest {
	private String pid;
	private String token;
	private int type;

	public void setPid(String pid) {
		this.pid = pid;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setType(int type) {
		this.type = type;
	}
}
