/*
 * Package-private holder for a meter name and nullable systolic and diastolic goal values.
 */
package com.elvarix.model.db;

class BloodPressureGoal {
    public String meter;
    public Float systolicPressure;
    public Float diastolicPressure;
}
