/*
 * Package-private holder for five daily times, each kept as a String.
 */
package com.elvarix.model.db;

class PersonalSchedule {
	public String wakeUp;
	public String breakfast;
	public String lunch;
	public String dinner;
	public String bedTime;
}
