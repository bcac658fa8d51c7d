/*
 * ORMLite row for a plan given to a patient. It points to a Plan_Template through a foreign field
 * that is auto-refreshed, and holds execution state, cycle settings and start, execute and end
 * times. Each time is stored twice, as a "yyyy-MM-dd HH:mm:ss" string and as epoch milliseconds,
 * and each setter recomputes the other form. Static helpers read the template's first detail to
 * get the meal slot, time offset, time text, medicines and a display title. They also combine the
 * weekday of every detail into a bitmask through TreatmentItemActivity.DAYWEEKMASK.
 */
package com.elvarix.model.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvarix.act.TreatmentItemActivity;
import com.elvarix.model.interface_model.BaseModel;
import com.elvarix.utils.Utils;

import java.util.Calendar;
import java.util.Collection;

/**
 * 完整的疗法
 *
 */
@DatabaseTable(tableName = "Plan_Whole_table")
public class Plan_Whole implements BaseModel {
    public static final String uid_tag = "uid";
    public static final String patient_uid_tag = "patient_uid";
    /**
     * The value names the "plan" column, not the plan_template foreign column, which has its own
     * tag below.
     */
    public static final String plan_template_uid_tag = "plan";

    public static final String plan_template_tag = "plan_template";
    public static final String default_7perDay_prefix = "default_send_7perDay_";
    public static final String default_3perDay_prefix = "default_send_3perDay_";
    public static final String default_4perWeek_prefix = "default_send_4perWeek_";
    public static final String default_3pairsPerWeek_prefix = "default_send_3pairsPerWeek_";
    public static final String fixed_uid_tag = "fixed_uid";
    public static final String execute_type_tag = "execute_type";
    public static final String start_time_long_tag = "start_time_long";
    /**
     * Codes stored in cycle_type; only CYCLE_TYPE_NOCYCLE is tested in this class.
     */
    public static final int CYCLE_TYPE_NOCYCLE = 0;  //不循环
    public static final int CYCLE_TYPE_CYCLE = 1;  //正常循环
    public static final int CYCLE_TYPE_INFINITYCYCLE = 2;  //无限循环
    /**
     * Codes stored in execute_type.
     */
    public static final int EXECUTE_TYPE_ACCEPT = 0;  //接受激活
    public static final int EXECUTE_TYPE_DENY = 1;  //拒绝 放弃
    public static final int EXECUTE_TYPE_WAITINGCONFIRMATION = 2;  //待确认
    public static final int EXECUTE_TYPE_DONE = 3;  //执行完成
    /**
     * These reuse the values of EXECUTE_TYPE_ACCEPT (0) and EXECUTE_TYPE_DONE (3), so a stored
     * value cannot tell the pairs apart.
     */
    public static final int EXECUTE_TYPE_ACCEPT_ACTIVATED = 0;  //接受 激活
    public static final int EXECUTE_TYPE_ACCEPT_NOT_ACTIVATED = 3;  //接受 未激活
    /**
     * Marker value for cycle_count.
     */
    public static final int CYCLE_COUNT_INFINITY = -1;  //无限循环(终止记录为-1)
    /**
     * uid string PK
     */
    @DatabaseField(id = true)
    public String uid;
    /**
     * patient_uid string
     */
    @DatabaseField(canBeNull = false)
    public String patient_uid;
    /**
     * fixed_uid string
     */
    @DatabaseField()
    public String fixed_uid;
    /**
     * doctor_uid string
     */
    @DatabaseField()
    public String doctor_uid;
    /**
     * plan_template object
     */
    @DatabaseField(foreign = true, canBeNull = false, foreignAutoRefresh = true)
    public Plan_Template plan_template;
    /**
     * execute_type int
     */
    @DatabaseField(canBeNull = false)
    public Integer execute_type;
    /**
     * cycle_type int
     */
    @DatabaseField(canBeNull = false)
    public Integer cycle_type;
    /**
     * cycle_count int
     */
    @DatabaseField
    public Integer cycle_count;
    /**
     * interval int
     */
    @DatabaseField
    public Integer interval;
    /**
     * start_time
     */
    @DatabaseField
    public String start_time;
    /**
     * Millisecond form of start_time; the two stay in step only when set through the setters, not
     * by assigning the fields directly.
     */
    @DatabaseField
    public Long start_time_long;
    /**
     * execute_time
     */
    @DatabaseField
    public String execute_time;
    @DatabaseField
    public Long execute_time_long;
    /**
     * end_time
     */
    @DatabaseField
    public String end_time;
    @DatabaseField
    public Long end_time_long;
    /**
     * plan 计划
     */

    @DatabaseField
    public String plan;
    /**
     * send_time
     */
    @DatabaseField
    public String send_time;

    /**
     * end_user
     */
    @DatabaseField
    public String end_user;

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static boolean isPlanRandom(Plan_Whole plan) {
        // The Integer plan_type is unboxed, so a null plan_type or a null template throws.
        return Plan_Template.PLAN_TYPE_RANDOM == plan.plan_template.plan_type;
    }

