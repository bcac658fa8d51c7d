package com.elvarix.act.help;

/**
 * One dose slot for each insulin kind, ind0 to ind3, plus the injection time.
 */
class TInsulin {
	/*/ 基础胰岛素 */
	public TMDose ind0;
	/*/ 特效胰岛素 */
	public TMDose ind1;
	/*/ 超短效胰岛素 */
	public TMDose ind2;
	/*/ 预混胰岛素 */
	public TMDose ind3;
	/*/ 注射时间 */
	public TTime time;
}
