/*
 * Stores a plan template row: its owner, type, repetition mode, title, a soft-delete flag and the
 * Plan_Detail items that make up the schedule. Details are loaded eagerly through
 * Plan_Detail.plan_template, and each Plan_Whole points at one template through its foreign
 * plan_template column.
 */
package com.elvarix.model.interface_model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

// 计划模板，具体里面的单个内容在Plan_Detail中。
@DatabaseTable(tableName = "Plan_Template_table")
public class Plan_Template implements BaseModel{

    /**
     * 1 marks a live template and 0 a deleted one, matching the column default of "1" on
     * is_delete, so new rows count as not deleted.
     */
    public static final int IS_DELETE_FALSE = 1;
    public static final int IS_DELETE_TRUE = 0;

    /**
     * Stored in plan_mode and turned into a unit label by getModeString here and by
     * Plan_Whole.formModeString.
     */
    public static final int PLAN_MODE_DAILY = 0;
    public static final int PLAN_MODE_WEEKLY = 1;
    public static final int PLAN_MODE_MONTHLY = 2;
    public static final int PLAN_MODE_N_MONTHLY = 3;
    public static final int PLAN_MODE_YEARLY = 4;

    public static final int PLAN_TYPE_DOCTOR_PUBLIC = 0;
    public static final int PLAN_TYPE_PATIENT_PUBLIC = 1;
    public static final int PLAN_TYPE_PERSONAL = 2;
    public static final int PLAN_TYPE_RANDOM = 3;



    /**
     * Column names equal to the field names, for use in ORMLite query conditions.
     */
    public static final String plan_mode_tag = "plan_mode";
    public static final String plan_type_tag = "plan_type";
    public static final String uid_tag = "uid";
    public static final String patient_uid_tag = "patient_uid";

    //主键
    @DatabaseField(id=true)
    public String uid;
    @DatabaseField
    public String patient_uid;
    //类型，0表示医生公共，1表示患者公共，2表示个人专有，3表示随机。
    @DatabaseField(canBeNull = false)
    public Integer plan_type;

    //备注
    @DatabaseField
    public String remark;

    //模板模式，可以是日周月年
    @DatabaseField(canBeNull = false)
    public Integer plan_mode;

    //计划标题
    @DatabaseField
    public String plan_title;

    //是否被删除，默认为1，0为删除
    @DatabaseField(defaultValue="1")
    public Integer is_delete;

    //@ForeignCollectionField有个特有的地方在于，它不是一个外键属性，严格意义上来说其实是一个指针，相当于里面可以有很多的数据
    //这里面有几个东西是必须的，foreignFieldName用来指定另外一个类的，指定的是那个类哪个成员是当前这个关系的外键成员
    //eager这个属性，就是说，在获取当前对象时，是否把关联的对象也一并获得，否则只能通过后期的查询获得
    //这里的eager用的是true，就是当选择一个plan_template的时候，同时获得这个ForeignCollectionField，即里面关联的东西全部变量，包括Plan_Detail的项
    @ForeignCollectionField(foreignFieldName = "plan_template", eager = true, maxEagerLevel = 3)
    public Collection<Plan_Detail> details;

    /**
     * Switches on the Integer plan_mode, so a null mode throws NullPointerException.
     * PLAN_MODE_N_MONTHLY and unknown modes have no case and return null.
     */
    public String getModeString(){
        String s = null;
        switch (plan_mode){
            case PLAN_MODE_DAILY:
                s = "天";
                break;
            case PLAN_MODE_WEEKLY:
                s = "周";
                break;
            case PLAN_MODE_MONTHLY:
                s = "月";
                break;
            case PLAN_MODE_YEARLY:
                s = "年";
                break;
            default:
                break;
        }

        return s;
    }

    //默认公共计划uid的前缀
    public static final String default_7perDay_prefix = "default_7perDay_";
    public static final String default_4perWeek_prefix = "default_4perWeek_";
    public static final String default_3perDay_prefix = "default_3perDay_";
    public static final String default_3pairsPerWeek_prefix = "default_3pairsPerWeek_";

}
