package com.elvarix.act.help;

/**
 * The name examples below follow TMeal's order, fs0 to fs4.
 */
class TMealSet {
	/*/ 不超标
	 * 粗粮
	 * 匀速
	 * 热
	 * 汤饭同食
	 * */
	public String name;
	/*/ 一两 参考TFood */
	public String meter;
	/*/ 成份细化的值 参考TFood */
	public String value;
}
