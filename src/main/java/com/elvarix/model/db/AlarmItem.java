/*
 * ORMLite row for a scheduled alarm. Each row stores the owner uid, an optional planId, the action
 * string that identifies the alarm kind, a time, an interval, and the notification title and text.
 * The string constants supply action values and the key names used for these fields. getCopy makes
 * a detached duplicate that still carries the generated row id.
 */
package com.elvarix.model.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "AlarmItem_table")
public class AlarmItem {
    /**
     * Negative sentinel values for interval; the shown code does not apply them.
     */
    public static final int INTERVAL_ONCE = -1;
    public static final int INTERVAL_MONTHLY = -2;
    public static final int INTERVAL_YEARLY = -3;
    public static final int INTERVAL_RANDOM_ONCE = -4;

    public static final String EVENT_TESTING = "com.elvarix.ZionAlarm";

    public static final String PERIODICAL_PULLING = "com.elvarix.PeriodicalPulling";
    public static final String UPDATE_RANDOM_PLAN = "com.elvarix.UpdateRandomPlan";
    public static final String PERIODICAL_PUSHING = "com.elvarix.PeriodicalPushing";

    public static final String uniqueId_tag = "uniqueId";
    public static final String planId_tag = "planId";
    public static final String interval_tag = "interval";
    public static final String Title_tag = "title";
    public static final String ContentTitle_tag = "contentText";

    /**
     * Assigned by the database on create; it stays null until then.
     */
    @DatabaseField(generatedId = true)
    private Integer uniqueId;
    @DatabaseField(canBeNull = false)
    public String uid;
    @DatabaseField
    public String planId;
    /**
     * Not nullable, so set it before saving; the PERIODICAL_, UPDATE_ and EVENT_ constants are
     * values for it.
     */
    @DatabaseField(canBeNull = false)
    public String action;
    @DatabaseField
    public Long time;
    @DatabaseField
    public long interval;
    @DatabaseField
    public String title;
    @DatabaseField
    public String contentText;

    /**
     * Copies every field, including the private generated id, so the copy maps to the same row.
     * The String fields are shared, which is harmless because strings are immutable.
     */
    public AlarmItem getCopy(){
        AlarmItem copy = new AlarmItem();
        copy.uniqueId = this.uniqueId;
        copy.uid = this.uid;
        copy.planId = this.planId;
        copy.action = this.action;
        copy.time = this.time;
        copy.interval = this.interval;
        copy.title = this.title;
        copy.contentText = this.contentText;
        return copy;
    }

    /**
     * This unboxes uniqueId, so call it only after the database or setUniqueId has assigned the
     * id.
     */
    public int getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(int uniqueId) {
        this.uniqueId = uniqueId;
    }

}
