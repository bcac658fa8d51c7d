package com.elvarix.act.help;

/**
 * Five meal aspects, fs0 to fs4, added to the base type and time.
 */
class TMeal extends TFoodBase{
	/*/ 数量 */
	public TMealSet fs0;
	/*/ 品种 */
	public TMealSet fs1;
	/*/ 速度 */
	public TMealSet fs2;
	/*/ 性质 */
	public TMealSet fs3;
	/*/ 方式 */
	public TMealSet fs4;
}
