package com.elvarix.act.help;

/**
 * shijiandian holds one of the codes 1 to 8 listed below, as a string.
 */
class TXuetang {
	/*/ 一个 */
	public String value;
	public TTime time;
	/*/ 我感觉心慌了 */
	public String feel;
	/*/ 基础：1
	 *  早餐前：2
	 *  午餐前：3
	 *  午睡前：4
	 *  晚餐前：5
	 *  临睡前：6
	 *  餐后2小时：7
     *  特殊时点：8
	 * */
	public String shijiandian;
}
