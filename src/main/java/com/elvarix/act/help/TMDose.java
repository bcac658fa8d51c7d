package com.elvarix.act.help;

/**
 * Shared by TMedicine and TInsulin; amount is a string such as "2".
 */
class TMDose {
	/*/ 二甲双胍 */
	public String name;
	/*/ 两粒 单位...等 */
	public String meter;
	/*/ 2 */
	public String amount;
}
