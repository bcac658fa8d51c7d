package com.elvarix.act.frag.entity;

/**
 * Request for the article list of one category; content starts as an empty ClassId.
 */
public class RequestArticle extends BaseRequest {
	private ClassId content = new ClassId();

	public ClassId getContent() {
		return content;
	}

	public static class ClassId {
		private int class_id;

		public void setClass_id(int class_id) {
			this.class_id = class_id;
		}
	}
}
