package com.elvarix.act.help;

/**
 * One dose slot for each listed drug, md0 to md4, plus the dosing time.
 */
class TMedicine {
	/*/ 阿卡波糖 */
	public TMDose md0;
	/*/ 二甲双胍 */
	public TMDose md1;
	/*/ 格列齐特 */
	public TMDose md2;
	/*/ 全立平 */
	public TMDose md3;
	/*/ 三七 */
	public TMDose md4;
	/*/ 服药时间 */
	public TTime time;
}
