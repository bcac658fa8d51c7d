/*
 * Package-private holder pairing a blood pressure goal with a glucose goal.
 */
package com.elvarix.model.db;

class PersonalGoals {
	BloodPressureGoal bloodPressure;
	BloodGlucoseGoal bloodGlucose;
}
