/*
 * Stores one scheduled or recorded health event as an ORMLite row keyed by duid, with its measured
 * values in a linked EventContent row that is loaded along with it. The integer type code drives
 * the lookup helpers: getTypeTitle maps a code to a Chinese title, getImageResourceByEvent maps it
 * to a done or undone icon, and getTypeFromTag turns a tag string back into a code.
 * formExamineReport packs HbA1c and weight events into an upload report. content must be assigned
 * before getTime, getBriefStr or the meal-timing checks are called, while hasDone returns false
 * when it is null.
 */
package com.elvarix.model.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvarix.R;
import com.elvarix.config.Config;
import com.elvarix.model.HomeEvent;
import com.elvarix.model.interface_model.ExamineReport;
import com.elvarix.model.interface_model.ExamineReportContent;
import com.elvarix.utils.DuidUtil;

@DatabaseTable(tableName = "EventZion_Table")
public class EventZion extends HomeEvent {
    /**
     * Type codes stored in the type column; a code with no case in one of the switches below takes
     * that switch's default branch.
     */
    public static final int TYPE_MEDICINE = 31;
    public static final int TYPE_INSULIN = 32;
    public static final int TYPE_BLOOD_GLUCOSE = 21;
    public static final int TYPE_CONTINUOUS_GLUCOSE = 211;
    public static final int TYPE_BLOOD_PRESSURE = 22;
    public static final int TYPE_GLYCATEDHEMOGLOBINS = 23;
    public static final int TYPE_WEIGHT = 25;
    public static final int TYPE_MEAL = 700;
    public static final int TYPE_SPORT = 40;
    public static final int TYPE_DIET = 70;
    public static final int TYPE_DEFAULT = 20;

    //检查项
    public static final int TYPE_BLOODROUTINE = 60;
    public static final int TYPE_URINEROUTINE = 61;
    public static final int TYPE_LIVERFUNCTION = 62;
    public static final int TYPE_ELECTROCARDIOGRM = 63;
    public static final int TYPE_FUNDOSCOPY = 64;
    public static final int TYPE_FOOT = 65;

