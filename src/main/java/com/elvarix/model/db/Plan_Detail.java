/*
 * Maps one plan detail row through ORMLite: each detail belongs to a Plan_Template, carries a
 * types tag, a context code and time fields, and eagerly loads its MedicineDose rows. The static
 * helpers turn a types tag into a numeric code or a display name, and a context code into one of
 * three label sets: the current one, a forecast one with two-hour after-meal wording, and an older
 * English category. The column-name constants let query builders refer to fields without literal
 * strings.
 */
package com.elvarix.model.db;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvarix.model.interface_model.BaseModel;

import java.util.Collection;

/**
 * 计划详情
 */
@DatabaseTable(tableName = "Plan_Detail_table")
public class Plan_Detail implements BaseModel {

    /**
     * 随机
     */
    public static final int CONTEXT_RANDOM = 0;
    /**
     * 空腹
     */
    public static final int CONTEXT_FASTING = 1;
    /**
     * 早餐前
     */
    public static final int CONTEXT_BEFOREBREAKFAST = 2;
    /**
     * 早餐后2小时
     */
    public static final int CONTEXT_AFTERBREAKFAST = 3;
    /**
     *午餐前
     */
    public static final int CONTEXT_BEFORELUNCH = 4;
    /**
     *午餐后
     */
    public static final int CONTEXT_AFTERLUNCH = 5;
    /**
     *晚餐前
     */
    public static final int CONTEXT_BEFORESUPPER = 6;
    /**
     *晚餐后
     */
    public static final int CONTEXT_AFTERSUPPER = 7;
    /**
     * 睡前
     */
    public static final int CONTEXT_BEFORESLEEP = 8;
    /**
     * 夜间
     */
    public static final int CONTEXT_NIGHT = 9;
    /**
     * 运动后
     */
    public static final int CONTEXT_SPORT = 10;
    /**
     *早餐后1小时
     */
    public static final int CONTEXT_AFTERBREAKFAST_ONEHOUR = 13;
    /**
     *午餐后1小时
     */
    public static final int CONTEXT_AFTERLUNCH_ONEHOUR = 15;
    /**
     *晚餐后1小时
     */
    public static final int CONTEXT_AFTERSUPPER_ONEHOUR = 17;

    /**
     * The caller supplies this primary key; ORMLite does not generate it.
     */
    @DatabaseField(id = true)
    public String uid;

    /**
     * The template lists its details, so leaving this back reference out of serialization keeps a
     * serializer from looping template to detail to template; foreignAutoRefresh loads the
     * template whenever the detail is queried.
     */
    @Expose(serialize = false)
    @DatabaseField(foreign = true, columnName = "plan_template", foreignAutoRefresh = true)
    public transient Plan_Template plan_template;

    @DatabaseField(canBeNull = false)
    public String plan;

    /**
     * Matched case-insensitively by getTypeCode and getTypeName; medicine planning selects rows
     * whose value is "Medicine" or "Insulin".
     */
    @DatabaseField(canBeNull = false)
    public String types;

    @DatabaseField
    public Integer fixed;

    /**
     * Holds one of the CONTEXT_ codes above, which skip from 10 to 13, 15 and 17.
     */
    @DatabaseField
    public Integer context;

    @DatabaseField
    public Long ahead1;

    @DatabaseField
    public Long ahead2;

    @DatabaseField
    public String time;
    
    /**
     * MedicineUseState.isMedicinePlanValid skips its duplicate check when the first detail has 0
     * here.
     */
    @DatabaseField(defaultValue="0")
	public Integer daily_schedule;
    
    @DatabaseField
	public Integer time_offset;

	@DatabaseField
    public Integer year;

    @DatabaseField
    public Integer month;

    @DatabaseField
    public Integer day;

    /**
     * Read for plans whose plan_mode is not 0; the duplicate warning shows 0 with the Sunday
     * character and other values as digits.
     */
    @DatabaseField
    public Integer day_week;

    /**
     * eager loads every dose together with the detail, linked through the MedicineDose field named
     * plan_detail; on an instance built in code it stays unset until ORMLite fills it.
     */
    @ForeignCollectionField(eager = true, foreignFieldName = "plan_detail")
    public Collection<MedicineDose> medicines;

    /**
     * Column names for query builders; fixed_id_tag and plan_id_tag map to the "fixed" and "plan"
     * columns.
     */
    public static final String types_tag = "types";
    public static final String daily_schedule_tag = "daily_schedule";
    public static final String fixed_id_tag = "fixed";
    public static final String context_tag = "context";
    public static final String day_week_tag = "day_week";
    public static final String plan_id_tag = "plan";

    /**
     * 根据检查类型获取类型代码
     * @param tag 检查类型
     * @return  31:Medication, 32:Insulin, 21:Blood Glucose , 23:HbAlc, 25:Weight,
     * 22:Blood Pressure, 60:Blood Routine, 61:Urine Routine, 62:Liver Function, 63:Electrocardiogram,
     * 64:Fundoscopy, 65:Foot, otherwise 21
     */
    public static int getTypeCode(String tag) {
    	// The first matching tag wins, e.g. "insulin" gives 32; a null tag matches nothing because
    	// equalsIgnoreCase(null) is false.
    	if ("BloodGlucose".equalsIgnoreCase(tag))
            return 21;
        if ("BloodPressure".equalsIgnoreCase(tag))
            return 22;
        if ("GlycatedHemoglobins".equalsIgnoreCase(tag))
            return 23;
        if ("Weight".equalsIgnoreCase(tag))
            return 25;
        if ("Medicine".equalsIgnoreCase(tag))
            return 31;
        if ("Insulin".equalsIgnoreCase(tag))
            return 32;
        if("BloodRoutine".equalsIgnoreCase(tag))
        	return 60;
        if("UrineRoutine".equalsIgnoreCase(tag))
        	return 61;
        if("LiverFunction".equalsIgnoreCase(tag))
        	return 62;
        if("Electrocardiogram".equalsIgnoreCase(tag))
        	return 63;
        if("Fundoscopy".equalsIgnoreCase(tag))
        	return 64;
        if("Foot".equalsIgnoreCase(tag))
        	return 65;
        // Unknown and null tags share the blood glucose code, so a result of 21 does not prove the
        // tag was "BloodGlucose".
        return 21;
    }

