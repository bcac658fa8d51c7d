package com.elvarix.act.help;

/**
 * gaoya, diya and xinlv are stored as strings, with time and feel alongside.
 */
class TXueya {
	/*/ 一百 */
	public String gaoya;
	/*/ 一百 */
	public String diya;
	/*/ 九点 */
	public TTime time;
	/*/ 感觉 */
	public String feel;
	/*/ 一个 */
	public String xinlv;
}
