package com.elvarix.act.help;

/**
 * Adds food name, amount wording and value to the shared type and time.
 */
class TFood extends TFoodBase {
	/*/ 米饭 */
	public String name;
	/*/ 一两 四两 半碗 */
	public String meter;
	/*/ 成份四个值（见TMealSet） */
	public String value;
}
