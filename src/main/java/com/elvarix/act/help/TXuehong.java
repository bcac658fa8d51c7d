package com.elvarix.act.help;

/**
 * Value, time and feel; like TXuetang but without shijiandian.
 */
class TXuehong {
	/*/ 一克 */
	public String value;
	/*/ 日期 */
	public TTime time;
	/*/ 感觉 */
	public String feel;
}
