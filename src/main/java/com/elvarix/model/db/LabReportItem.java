/*
 * Maps one measured result of a lab report: the value and unit entered for the check item named by
 * item_id, linked to its parent LabReport through the labReport column.
 */
package com.elvarix.model.db;

import com.google.gson.Gson;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "LabReportItem_table")
public class LabReportItem implements Serializable {
    public static final String unique_identifier_tag = "unique_identifier";
    public static final String COL_NAME_UID="uid";

    public static final String[] CHECK_NAMES = {};
    public static final String[] CHECK_TAGS = {};

    @DatabaseField(canBeNull = false)
    public String uid = null;

    @DatabaseField(id = true)
    public String duid;

    @DatabaseField(canBeNull = false)
    public String item_id;

    /**
     * transient makes Gson skip the parent in toString, so report and item do not serialize each
     * other.
     */
    @DatabaseField(canBeNull = true,foreign = true, columnName = "labReport",foreignAutoRefresh = true)
    public transient LabReport labReport;

    @DatabaseField
    public String value=null;

    @DatabaseField
    public String unit=null;

    @Override
    public String toString(){
        return new Gson().toJson(this);
    }



}