    /**
     * Column names for ORMLite queries; each matches its field name, which ORMLite uses as the
     * default column name.
     */
    public static final String uid_tag = "uid";
    public static final String type_tag = "type";
    public static final String duid_tag = "duid";
    public static final String planId_tag = "planId";
    public static final String isDeleted_tag = "isDeleted";
    /**
     * Primary key; the int constructor fills it from DuidUtil.getDuid().
     */
    @DatabaseField(id = true)
    public String duid;
    @DatabaseField(canBeNull = false)
    public String uid;
    @DatabaseField(canBeNull = false)
    public Integer type;
    @DatabaseField(canBeNull = false)
    public String planId;
    /**
     * The column default is false, and the int constructor also sets false explicitly.
     */
    @DatabaseField(canBeNull = false, defaultValue = "false")
    public Boolean isDeleted;
    /**
     * foreignAutoRefresh makes ORMLite load the full EventContent row when this row is read,
     * instead of leaving only its id filled.
     */
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true)
    public EventContent content;
    @DatabaseField
    public String detail_id;

    /**
     * Builds a new EventZion with duid, isDeleted, planId, type and uid copied, and content copied
     * through EventContent.getCopy; detail_id is not carried over.
     */
    public static EventZion getCopy(EventZion from) {
        EventZion e = new EventZion();
        e.duid = from.duid;
        e.isDeleted = from.isDeleted;
        e.planId = from.planId;
        e.type = from.type;
        e.uid = from.uid;
        e.content = EventContent.getCopy(from.content);
        return e;
    }

    /**
     * Overwrites to's duid, isDeleted, planId and type in place and hands both content objects to
     * EventContent.copy; to.uid and to.detail_id keep their old values.
     */
    public static void copy(EventZion from, EventZion to) {
        to.duid = from.duid;
        to.isDeleted = from.isDeleted;
        to.planId = from.planId;
        to.type = from.type;
        EventContent.copy(from.content, to.content);
    }

    @Override
    public String toString() {
        return "EventZion [uid=" + uid + ", type=" + type + ", duid=" + duid
                + ", planId=" + planId + ", isDeleted=" + isDeleted
                + ", content=" + content + "]";
    }

    /**
     * Counts as pre-meal if context is BeforeMeal or Fasting (case-insensitive) or measure_time is
     * 1, 2, 4, 6 or 9; a null context gives false even when measure_time matches, because the null
     * check guards the whole expression.
     */
    public boolean isBeforMeal() {
        return content.context !=null && (content.context.equalsIgnoreCase("BeforeMeal") || content.context.equalsIgnoreCase("Fasting") ||
                content.measure_time == 1 || content.measure_time == 2 || content.measure_time == 4 || content.measure_time == 6 || content.measure_time == 9);
    }

    public boolean isBeforeSleep() {
        return content.context != null && content.context.equalsIgnoreCase("BeforeBedtime") || content.measure_time == 8;
    }

    public boolean isAfterMeal() {
        return content.context != null && content.context.equalsIgnoreCase("AfterMeal") || content.measure_time == 3 ||content.measure_time == 5 ||content.measure_time == 7;
    }

    /**
     * Maps a type code to its Chinese display title. Codes without a case, such as
     * TYPE_ELECTROCARDIOGRM (63), TYPE_DIET or TYPE_DEFAULT, all get the general-examination title
     * from the default branch. The HbA1c title contains a newline, so it renders on two lines.
     */
    public static String getTypeTitle(int type) {
        String t = "";
        switch (type) {
            case TYPE_BLOOD_GLUCOSE:
                t = "测量血糖";
                break;
            case EventZion.TYPE_BLOOD_PRESSURE:
                t = "测量血压";
                break;
            case EventZion.TYPE_WEIGHT:
                t = "身高体重";
                break;
            case EventZion.TYPE_SPORT:
                t = "运动";
                break;
            case EventZion.TYPE_GLYCATEDHEMOGLOBINS:
                t = "测量\n糖化血红蛋白";
                break;
            case EventZion.TYPE_MEDICINE:
                t = "服药";
                break;
            case EventZion.TYPE_INSULIN:
                t = "注射胰岛素";
                break;
            case EventZion.TYPE_BLOODROUTINE:
                t = "检查血常规";
                break;
            case EventZion.TYPE_URINEROUTINE:
                t = "检查尿常规";
                break;
            case EventZion.TYPE_LIVERFUNCTION:
                t = "检查肝功能";
                break;
            case EventZion.TYPE_FUNDOSCOPY:
                t = "检查眼底";
                break;
            case EventZion.TYPE_FOOT:
                t = "检查足底";
                break;
            default:
                t = "一般检查";
                break;
        }
        return t;
    }

    /**
     * Only TYPE_GLYCATEDHEMOGLOBINS and TYPE_WEIGHT fill the report. Both set report type 112 plus
     * version, pid and token from Config, and they differ only in tag and data. Any other type
     * returns a new ExamineReport with nothing assigned.
     */
    public ExamineReport formExamineReport() {
        ExamineReport examineReport = new ExamineReport();
        switch (type) {
            case EventZion.TYPE_GLYCATEDHEMOGLOBINS:
                examineReport.type = 112;
                examineReport.version = Config.getVersion();
                examineReport.pid = DuidUtil.getPid();
                examineReport.token = Config.getToken();
                examineReport.content = new ExamineReportContent();
                examineReport.content.unique_identifier = duid;
                examineReport.content.uid = Config.getUid();
                examineReport.content.tag = "GlycatedHemoglobins";
                // Keeps the first ten characters of the done-time string as the examine date; a
                // string shorter than ten characters throws StringIndexOutOfBoundsException.
                examineReport.content.examine_time = content.getDoneTime().substring(0, 10);
                // Concatenating with an empty string turns the number into its decimal text.
                examineReport.content.data = content.HbA1c +"";
                break;
            case EventZion.TYPE_WEIGHT:
                examineReport.type = 112;
                examineReport.version = Config.getVersion();
                examineReport.pid = DuidUtil.getPid();
                examineReport.token = Config.getToken();
                examineReport.content = new ExamineReportContent();
                examineReport.content.unique_identifier = duid;
                examineReport.content.uid = Config.getUid();
                examineReport.content.tag = "Weight";
                examineReport.content.examine_time = content.getDoneTime().substring(0, 10);
                examineReport.content.data = content.weight +"";
                break;
            default:
                break;
        }
        return examineReport;
    }

    public EventZion() {
    }

    /**
     * Creates a fresh event for the current user: not deleted, empty planId, uid from Config and a
     * newly generated duid. content stays null until the caller sets it.
     */
    public EventZion(int type) {
        this();
        this.isDeleted = false;
        this.type = type;
        this.planId = "";
        this.uid = Config.getUid();
        this.duid = DuidUtil.getDuid();
    }

    @Override
    public Long getTime() {
        return content.getDoneTimeLong();
    }

    /**
     * A missing content counts as not done, so getImageResourceByEvent picks the undone icon
     * without touching content.
     */
    @Override
    public boolean hasDone() {
        if (content != null) {
           return content.isDone;
        } else {
           return false;
        }
    }

    /**
     * Builds a one-line summary for glucose and sport events only; every other type yields an
     * empty string. Glucose shows the done time, the context text and the value to one decimal, so
     * 5.67 becomes 5.7. Sport shows the intensity, then the duration in minutes.
     */
    public String getBriefStr(){
        StringBuilder sb = new StringBuilder();
        switch (type){
            case EventZion.TYPE_BLOOD_GLUCOSE:
                sb.append(content.getDoneTimeDisplay()).append(" ").append(content.getContextString()).append(" ").append(String.format("%.1f", content.glycemicIndex));
                break;
            case EventZion.TYPE_SPORT:
                sb.append(content.getSportIntencityS()).append(" ").append(content.sport_duration).append("分钟");
                break;
            default:
                break;
        }
        return sb.toString();
    }

    /**
     * For done events the emotion face is tried first: Great, Fine and NotGood (case-insensitive)
     * return their face icons. Any other status, or no emotion, falls through to the done icon for
     * the type. Undone events never read content. Types without a case, such as the examination
     * codes, use the examine icons.
     */
    public static int getImageResourceByEvent(EventZion e) {
        int i;
        if(e.hasDone()){
            if (e.content.emotion != null) {
                if (e.content.emotion.status.equalsIgnoreCase("Great")) {
                    return R.drawable.face_icon_good;
                }
                if (e.content.emotion.status.equalsIgnoreCase("Fine")) {
                    return R.drawable.face_icon_normal;
                }
                if (e.content.emotion.status.equalsIgnoreCase("NotGood")) {
                    return R.drawable.face_icon_bad;
                }
            }
            switch (e.type) {
                case EventZion.TYPE_BLOOD_GLUCOSE:
                    i = R.drawable.xuetang_done;
                    break;
                case EventZion.TYPE_BLOOD_PRESSURE:
                    i = R.drawable.xueya_done;
                    break;
                case EventZion.TYPE_GLYCATEDHEMOGLOBINS:
                    i = R.drawable.xuehongdanbai_done;
                    break;
                case EventZion.TYPE_WEIGHT:
                    i = R.drawable.bmi_done;
                    break;
                case EventZion.TYPE_MEDICINE:
                    i = R.drawable.medicine_done;
                    break;
                case EventZion.TYPE_INSULIN:
                    i = R.drawable.insulin_done;
                    break;
                case EventZion.TYPE_SPORT:
                    i = R.drawable.sport_done;
                    break;
                case EventZion.TYPE_DIET:
                    i = R.drawable.food_done;
                    break;
                default:
                    i = R.drawable.examine_done;
                    break;
            }
        }else {
            switch (e.type) {
                case EventZion.TYPE_BLOOD_GLUCOSE:
                    i = R.drawable.xuetang_undone;
                    break;
                case EventZion.TYPE_BLOOD_PRESSURE:
                    i = R.drawable.xueya_undone;
                    break;
                case EventZion.TYPE_GLYCATEDHEMOGLOBINS:
                    i = R.drawable.xuehongdanbai_undone;
                    break;
                case EventZion.TYPE_WEIGHT:
                    i = R.drawable.bmi_undone;
                    break;
                case EventZion.TYPE_MEDICINE:
                    i = R.drawable.medicine_undone;
                    break;
                case EventZion.TYPE_INSULIN:
                    i = R.drawable.insulin_undone;
                    break;
                case EventZion.TYPE_SPORT:
                    i = R.drawable.sport_undone;
                    break;
                case EventZion.TYPE_DIET:
                    i = R.drawable.food_undone;
                    break;
                default:
                    i =R.drawable.examine_undone;
                    break;
            }
        }
        return i;
    }

    /**
     * Turns a tag string back into a type code: BloodGlucose, BloodPressure, Weight and
     * GlycatedHemoglobins map to their codes, and any other tag maps to TYPE_DEFAULT (20). A null
     * tag throws NullPointerException, since a switch on a String dereferences it.
     */
    public static int getTypeFromTag(String tag) {
        int i;
        switch (tag) {
            case "BloodGlucose":
                i = EventZion.TYPE_BLOOD_GLUCOSE;
                break;
            case "BloodPressure":
                i = EventZion.TYPE_BLOOD_PRESSURE;
                break;
            case "Weight":
                i = EventZion.TYPE_WEIGHT;
                break;
            case "GlycatedHemoglobins":
                i = EventZion.TYPE_GLYCATEDHEMOGLOBINS;
                break;
            default:
                i = EventZion.TYPE_DEFAULT;
                break;
        }
        return i;
    }
}
