/*
 * BaseResponse subclass whose content is a MyReport list. The list starts empty, so getContent is
 * non-null unless setContent(null) is called.
 */
package com.elvarix.act.frag.entity;

import java.util.ArrayList;
import java.util.List;

public class ResponseReport extends BaseResponse{
	private List<MyReport> content = new ArrayList<MyReport>();

	public List<MyReport> getContent() {
		return content;
	}

	public void setContent(List<MyReport> content) {
		this.content = content;
	}




}
