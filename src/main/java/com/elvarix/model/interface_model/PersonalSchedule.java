/*
 * Holds the daily wake, bed and three meal times as strings.
 */
package com.elvarix.model.interface_model;

class PersonalSchedule {
    public String wakeUp;
    public String bedTime;
    public String breakfast;
    public String lunch;
    public String dinner;
}
