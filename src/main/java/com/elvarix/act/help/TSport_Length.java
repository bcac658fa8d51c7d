/*
 * Three public string fields for a sport duration, all null by default.
 */
package com.elvarix.act.help;

class TSport_Length {
	public String halfhour;
	/*/ 一分钟 */
	public String minute;
	/*/ 一小时 */
	public String hour;
}
