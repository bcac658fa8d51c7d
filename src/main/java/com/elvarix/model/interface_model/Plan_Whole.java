/*
 * Stores a plan sent by the server for one patient: its template, execution state, cycle settings
 * and start, execute and end times. Each time is kept twice, as a readable string and as a long,
 * and the setter for either form fills the other. The pair stays consistent only when values go
 * through those setters rather than the public fields. isValidPersonalPlan checks that a loaded
 * plan, its template and each detail carry the fields a schedule needs, and formModeString builds
 * the repeat label from cycle_type, interval and the template's plan_mode.
 */
package com.elvarix.model.interface_model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvarix.utils.Utils;

import java.util.Calendar;

//计划模型，就是客户端接受服务器发的计划存进数据库时所用的模型

/**
 * 具有以下功能
 * 判断一个计划是否为随机计划
 * 判断一个计划是否为非周期计划
 */
@DatabaseTable(tableName = "Plan_Whole_table")
public class Plan_Whole implements BaseModel{

    public static final int CYCLE_COUNT_INFINITY = -1;

    //计划类型
    public static final int CYCLE_TYPE_NOCYCLE = 0;//非周期计划
    public static final int CYCLE_TYPE_CYCLE = 1;//定周期计划
    public static final int CYCLE_TYPE_INFINITYCYCLE = 2;//无限周期计划


    //执行类型
    public static final int EXECUTE_TYPE_ACCEPT = 0;

    public static final int EXECUTE_TYPE_DENY = 1;
    public static final int EXECUTE_TYPE_WAITINGCONFIRMATION = 2;

    // 表示该计划已完成执行
    public static final int EXECUTE_TYPE_DONE = 3;

    public static final int EXECUTE_TYPE_ACCEPT_ACTIVATED = 0;
    public static final int EXECUTE_TYPE_ACCEPT_NOT_ACTIVATED = 3;


    /**
     * Column names equal to the field names, for use in ORMLite query conditions.
     */
    public static final String uid_tag = "uid";
    public static final String fixed_uid_tag = "fixed_uid";
    public static final String patient_uid_tag = "patient_uid";
    public static final String start_time_long_tag = "start_time_long";
    public static final String execute_type_tag = "execute_type";
    public static final String plan_template_tag = "plan_template";

    private static boolean isPatientPublic(Plan_Whole plan){
        return false;
    }

    public static boolean isPlanRandom(Plan_Whole plan){
        // Dereferences plan_template and unboxes its plan_type, so if either is null this throws
        // NullPointerException.
        return Plan_Template.PLAN_TYPE_RANDOM == plan.plan_template.plan_type;
    }
    //cycle_type表示的是是否是周期计划
    public static boolean isPlanOnce(Plan_Whole plan){
        // Unboxes cycle_type, so a null value throws NullPointerException.
        return (plan.cycle_type == CYCLE_TYPE_NOCYCLE);
    }


    //计划的id
    @DatabaseField(id = true)
    public String uid;
    @DatabaseField
    public String fixed_uid;


    //计划的执行类型
    @DatabaseField(canBeNull = false)
    public Integer execute_type;
    //患者ID
    @DatabaseField(canBeNull = false)
    public String patient_uid;
    //医生ID
    @DatabaseField
    public String doctor_uid;
    //开始时间
    @DatabaseField
    public String start_time;
    @DatabaseField
    public String send_time;
    @DatabaseField
    public String end_time;
    //执行时间
    @DatabaseField
    public String execute_time;


    @DatabaseField
    public String end_user;


    ///这几个带long后缀的是时间的long Int值，上面不带后缀的则是String类型的可读时间值
    @DatabaseField
    public Long start_time_long;
    @DatabaseField
    public Long execute_time_long;
    @DatabaseField
    public Long end_time_long;


    //周期类型，见CYCLE_TYPE_*
    @DatabaseField(canBeNull = false)
    public Integer cycle_type;
    //周期间隔
    @DatabaseField
    public Integer interval;
    //-1代表无穷周期, 其它代表执行周期数
    @DatabaseField
    public Integer cycle_count;

