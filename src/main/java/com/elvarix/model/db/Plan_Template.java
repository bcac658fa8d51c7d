/*
 * ORMLite row for a plan template. It holds the mode, type, owning patient, title, remark and a
 * delete flag, plus an eagerly loaded collection of Plan_Detail rows. The string tag constants
 * give column names to use when building queries. The int constants list the codes stored in
 * plan_mode, plan_type and is_delete. getModeString turns plan_mode into a one-character unit
 * label.
 */
package com.elvarix.model.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvarix.model.interface_model.BaseModel;

import java.util.Collection;

/**
 * 疗法模板
 *
 */
@DatabaseTable(tableName = "Plan_Template_table")
public class Plan_Template implements BaseModel {
    /**
     * Column-name strings matching the fields below, so queries can name columns without literals.
     */
    public static final String uid_tag = "uid";
    public static final String plan_mode_tag = "plan_mode";
    public static final String plan_type_tag = "plan_type";
    public static final String patient_uid_tag = "patient_uid";
    /**
     * Codes stored in plan_mode; getModeString and Plan_Whole.formModeString have no label for
     * PLAN_MODE_N_MONTHLY.
     */
    public static final int PLAN_MODE_DAILY = 0;  //日常
    public static final int PLAN_MODE_WEEKLY = 1;  //星期
    public static final int PLAN_MODE_MONTHLY = 2;  //一月
    public static final int PLAN_MODE_N_MONTHLY = 3; //N个月
    public static final int PLAN_MODE_YEARLY = 4; //一年
    public static final String default_7perDay_prefix = "default_7perDay_";
    public static final String default_3perDay_prefix = "default_3perDay_";
    public static final String default_4perWeek_prefix = "default_4perWeek_";
    public static final String default_3pairsPerWeek_prefix = "default_3pairsPerWeek_";
    /**
     * Codes stored in plan_type; Plan_Whole.isPlanRandom tests for PLAN_TYPE_RANDOM, and such
     * templates may have no details.
     */
    public static final int PLAN_TYPE_DOCTOR_PUBLIC = 0;  //院方公共
    public static final int PLAN_TYPE_PATIENT_PUBLIC = 1;  //患者公共
    public static final int PLAN_TYPE_PERSONAL = 2;  //患者个人
    public static final int PLAN_TYPE_RANDOM = 3;  //动态
    /**
     * The flag is inverted: 0 means deleted and 1 means never deleted, and the column default of
     * "1" makes new rows count as never deleted.
     */
    public static final int IS_DELETE_TRUE = 0;  // 删除过
    public static final int IS_DELETE_FALSE = 1;  // 从未删除过
    /**
     * uid string PK
     */
    @DatabaseField(id = true)
    public String uid;
    /**
     * plan_mode int
     */
    @DatabaseField(canBeNull = false)
    public Integer plan_mode;
    /**
     * patient_uid string
     */
    @DatabaseField()
    public String patient_uid;
    /**
     * plan_title string
     */
    @DatabaseField()
    public String plan_title;
    /**
     * remark string
     */
    @DatabaseField()
    public String remark;
    /**
     * plan_type int 计划模板的类型
     */
    @DatabaseField(canBeNull = false)
    public Integer plan_type;
    /**
     * is_delete int 删除过:0 从未删除过:1
     */
    @DatabaseField(defaultValue = "1")
    public Integer is_delete;
    /**
     * Loaded together with the template; Plan_Detail must have a foreign field named
     * plan_template, and maxEagerLevel 3 caps how deep nested eager loading goes.
     */
    @ForeignCollectionField(eager = true, foreignFieldName = "plan_template", maxEagerLevel = 3)
    public Collection<Plan_Detail> details;

    //////////////////////////////////////////////////////////////////////
    public String getModeString() {
        String mode = null;
        // Switching on the Integer unboxes it, so a null plan_mode throws NullPointerException
        // here.
        switch (plan_mode) {
            case PLAN_MODE_DAILY:
                mode = "天";
                break;
            case PLAN_MODE_WEEKLY:
                mode = "周";
                break;
            case PLAN_MODE_MONTHLY:
                mode = "月";
                break;
            case PLAN_MODE_YEARLY:
                mode = "年";
                break;
        }
        // Stays null for PLAN_MODE_N_MONTHLY or any code not listed above.
        return mode;
    }
}
