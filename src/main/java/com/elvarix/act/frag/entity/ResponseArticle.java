/*
 * Article list reply. content holds groups, each carrying an article_list; neither list has a
 * default, so either may be null.
 */
package com.elvarix.act.frag.entity;

import java.util.List;

public class ResponseArticle extends BaseResponse {
	private List<ArticleContent> content;

	public List<ArticleContent> getContent() {
		return content;
	}

	public static class ArticleContent {
		private List<Article> article_list;

		public List<Article> getArticle_list() {
			return article_list;
		}
	}
}
