/*
 * Top-level holder of an int rc, a text string and a TSemantic.
 */
package com.elvarix.act.help;

class TUnderstandResult {
	public int rc;
	public String text;
	public TSemantic semantic;
}
