/*
 * Package-private holder for a meter name and three nullable glucose goal values.
 */
package com.elvarix.model.db;

class BloodGlucoseGoal {
    public String meter;
    public Float low;
    public Float beforeMeal;
    public Float afterMeal;
}
