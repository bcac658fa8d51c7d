/*
 * Stores one scheduled item of a plan template: what to measure or take (types), when (day, month,
 * year, day_week, time) and in which meal context, plus its medicine doses. A Plan_Template owns
 * many details through the plan_template column, and each detail owns its MedicineDose rows
 * through MedicineDose.plan_detail. Both collections are eager, so loading a template brings in
 * its details and their doses together. The static helpers turn a context code or a type tag into
 * a label, an older English context name or a numeric type code.
 */
package com.elvarix.model.interface_model;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

//计划具体单独的部分，包括具体的参数和时间安排
//在数据库中，一个计划可以拥有很多Plan_Detail的项
//这里是计划模板(Plan_Template)与单独计划(Plan_Detail)之间的绑定
@DatabaseTable(tableName = "Plan_Detail_table")
public class Plan_Detail implements BaseModel{
    /**
     * Codes stored in context and read by getContext and getOldContext.
     */
    public static final int CONTEXT_RANDOM = 0;
    public static final int CONTEXT_FASTING = 1;
    public static final int CONTEXT_BEFOREBREAKFAST = 2;
    public static final int CONTEXT_AFTERBREAKFAST = 3;
    public static final int CONTEXT_BEFORELUNCH = 4;
    public static final int CONTEXT_AFTERLUNCH = 5;
    public static final int CONTEXT_BEFORESUPPER = 6;
    public static final int CONTEXT_AFTERSUPPER = 7;
    public static final int CONTEXT_BEFORESLEEP = 8;
    public static final int CONTEXT_NIGHT = 9;

    /**
     * Column names for ORMLite query conditions; each equals its field name, which ORMLite uses as
     * the column name when none is given.
     */
    public static final String day_week_tag = "day_week";
    public static final String context_tag = "context";
    public static final String types_tag = "types";
    public static final String plan_id_tag = "plan";
    public static final String fixed_id_tag = "fixed";



    //这里是PLan_Detail这个表中的主键，uid是一个string型的独一主键
    @DatabaseField(id = true)
    public String uid;

    @DatabaseField
    public Integer fixed;

    //计划的名字
    @DatabaseField(canBeNull = false)
    public String plan;

    //这下面这一堆都是进行日期和星期的选项设置的数据
    @DatabaseField
    public Integer day;

    @DatabaseField
    public Integer month;

    @DatabaseField
    public Integer year;

    @DatabaseField
    public Integer day_week;

    //类型是检测的种类（血糖？血压？）
    @DatabaseField(canBeNull = false)
    public String types;

    //具体上下文中的项目。
    @DatabaseField
    public Integer context;

    //提前的时间
    @DatabaseField
    public Long ahead1;
    @DatabaseField
    public Long ahead2;
    /**
     * A detail needs at least one of day, month, year, day_week or time set, or
     * Plan_Whole.isValidPersonalPlan rejects the whole plan.
     */
    @DatabaseField
    public String time;


    //计划绑定的用药数据
    @ForeignCollectionField(eager = true, foreignFieldName = "plan_detail")
    public Collection<MedicineDose> medicines;

    //外键，指向所属的计划模板
    @Expose(serialize = false)
    @DatabaseField(columnName = "plan_template", foreign = true,
            foreignAutoRefresh = true)
    public transient Plan_Template plan_template;

    /**
     * Follows the CONTEXT_* order, so CONTEXT_AFTERLUNCH (5) gives "午餐后". Codes outside 0 to 9
     * keep the initial "随机", the same label as 0, rather than failing.
     */
    public static String getContext(int context){
        String result = "随机";
        switch (context){
            case 0:
            {
                result = "随机";
                break;
            }
            case 1:
            {
                result = "空腹";
                break;
            }
            case 2:
            {
                result = "早餐前";
                break;
            }
            case 3:
            {
                result = "早餐后";
                break;
            }
            case 4:
            {
                result = "午餐前";
                break;
            }
            case 5:
            {
                result = "午餐后";
                break;
            }
            case 6:
            {
                result = "晚餐前";
                break;
            }
            case 7:
            {
                result = "晚餐后";
                break;
            }
            case 8:
            {
                result = "睡前";
                break;
            }
            case 9:
            {
                result = "夜间";
                break;
            }
            default:
                break;
        }
        return result;
    }

