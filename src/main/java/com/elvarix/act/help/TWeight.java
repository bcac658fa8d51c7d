/*
 * Two public string fields, kg and halfkg, both null by default.
 */
package com.elvarix.act.help;

class TWeight {
	/*/ 一千克 */
	public String kg;
	/*/ 半个千克 */
	public String halfkg;
}
