package com.elvarix.model.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "ExamineGoal_table")
public class ExamineGoal {
    /**
     * Chinese labels for glucose timing and blood pressure measures; CANHOU and CANHOU2H hold the
     * same text, so comparisons cannot tell them apart.
     */
    public static final String CANHOU = "餐后两小时";
    public static final String CANHOU1H = "餐后一小时";
    public static final String CANHOU2H = "餐后两小时";
    public static final String CANHOU3H = "餐后三小时";
    public static final String CANQIAN = "餐前";
    public static final String KONGFU = "空腹";
    public static final String MAIYACHA = "脉压差";
    public static final String SHOUSUOYA = "收缩压";
    public static final String SHUIQIAN = "睡前";
    public static final String SHUZHANGYA = "舒张压";
    public static final String YEJIAN = "夜间";
    public static final String YUNFUCANHOU1H = "孕妇餐后一小时";
    public static final String YUNFUCANHOU2H = "孕妇餐后两小时";
    public static final String YUNFUKONGFU = "孕妇空腹";

    public static final String uid_tag = "uid";
    public static final String highest_value_tag = "highest_value";
    public static final String lowest_value_tag = "lowest_value";
    public static final String subtitle_tag = "subtitle";
    public static final String tag_tag = "tag";
    public static final String remark1_tag = "remark1";
    public static final String remark2_tag = "remark2";

    /**
     * Assigned by the database on insert; it is private and has no accessor here.
     */
    @DatabaseField(generatedId = true)
    private Integer id;

    /**
     * Bounds start at these values on a new object, so a goal that never sets them keeps 7.8 and
     * 4.4.
     */
    @DatabaseField
    public Float highest_value = 7.8f;

    @DatabaseField
    public Float lowest_value = 4.4f;

    @DatabaseField(canBeNull = false)
    public String tag;

    @DatabaseField(canBeNull = false)
    public String uid;

    @DatabaseField
    public String subtitle;

    @DatabaseField
    public String remark;
}
