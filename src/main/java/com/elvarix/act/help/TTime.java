package com.elvarix.act.help;

/**
 * Relative day, clock time, half of day, month and year, all stored as strings.
 */
class TTime {
	/*/ 前天 */
	public String dayb4yesterday;
	public String yesterday;
	public String today;
	public String day;
	/*/ 一点 */
	public String hour;
	/*/ 一分 */
	public String minute;
	/*/ 上午 */
	public String am;
	/*/ 下午 */
	public String pm;
	/*/ 半个小时 */
	public String halfhour;
	/*/ 一月 */
	public String month;
	/*/ 年 */
	public String year;
}
