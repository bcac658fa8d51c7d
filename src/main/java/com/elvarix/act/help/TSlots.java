/*
 * Public fields, one per record category, each a nested data type that is null unless assigned.
 */
package com.elvarix.act.help;

class TSlots{
	public TXuetang xuetang;

	public THeightWeight heightweight;

	public TXueya xueya;

	public TMedicine fuyao;

	public TInsulin insulin;

	public TFood yinshi;

	public TXuehong xuehongdanbai;

	public TMeal meal;

	public TSport sport;
}
