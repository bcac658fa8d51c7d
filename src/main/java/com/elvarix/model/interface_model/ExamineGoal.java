/*
 * Stores one user's target range for a named measurement as an ORMLite row, with optional lower
 * and upper bounds plus subtitle and remark text. The first group of string constants gives column
 * names for queries. The second group gives predefined values for the tag column.
 */
package com.elvarix.model.interface_model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "ExamineGoal_table")
public class ExamineGoal {
    public static final String tag_tag = "tag";
    public static final String lowest_value_tag = "lowest_value";
    public static final String highest_value_tag = "highest_value";
    public static final String subtitle_tag = "subtitle";
    public static final String remark1_tag = "remark1";
    public static final String remark2_tag = "remark2";
    public static final String uid_tag = "uid";
    //提前定义好的一些tag
    public static final String CANQIAN="\u9910\u524d";
    public static final String CANHOU="\u9910\u540e\u4e24\u5c0f\u65f6";
    public static final String KONGFU="\u7a7a\u8179";
    public static final String SHOUSUOYA="\u6536\u7f29\u538b";
    public static final String SHUZHANGYA="\u8212\u5f20\u538b";
    public static final String MAIYACHA="\u8109\u538b\u5dee";

    public static final String CANHOU1H="\u9910\u540e\u4e00\u5c0f\u65f6";
    public static final String CANHOU2H="\u9910\u540e\u4e24\u5c0f\u65f6";
    public static final String CANHOU3H="\u9910\u540e\u4e09\u5c0f\u65f6";
/**
 * ORMLite generates this key on insert. It is private and has no accessor here.
 */
@DatabaseField(generatedId=true)
    private Integer id;

    @DatabaseField(canBeNull=false)
    public String uid;

    @DatabaseField(canBeNull=false)
    public String tag;

    /**
     * Both bounds are nullable, so a goal may set only one end of the range, or neither.
     */
    @DatabaseField
    public Float lowest_value;

    @DatabaseField
    public Float highest_value;

    @DatabaseField
    public String subtitle;

    @DatabaseField
    public String remark;

}