    public static boolean isPlanOnce(Plan_Whole plan) {
        return plan.cycle_type == Plan_Whole.CYCLE_TYPE_NOCYCLE;
    }

    public static int getMealFromPlan(Plan_Whole treatPlan) {
        // If details is empty, toArray fills the one-slot array with null, and reading
        // daily_schedule then throws. "First" means first in the collection's iteration order.
        Plan_Detail[] details = treatPlan.plan_template.details.toArray(new Plan_Detail[1]);
        // 0 means a custom time; getTreatmentTitle treats 1 to 4 as breakfast, lunch, dinner and
        // sleep.
        return details[0].daily_schedule;
    }


    public static int getTimeOffset(Plan_Whole treatPlan) {

        // 自定义时间 (0) 没有偏移
        if (getMealFromPlan(treatPlan) == 0) {
            // A custom-time plan returns 1 here without reading the detail's time_offset.
            return 1;
        } else {
            Plan_Detail[] details = treatPlan.plan_template.details.toArray(new Plan_Detail[1]);
            return details[0].time_offset;
        }

    }

    public static String getTimeOfTreatPlan(Plan_Whole treatPlan) {
        if (getMealFromPlan(treatPlan) == 0) {
            Plan_Detail[] details = treatPlan.plan_template.details.toArray(new Plan_Detail[1]);
            // Custom time: the detail's own time string is returned as stored.
            return details[0].time;
        } else {
            // Otherwise TimePoint gives the base time of the meal slot, and
            // getTimeStringFromOffset shifts it by the detail's time_offset.
            return TimePoint.getTimeStringFromOffset(TimePoint.getTimePointString(getMealFromPlan(treatPlan)), getTimeOffset(treatPlan));
        }
    }

    public static int getWeekDayRepeatMode(Plan_Whole treatPlan) {
        int res = 0;
        if (treatPlan.plan_template.plan_mode == Plan_Template.PLAN_MODE_DAILY) {
            // 0x7f sets the seven low bits, one per weekday, so a daily plan counts as every day.
            // Modes other than daily and weekly return 0.
            res = 0x7f;
        } else if (treatPlan.plan_template.plan_mode == Plan_Template.PLAN_MODE_WEEKLY) {
            for (Plan_Detail detail : treatPlan.plan_template.details) {
                // Each detail's day_week indexes DAYWEEKMASK, and the masks are ORed together, so
                // duplicate weekdays collapse into one bit.
                res |= TreatmentItemActivity.DAYWEEKMASK[detail.day_week];
            }
        }
        return res;
    }