    /**
     * CONTEXT_AFTERBREAKFAST gets the plain after-breakfast label here, without the two-hour
     * wording used by getForecastContext.
     */
    public static String getContext(int context) {
        switch (context) {
            case CONTEXT_RANDOM:
                return "随机";
            case CONTEXT_FASTING:
                return "空腹";
            case CONTEXT_BEFOREBREAKFAST:
                return "早餐前";
            case CONTEXT_AFTERBREAKFAST:
                return "早餐后";
            case CONTEXT_BEFORELUNCH:
                return "午餐前";
            case CONTEXT_AFTERLUNCH:
                return "午餐后";
            case CONTEXT_BEFORESUPPER:
                return "晚餐前";
            case CONTEXT_AFTERSUPPER:
                return "晚餐后";
            case CONTEXT_BEFORESLEEP:
                return "睡前";
            case CONTEXT_NIGHT:
                return "夜间";
            case CONTEXT_SPORT:
            	return "运动后";
            case CONTEXT_AFTERBREAKFAST_ONEHOUR:
            	return "早餐后1小时";
            case CONTEXT_AFTERLUNCH_ONEHOUR:
            	return "午餐后1小时";
            case CONTEXT_AFTERSUPPER_ONEHOUR:
            	return "晚餐后1小时";
			// Unlisted codes such as 11 get the same label as CONTEXT_RANDOM.
			default:
				return "随机";
        }
    }
    
    /**
     * Folds the meal codes into broad categories: 2, 4 and 6 give "BeforeMeal", 3, 5 and 7 give
     * "AfterMeal".
     */
    public static String getOldContext(int context) {
    	switch (context) {
		case CONTEXT_RANDOM:
			return "Random";
		case CONTEXT_FASTING:
			return "Fasting";
		case CONTEXT_BEFOREBREAKFAST:
			return "BeforeMeal";
		case CONTEXT_BEFORELUNCH:
			return "BeforeMeal";
		case CONTEXT_BEFORESUPPER:
			return "BeforeMeal";
		case CONTEXT_BEFORESLEEP:
			return "BeforeBedtime";
		case CONTEXT_AFTERBREAKFAST:
			return "AfterMeal";
		case CONTEXT_AFTERLUNCH:
			return "AfterMeal";
		case CONTEXT_AFTERSUPPER:
			return "AfterMeal";
		case CONTEXT_NIGHT:
			return "Night";
		// Sport and the one-hour codes have no case, so 15 returns "Random".
		default:
			return "Random";
		}
    }

    /**
     * Unlike getTypeCode, an unknown or null tag yields an empty string rather than a blood
     * glucose fallback.
     */
    public static String getTypeName(String tag){
    	if ("BloodGlucose".equalsIgnoreCase(tag))
            return "血糖";
        if ("BloodPressure".equalsIgnoreCase(tag))
            return "血压";
        if ("GlycatedHemoglobins".equalsIgnoreCase(tag))
            return "糖化血红蛋白";
        if ("Weight".equalsIgnoreCase(tag))
            return "身高体重";
        if ("Medicine".equalsIgnoreCase(tag))
            return "服药";
        if ("Insulin".equalsIgnoreCase(tag))
            return "胰岛素";
        if("BloodRoutine".equalsIgnoreCase(tag))
        	return "血常规";
        if("UrineRoutine".equalsIgnoreCase(tag))
        	return "尿常规";
        if("LiverFunction".equalsIgnoreCase(tag))
        	return "肝功能";
        if("Electrocardiogram".equalsIgnoreCase(tag))
        	return "心电图";
        if("Fundoscopy".equalsIgnoreCase(tag))
        	return "眼底";
        if("Foot".equalsIgnoreCase(tag))
        	return "足部";
        return "";
    }
    
    /**
     * Matches getContext except that codes 3, 5 and 7 carry the two-hour after-meal wording.
     */
    public static String getForecastContext(int context){
    	switch (context) {
        case CONTEXT_RANDOM:
            return "随机";
        case CONTEXT_FASTING:
            return "空腹";
        case CONTEXT_BEFOREBREAKFAST:
            return "早餐前";
        case CONTEXT_AFTERBREAKFAST:
            return "早餐后2小时";
        case CONTEXT_BEFORELUNCH:
            return "午餐前";
        case CONTEXT_AFTERLUNCH:
            return "午餐后2小时";
        case CONTEXT_BEFORESUPPER:
            return "晚餐前";
        case CONTEXT_AFTERSUPPER:
            return "晚餐后2小时";
        case CONTEXT_BEFORESLEEP:
            return "睡前";
        case CONTEXT_NIGHT:
            return "夜间";
        case CONTEXT_SPORT:
        	return "运动后";
        case CONTEXT_AFTERBREAKFAST_ONEHOUR:
        	return "早餐后1小时";
        case CONTEXT_AFTERLUNCH_ONEHOUR:
        	return "午餐后1小时";
        case CONTEXT_AFTERSUPPER_ONEHOUR:
        	return "晚餐后1小时";
		default:
			return "随机";
    }
    }
}
