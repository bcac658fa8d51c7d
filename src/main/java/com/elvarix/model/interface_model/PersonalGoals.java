/*
 * Groups a blood glucose goal with a blood pressure goal.
 */
package com.elvarix.model.interface_model;

class PersonalGoals {
    BloodGlucoseGoal bloodGlucose;
    BloodPressureGoal bloodPressure;
}