    public static String getWeekDayRepeatModeString(Plan_Whole treatPlan) {
        String[] weekdays = new String[]{"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
        int mode = getWeekDayRepeatMode(treatPlan);
        String res = "";
        // All seven bits give "每天". Otherwise each set mask index i adds weekdays[i], starting
        // from Sunday. For example, the masks at indexes 1 and 3 give "周一 周三 " with a trailing
        // space, and a mask of 0 gives "".
        if (mode == 0x7f) {
            res = "每天";
        } else {
            for (int i = 0; i < TreatmentItemActivity.DAYWEEKMASK.length; i++) {
                if ((TreatmentItemActivity.DAYWEEKMASK[i] & mode) != 0) {
                    res += weekdays[i] + " ";
                }
            }
        }
        return res;
    }

    public static boolean getIsDidongSet(Plan_Whole oldPlan) {
        // True only for execute_type 0, which is also EXECUTE_TYPE_ACCEPT_ACTIVATED; a null
        // execute_type throws on unboxing.
        return oldPlan.execute_type == EXECUTE_TYPE_ACCEPT;
    }

    public static Collection<MedicineDose> getMedicionDosesFromPlan(Plan_Whole plan) {
        Plan_Detail[] details = plan.plan_template.details.toArray(new Plan_Detail[1]);
        // Only the first detail's medicines are returned, with the same empty-collection behaviour
        // as getMealFromPlan.
        return details[0].medicines;
    }


    static private boolean isPatientPublic(Plan_Whole plan) {
        return false;
    }

    static public String getTreatmentTitle(Plan_Whole plan) {
        String title = "";
        // Meal 0 gives "自定义时间(time)". Meals 1 to 4 get a label, then an offset suffix, then the
        // computed time in parentheses. A meal above 4 gets only the suffix and the time.
        int meal = getMealFromPlan(plan);
        if (meal == 0) {
            title = "自定义时间" + "(" + getTimeOfTreatPlan(plan) + ")";
        } else {
            int offset = getTimeOffset(plan);
            if (meal == 1) {
                title = "早餐";
            } else if (meal == 2) {
                title = "午餐";
            } else if (meal == 3) {
                title = "晚餐";
            } else if (meal == 4) {
                title = "睡觉";
            }
            // Offset 0 adds "随餐" for every meal except sleep (4), which keeps just its label.
            if (offset == 0) {
                if (meal != 4) {
                    title += "随餐";
                }
            } else {
                // The offset is negated for display. For example, meal 1 with offset -30 gives
                // "早餐前30分钟(...)".
                title += "前" + (-offset) + "分钟";
            }
            title += "(" + TimePoint.getTimeStringFromOffset(TimePoint.getTimePointString(meal), offset) + ")";
        }

        return title;
    }

    // fixed_uid 的最后一位数字，解析失败时为 0
    public int getFixedID() {
        int res;
        try {
            // Only the last character is parsed, so a fixed_uid ending in "12" gives 2. A null or
            // empty fixed_uid, or a non-digit last character, lands in the catch and gives 0.
            res = Integer.parseInt(fixed_uid.substring(fixed_uid.length() - 1));
        } catch (Exception e) {
            res = 0;
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Checks the required fields of this row and its template. plan_template is dereferenced
     * without a null check, so a missing template throws instead of returning false.
     */
    public boolean isValidPersonalPlan() {
        if (uid == null || plan == null)
            return false;
        if (execute_type == null)
            return false;
        if (cycle_type == null)
            return false;
        if (cycle_count == null)
            return false;
        if (patient_uid == null)
            return false;
        if (plan_template.plan_mode == null)
            return false;
        if (plan_template.plan_title == null)
            return false;
        if (plan_template.uid == null)
            return false;
        if (plan_template.plan_type == null)
            return false;
        // Random-type plans may have no details; every other type needs at least one.
        if (!isPlanRandom(this))
            if (plan_template.details == null || plan_template.details.size() <= 0)
                return false;
        if (plan_template.details != null) {
            // Each detail needs types and plan.
            for (Plan_Detail detail : plan_template.details) {
                if (detail.types == null)
                    return false;
                if (detail.plan == null)
                    return false;
                // A detail also passes if any one of day, month, year, day_week or time is set.
                if (detail.day == null && detail.month == null && detail.year == null)
                    if (detail.day_week == null)
                        if (detail.time == null)
                            return false;
            }
        }
        return true;
    }

    public String formModeString() {
        StringBuilder sb = new StringBuilder();
        // cycle_type is unboxed, so a null value throws.
        if (cycle_type == Plan_Whole.CYCLE_TYPE_NOCYCLE) {
            sb.append("仅一次");
        } else {
            sb.append("每");
            // The interval is shown only when above 1. Interval 2 with daily mode gives "每2天";
            // null or 1 gives "每天". PLAN_MODE_N_MONTHLY adds no unit.
            if (interval != null && interval > 1) {
                sb.append(interval);
            }
            switch (plan_template.plan_mode) {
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
            }
        }
        return sb.toString();
    }

    public long getStart_time_long() {
        // Unboxes the Long, so a row with no start_time_long throws here.
        return start_time_long;
    }

    public void setStart_time_long(long start_time_long) {
        this.start_time_long = start_time_long;
        // Calendar.getInstance() uses the default time zone and locale. MONTH is zero-based, hence
        // +1. "%4d" pads the year with spaces, not zeros.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(start_time_long);
        this.start_time = String.format("%4d-%02d-%02d %02d:%02d:%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
        // The string is parsed with the same pattern that the long setter writes, so both forms
        // describe one instant.
        this.start_time_long = Utils.stringToLong("yyyy-MM-dd HH:mm:ss", start_time);
    }

    public String getStart_time() {
        return start_time;
    }

    public long getExecute_time_long() {
        return execute_time_long;
    }

    /**
     * Same conversion as setStart_time_long, applied to the execute time.
     */
    public void setExecute_time_long(long execute_time_long) {
        this.execute_time_long = execute_time_long;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(execute_time_long);
        this.execute_time = String.format("%4d-%02d-%02d %02d:%02d:%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));

    }

    public String getExecute_time() {
        return execute_time;
    }

    public void setExecute_time(String execute_time) {
        this.execute_time = execute_time;
        // Recomputes the millisecond form from the new string with the shared pattern.
        this.execute_time_long = Utils.stringToLong("yyyy-MM-dd HH:mm:ss", execute_time);
    }

    /**
     * Same conversion as setStart_time_long, applied to the end time.
     */
    public void setEnd_time_long(long end_time_long) {
        this.end_time_long = end_time_long;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(end_time_long);
        this.end_time = String.format("%4d-%02d-%02d %02d:%02d:%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));

    }

    public void setEnd_time(String end_time) {
        this.end_time = end_time;
        // Recomputes the millisecond form from the new string with the shared pattern.
        this.end_time_long = Utils.stringToLong("yyyy-MM-dd HH:mm:ss", end_time);
    }

    public String getEnd_time() {
        return end_time;
    }

    public long getEnd_time_long() {
        return end_time_long;
    }

    public int getCircleInterval() {
        // Null, 0 or a negative interval gives 1; an interval of 3 gives 3.
        return interval != null && interval > 0 ? interval : 1;
    }


}
