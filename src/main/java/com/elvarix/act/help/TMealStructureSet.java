package com.elvarix.act.help;

import com.elvarix.model.db.ValueUnit;

/**
 * One food entry; food_amount holds a value and unit, as in value 1, uid g.
 */
class TMealStructureSet {
	/*/ 米饭 */
	public String food_name;
	// 一 个 二 粒
	public ValueUnit food_amount;
}