    /**
     * Must be set before saving; isPlanRandom, isValidPersonalPlan and formModeString all
     * dereference it.
     */
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true)
    public Plan_Template plan_template;

    @DatabaseField
    public String plan;

    public Plan_Whole() {
    }

    /**
     * Parses only the last character of fixed_uid, so "plan_3" gives 3 and "plan_12" gives 2. A
     * null or empty fixed_uid, or a last character that is not a digit, is caught, printed and
     * gives 0.
     */
    public int getFixedID(){
        int r = 0;
        try{
            r = Integer.parseInt(this.fixed_uid.substring(this.fixed_uid.length() - 1));
        } catch (Exception e) {
            r = 0;
            e.printStackTrace();
        }

        return r;
    }

    /**
     * A plan passes when its own required fields and its template's are set and its template has
     * at least one detail, unless the plan is random. Every detail must also have types, plan and
     * at least one of day, month, year, day_week or time. A non-random plan whose one detail sets
     * only time passes, while a detail with all five schedule fields null fails the plan. A null
     * plan_template throws instead of returning false.
     */
    public boolean isValidPersonalPlan(){
        if(this.uid != null
                && this.plan != null
                && this.execute_type != null
                && this.cycle_type != null
                && this.cycle_count != null
                && this.patient_uid != null
                && this.plan_template.plan_mode != null
                && this.plan_template.plan_title != null
                && this.plan_template.uid != null
                && this.plan_template.plan_type != null
                && (Plan_Whole.isPlanRandom(this) || (this.plan_template.details != null && this.plan_template.details.size() > 0))){
            // Random plans may reach here with no details, so the null check guards the loop.
            if(this.plan_template.details != null){
                for(Plan_Detail detail : plan_template.details){
                    if(detail.types == null || detail.plan == null || (detail.day == null && detail.month == null && detail.year == null && detail.day_week == null && detail.time == null)){
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    public String formModeString(){
        StringBuilder sb = new StringBuilder();
        // Unboxes cycle_type. A repeating plan with interval 2 and PLAN_MODE_WEEKLY gives "每2周",
        // while an interval of 1 or null omits the number and gives "每周". PLAN_MODE_N_MONTHLY and
        // unknown modes add no unit, leaving "每" plus any number.
        if(this.cycle_type == CYCLE_TYPE_NOCYCLE){
            sb.append("仅一次");
        }
        else{
            sb.append("每");
            if(this.interval != null && this.interval > 1){
                sb.append(interval);
            }
            switch (this.plan_template.plan_mode){
                case Plan_Template.PLAN_MODE_DAILY:
                    sb.append("天");
                    break;
                case Plan_Template.PLAN_MODE_WEEKLY:
                    sb.append("周");
                    break;
                case Plan_Template.PLAN_MODE_MONTHLY:
                    sb.append("月");
                    break;
                case Plan_Template.PLAN_MODE_YEARLY:
                    sb.append("年");
                    break;
                default:
                    break;
            }
        }
        return sb.toString();
    }
    /**
     * Unboxes the field, so it throws NullPointerException while start_time_long is null;
     * getExecute_time_long and getEnd_time_long behave the same.
     */
    public long getStart_time_long() {
        return start_time_long;
    }

    public void setStart_time_long(long start_time_long) {
        this.start_time_long = start_time_long;
        // Formats in the device's default time zone, and Calendar.MONTH counts from 0, hence the
        // +1. %4d pads the year with spaces, not zeros. For 0 ms in a UTC zone the string is
        // "1970-01-01 00:00:00".
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(start_time_long);
        start_time = String.format("%4d-%02d-%02d %02d:%02d:%02d", c.get(Calendar.YEAR),
                c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE),
                c.get(Calendar.SECOND));
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
        start_time_long = Utils.stringToLong(start_time);
    }

    public String getStart_time() {
        return start_time;
    }

    public long getExecute_time_long() {
        return execute_time_long;
    }

    public void setExecute_time_long(long execute_time_long) {
        this.execute_time_long = execute_time_long;

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(execute_time_long);
        execute_time = String.format("%4d-%02d-%02d %02d:%02d:%02d", c.get(Calendar.YEAR),
                c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE),
                c.get(Calendar.SECOND));
    }

    public String getExecute_time() {
        return execute_time;
    }

    public void setExecute_time(String execute_time) {
        this.execute_time = execute_time;
        execute_time_long = Utils.stringToLong(this.execute_time);
    }

    public void setEnd_time_long(long end_time_long) {
        this.end_time_long = end_time_long;

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(end_time_long);
        end_time = String.format("%4d-%02d-%02d %02d:%02d:%02d", c.get(Calendar.YEAR),
                c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE),
                c.get(Calendar.SECOND));
    }

    public void setEnd_time(String end_time) {
        this.end_time = end_time;
        end_time_long = Utils.stringToLong(end_time);
    }

    public String getEnd_time() {
        return end_time;
    }


    public long getEnd_time_long() {
        return end_time_long;
    }

}
