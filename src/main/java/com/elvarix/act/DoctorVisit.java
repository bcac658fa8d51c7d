/*
 * Plain data holder for a doctor visit slot; TIME_TYPE constants 0 to 3 stand for morning,
 * afternoon, night and all day.
 */
package com.elvarix.act;

class DoctorVisit {
    String duid;
    String doctor;
    String start_time;
    String end_time;
    int week;
    int time_type;
    public static final int TIME_TYPE_MORNING=0;
    public static final int TIME_TYPE_AFTERNOON=1;
    public static final int TIME_TYPE_NIGHT=2;
    public static final int TIME_TYPE_ALLDAY=3;
}
