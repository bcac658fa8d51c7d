/*
 * Plain holder for a blood-pressure goal: a meter string and two Float pressures, each of which
 * may be null.
 */
package com.elvarix.model.interface_model;

/**
 * 血压目标
 * */
class BloodPressureGoal {
	
	public String meter;
	public Float systolicPressure;
	public Float diastolicPressure;
}
