package com.elvarix.act.help;

/**
 * Four intensity fields stored as strings, plus duration and time.
 */
class TSport {
	/*/ 重度运动 */
	public String heavy;
	/*/ 中度运动 */
	public String neutral;
	/*/ 其他运动 */
	public String other;
	/*/ 轻度运动 */
	public String light;
	/* 时长 */
	public TSport_Length length;
	/*/ 运动时间 */
	public TTime time;
}
