/*
 * ORMLite row for one queued sync operation. type names the kind of data or request, using the
 * TYPE_ codes. doType says whether it is a create, update, delete or query. content carries the
 * payload. isProcessing marks a row as in progress. time records when the object was built, in
 * milliseconds. The caller must supply duid because it is the primary key and is not generated.
 */
package com.elvarix.model.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = " DataUploadRecord_Table")
public class DataUploadRecord {
    /**
     * Values for doType.
     */
    public static final int DOTYPE_CREATE = 0;
    public static final int DOTYPE_UPDATE = 1;
    public static final int DOTYPE_DELETE = 2;
    public static final int DOTYPE_QUERY = 3;

    /**
     * Values for type; each code is a separate kind of upload or pull.
     */
    public static final int TYPE_PULL_UNIT = 100;
    public static final int TYPE_PULL_USERINFO = 101;
    public static final int TYPE_PULL_EQUIPMENTBINDINGSTATUS = 102;
    public static final int TYPE_PULL_LABCHECKINFO = 103;

    public static final int TYPE_DEFAULT = 20;
    public static final int TYPE_BLOOD_GLUCOSE = 21;

    public static final int TYPE_BLOOD_PRESSURE = 22;
    public static final int TYPE_GLYCATEDHEMOGLOBINS = 23;
    public static final int TYPE_WEIGHT = 25;

    public static final int TYPE_MEDICINE = 31;
    public static final int TYPE_INSULIN = 32;
    public static final int TYPE_ELECTROCARDIOGRM = 63;

    public static final int TYPE_URINEROUTINE = 61;
    public static final int TYPE_BLOODROUTINE = 60;
    public static final int TYPE_LIVERFUNCTION = 62;
    public static final int TYPE_FUNDOSCOPY = 64;
    public static final int TYPE_FOOT = 65;
    public static final int TYPE_SPORT = 40;
    public static final int TYPE_CONTINUOUS_GLUCOSE = 211;
    public static final int TYPE_DIET = 70;
    public static final int TYPE_MEAL = 700;

    public static final int TYPE_EXCH_PLAN = 90;
    public static final int TYPE_EXCH_PLAN_UP_PLANTEMPLATE = 91;
    public static final int TYPE_EXCH_PLAN_START = 92;
    public static final int TYPE_EXCH_PLAN_STOP = 93;
    public static final int TYPE_EXCH_PLAN_RESTART = 921;
    public static final int TYPE_COMM_CHAT = 80;
    public static final int TYPE_UPLOAD_XF_UNDERSTAND = 94;
    public static final int TYPE_UPLOAD_MEDICINE = 95;
    public static final int TYPE_DOWNLOAD_DAILY_SCHEDULE = 96;
    public static final int TYPE_UPDATE_DAILY_SCHEDULE = 97;
    public static final int TYPE_CREATE_UPDATE_FOOD = 98;
    public static final int TYPE_PULL_FOOD_DETAIL = 99;

    public static final int TYPE_EXCH_PLAN_WAITINGCONFIRMATION = 931; // 保存等待接入医生确认状态
    public static final int TYPE_PULLMEDICINEDETAIL = 105;//只做拉取一条indicator
    public static final int TYPE_LABREPORT = 104;//提交手工收集化验单报告

    public static final String uid_tag = "uid";
    public static final String type_tag = "type";
    public static final String duid_tag = "duid";
    public static final String time_tag = "time";
    public static final String isProcessing_tag = "isProcessing";

    @DatabaseField
    public String content;

    @DatabaseField(canBeNull = false)
    public int doType = DOTYPE_CREATE;//Create,Update,Delete

    @DatabaseField
    public boolean isProcessing = false;

    @DatabaseField(canBeNull = false)
    public String uid;

    @DatabaseField(canBeNull = false)
    public int type;

    /**
     * Set to the current time in milliseconds when the object is constructed, not when it is
     * saved.
     */
    @DatabaseField(canBeNull = false)
    public long time = System.currentTimeMillis();

    @DatabaseField(id = true)
    public String duid;

    /**
     * The constructor repeats the false default, so a new record always starts out not in
     * progress.
     */
    public DataUploadRecord() {
        this.isProcessing = false;
    }

}
