/*
 * Plain data holder for one eating record: a time string, a type code and a list of food entries
 * with amounts.
 */
package com.elvarix.act.help;

import java.util.List;

class TMealStructure {
	//{"eat_time":"0950-20","food":[{"food_name":"鸡腿","food_amount":{"value":1,"uid":"g"}}],"type":"00000000"}
	/*/ 1155 */
	public String eat_time;
	/*/ 进食类型 */
	public String type;
	public List<TMealStructureSet> food;

}
