package com.elvarix.act.help;

/**
 * Groups one height and one weight reading with the measurement time.
 */
class THeightWeight {
	/*/ 身高 */
	public THeight height;
	/*/ 体重 */
	public TWeight weight;
	/*/ 测量时间 */
	public TTime time;
}
