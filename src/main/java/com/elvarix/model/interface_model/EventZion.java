/*
 * Persists one planned home event as an ORMLite row keyed by duid, with its details held in a
 * linked EventContent row that is loaded along with it. The static copy helpers duplicate an
 * event, either into a fresh object or into an existing one whose content object is kept. getTime,
 * hasDone and the meal checks all read that linked content. getTypeTitle maps a type code to a
 * display title, and formExamineReport turns two of the type codes into an upload payload filled
 * from Config and DuidUtil values.
 */
package com.elvarix.model.interface_model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvarix.config.Config;
import com.elvarix.model.HomeEvent;
import com.elvarix.utils.DuidUtil;

@DatabaseTable(tableName = "EventZion_Table")
public class EventZion extends HomeEvent {
    /**
     * Type codes stored in the type column. getTypeTitle switches on the same numbers written as
     * literals, and formExamineReport switches on these constants, so changing a value here means
     * changing the matching case labels too.
     */
    public final static int TYPE_MEDICINE = 31;
    public final static int TYPE_INSULIN = 32;
    public final static int TYPE_BLOOD_GLUCOSE = 21;
    public final static int TYPE_BLOOD_PRESSURE = 22;
    public final static int TYPE_WEIGHT = 25;
    public final static int TYPE_SPORT = 40;
    public final static int TYPE_GLYCATEDHEMOGLOBINS = 23;
    public final static int TYPE_URINEROUTINE = 61;//检查尿常规
    public final static int TYPE_BLOODROUTINE = 60;//检查血常规
    public final static int TYPE_LIVERFUNCTION = 62;//检查肝功能
    public final static int TYPE_FUNDOSCOPY = 64;//检查眼底
    public final static int TYPE_FOOT = 65;//检查足底
    public final static int TYPE_ELECTROCARDIOGRM = 63;//检查心电图

    public final static int TYPE_DIET = 70;//饮食


    /**
     * Column names as strings, for building ORMLite queries against this table.
     */
    public static final String duid_tag = "duid";
    public static final String uid_tag = "uid";
    public static final String type_tag = "type";
    public static final String planId_tag = "planId";
    public static final String isDeleted_tag = "isDeleted";

    @DatabaseField(canBeNull = false)
    public String uid;

    /**
     * The primary key is set by the caller, not generated, so two events with the same duid map to
     * one row.
     */
    @DatabaseField(id = true)
    public String duid;

    @DatabaseField(canBeNull = false, defaultValue = "false")
    public Boolean isDeleted;

    @DatabaseField(canBeNull = false)
    public String planId;

    @DatabaseField(canBeNull = false)
    public Integer type;

    /**
     * Stored as a foreign key. With foreignAutoRefresh, ORMLite loads the whole EventContent when
     * this row is read, and the methods below rely on that.
     */
    @DatabaseField(canBeNull = false, foreignAutoRefresh = true, foreign = true)
    public EventContent content;

    @DatabaseField
    public String detail_id;

    /**
     * Builds a new event whose content comes from EventContent.getCopy. detail_id is not copied
     * and stays null.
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
     * 将from的字段复制到to，content按字段复制到to已有的content中
     *
     * @param from
     * @param to
     */
    public static void copy(EventZion from, EventZion to) {
        // Writes into to in place but leaves its own uid and detail_id unchanged. to keeps its
        // existing content object as the target of the field copy.
        to.duid = from.duid;
        to.isDeleted = from.isDeleted;
        to.planId = from.planId;
        to.type = from.type;

        EventContent.copy(from.content, to.content);
    }

    @Override
    public String toString() {
        return "EventZion [uid=" + uid + ", type=" + type + ", duid=" + duid + ", planId=" + planId + ", isDeleted="
                + isDeleted + ", content=" + content + "]";
    }

    @Override
    public Long getTime() {
        // Unlike hasDone, this reads content with no null check, so content must be loaded before
        // it is called.
        return content.getDoneTimeLong();
    }

    @Override
    public boolean hasDone() {
        // Gives false when content is null, or when isDone is null or false.
        return content != null && Boolean.TRUE.equals(content.isDone);
    }

    public boolean isBeforMeal() {
        // True when the context matches before-meal or fasting (ignoring case), or when
        // measure_time is 1, 2, 4, 6, 8 or 9. A null context gives false even if measure_time
        // matches, because the null check guards the whole expression.
        return content.context != null &&
                (content.context.equalsIgnoreCase(EventContent.BEFORMEAL) ||
                        content.context.equalsIgnoreCase(EventContent.FASTING) ||
                        content.measure_time==1||
                        content.measure_time==2||
                        content.measure_time==4||
                        content.measure_time==6||
                        content.measure_time==8||
                        content.measure_time==9);
    }

    public boolean isAfterMeal() {
        // Only the context string decides here and measure_time plays no part. A null context
        // gives false.
        return content.context != null && content.context.equalsIgnoreCase(EventContent.AFTERMEAL);
    }

    public static String getTypeTitle(int type) {
        String t;
        // Codes 70 and 63 (TYPE_DIET, TYPE_ELECTROCARDIOGRM) have no case here, so they and any
        // unlisted code fall to the default title.
        switch (type) {
            case 31:
                t = "\u670d\u836f";
                break;
            case 32:
                t = "\u6ce8\u5c04\u80f0\u5c9b\u7d20";
                break;
            case 21:
                t = "\u6d4b\u91cf\u8840\u7cd6";
                break;
            case 22:
                t = "\u6d4b\u91cf\u8840\u538b";
                break;
            case 25:
                t = "\u8eab\u9ad8\u4f53\u91cd";
                break;
            case 40:
                t = "\u8fd0\u52a8";
                break;
            case 23:
                // This title holds a line break, so it is shown on two lines.
                t = "\u6d4b\u91cf\n\u7cd6\u5316\u8840\u7ea2\u86cb\u767d";
                break;
            case 60:
                t = "\u68c0\u67e5\u8840\u5e38\u89c4";
                break;
            case 61:
                t = "\u68c0\u67e5\u5c3f\u5e38\u89c4";
                break;
            case 62:
                t = "\u68c0\u67e5\u809d\u529f\u80fd";
                break;
            case 64:
                t = "\u68c0\u67e5\u773c\u5e95";
                break;
            case 65:
                t = "\u68c0\u67e5\u8db3\u5e95";
                break;
            default:
                t = "\u4e00\u822c\u68c0\u67e5";
                break;
        }
        return t;
    }

    /**
     * Only the glycated-hemoglobin and weight types fill the report. For any other type the new
     * ExamineReport comes back with none of these fields set. Both cases set the same header
     * fields and differ only in tag and data.
     */
    public ExamineReport formExamineReport() {
        ExamineReport examineReport = new ExamineReport();
        // type is unboxed by the switch, so a null type throws NullPointerException.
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
                // Keeps the first ten characters of the done-time string. That string must be at
                // least ten characters long, or substring throws.
                examineReport.content.examine_time = content.getDoneTime().substring(0, 10);
                // Concatenating with an empty string turns the value into its text form.
                examineReport.content.data = content.HbA1c + "";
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
                examineReport.content.data = content.weight + "";
                break;
        }
        return examineReport;
    }


}
