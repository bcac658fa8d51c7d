package com.elvarix.model.interface_model;

/**血糖目标*/
class BloodGlucoseGoal {
	
	/**
	 * The Float thresholds are boxed, so unset ones stay null.
	 */
	public String meter;
	
	/**低血糖*/
	public Float low;
	/**空腹血糖*/
	public Float beforeMeal;
	/**非空腹血糖*/
	public Float afterMeal;
}
