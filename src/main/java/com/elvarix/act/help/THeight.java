package com.elvarix.act.help;

/**
 * Height split into metre, decimetre and centimetre parts, all stored as strings.
 */
class THeight {
	/*/ 一米 */
	public String m;
	/*/ 一分米 */
	public String dm;
	/*/ 一厘米 */
	public String cm;
}
