package com.elvarix.act.frag.entity;

/**
 * Reply envelope; subclasses add the content.
 */
public class BaseResponse {
	private boolean success;

	public boolean isSuccess() {
		return success;
	}
}
