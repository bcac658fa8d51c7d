package com.elvarix.act.help;

/**
 * Shared by TFood and TMeal: intake type code plus time.
 */
class TFoodBase {
	/*/ 摄入类型 00000000饭前；11111111饭中；22222222饭后；99999999加餐 */
	public String type;
	/*/ 摄入时间 */
	public TTime time;
}