    /**
     * Collapses the three meals into one before value and one after value: 2, 4 and 6 all give
     * "BeforeMeal", and 3, 5 and 7 all give "AfterMeal". The result cannot be turned back into a
     * single code, and unlisted codes give "Random".
     */
    public static String getOldContext(int context){
        String result = "Random";
        switch (context){
            case 0:
            {
                result = "Random";
                break;
            }
            case 1:
            {
                result = "Fasting";
                break;
            }
            case 2:
            {
                result = "BeforeMeal";
                break;
            }
            case 3:
            {
                result = "AfterMeal";
                break;
            }
            case 4:
            {
                result = "BeforeMeal";
                break;
            }
            case 5:
            {
                result = "AfterMeal";
                break;
            }
            case 6:
            {
                result = "BeforeMeal";
                break;
            }
            case 7:
            {
                result = "AfterMeal";
                break;
            }
            case 8:
            {
                result = "BeforeBedtime";
                break;
            }
            case 9:
            {
                result = "Night";
                break;
            }
            default:
                break;
        }
        return result;
    }

    /**
     * Compares case-insensitively, so "bloodglucose" also gives 21. A null or unknown tag gives 21
     * as well, the same as BloodGlucose, because equalsIgnoreCase returns false for null and the
     * default is never replaced. Medicine and Insulin give 31 and 32, which Medicine.getUnit(int)
     * accepts.
     */
    public static int getTypeCode(String tag){
        int types = 21;
//血糖"BloodGlucose"
//血压"BloodPressure"
//糖化血红蛋白"GlycatedHemoglobins"
//体重"Weight"
//血常规"BloodRoutine"
//尿常规"UrineRoutine"
//肝功能"LiverFunction"
//心电图"Electrocardiogram"
//眼底"Fundoscopy"
//足部"Foot"
        if ("BloodGlucose".equalsIgnoreCase(tag)) {
            types = 21;
        } else if ("BloodPressure".equalsIgnoreCase(tag)) {
            types = 22;
        } else if ("GlycatedHemoglobins".equalsIgnoreCase(tag)) {
            types = 23;
        } else if ("Weight".equalsIgnoreCase(tag)) {
            types = 25;
        } else if ("Medicine".equalsIgnoreCase(tag)) {
            types = 31;
        } else if ("Insulin".equalsIgnoreCase(tag)) {
            types = 32;
        } else if ("BloodRoutine".equalsIgnoreCase(tag)) {
            types = 60;
        } else if ("UrineRoutine".equalsIgnoreCase(tag)) {
            types = 61;
        } else if ("LiverFunction".equalsIgnoreCase(tag)) {
            types = 62;
        } else if ("Electrocardiogram".equalsIgnoreCase(tag)) {
            types = 63;
        } else if ("Fundoscopy".equalsIgnoreCase(tag)) {
            types = 64;
        } else if ("Foot".equalsIgnoreCase(tag)) {
            types = 65;
        }
        return types;
    }

    /**
     * Uses the same case-insensitive tags as getTypeCode, but a null or unknown tag gives an empty
     * string instead of a default name.
     */
    public static String getTypeName(String tag){
//血糖"BloodGlucose"
//血压"BloodPressure"
//糖化血红蛋白"GlycatedHemoglobins"
//体重"Weight"
//血常规"BloodRoutine"
//尿常规"UrineRoutine"
//肝功能"LiverFunction"
//心电图"Electrocardiogram"
//眼底"Fundoscopy"
//足部"Foot"
        String name = "";
        if ("BloodGlucose".equalsIgnoreCase(tag)) {
            name = "血糖";
        } else if ("BloodPressure".equalsIgnoreCase(tag)) {
            name = "血压";
        } else if ("GlycatedHemoglobins".equalsIgnoreCase(tag)) {
            name = "糖化血红蛋白";
        } else if ("Weight".equalsIgnoreCase(tag)) {
            name = "身高体重";
        } else if ("Medicine".equalsIgnoreCase(tag)) {
            name = "服药";
        } else if ("Insulin".equalsIgnoreCase(tag)) {
            name = "胰岛素";
        } else if ("BloodRoutine".equalsIgnoreCase(tag)) {
            name = "血常规";
        } else if ("UrineRoutine".equalsIgnoreCase(tag)) {
            name = "尿常规";
        } else if ("LiverFunction".equalsIgnoreCase(tag)) {
            name = "肝功能";
        } else if ("Electrocardiogram".equalsIgnoreCase(tag)) {
            name = "心电图";
        } else if ("Fundoscopy".equalsIgnoreCase(tag)) {
            name = "眼底";
        } else if ("Foot".equalsIgnoreCase(tag)) {
            name = "足部";
        }
        return name;
    }


}
