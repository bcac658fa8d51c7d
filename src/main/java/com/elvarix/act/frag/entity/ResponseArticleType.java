/*
 * BaseResponse subclass whose content is a list of ArticleType. The list stays null until
 * setContent is called.
 */
package com.elvarix.act.frag.entity;

import java.util.List;

public class ResponseArticleType extends BaseResponse {
	private List<ArticleType> content;
	public List<ArticleType> getContent() {
		return content;
	}
	public void setContent(List<ArticleType> content) {
		this.content = content;
	}
	
}
