/*
 * Keeps per-user local flags in UserLocalInfo_Table, one row per uid; both flags default to false
 * and may not be null, so a new row starts with neither the default plan written nor the alarm
 * set.
 */
package com.elvarix.model.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "UserLocalInfo_Table")
public class UserLocalInfo {

    public static final String uid_tag = "uid";
    public static final String isDefaultPlanWriten_tag = "isDefaultPlanWriten";

    @DatabaseField(id = true)
    public String uid;

    @DatabaseField(defaultValue = "false", canBeNull = false)
    public Boolean isDefaultPlanWriten;        //已经自动写入过默认模版了，就记为true。false就是没有。


    @DatabaseField(defaultValue = "false", canBeNull = false)
    public Boolean isAlarmSet;        //闹钟是否已设置

}
