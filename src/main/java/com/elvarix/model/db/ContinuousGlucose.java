/*
 * ORMLite row for one continuous glucose reading, keyed by a caller-supplied duid. The reading
 * time is kept twice: as a formatted string and as a long. The two setters keep both forms in step
 * by converting through TimeUtil.
 */
package com.elvarix.model.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvarix.utils.TimeUtil;

@DatabaseTable(tableName = "ContinuousGlucose_Table")
public class ContinuousGlucose {

    public static final String duid_tag = "duid";
    public static final String uid_tag = "uid";
    public static final String type_tag = "type";

    public static final int RG_IS_CGM = 0;
    public static final int RG_IS_REFER = 1;

    @DatabaseField(id = true)
    public String duid;

    @DatabaseField(canBeNull = false)
    public String uid;

    @DatabaseField(canBeNull = false)
    public Integer unit;

    @DatabaseField
    public float current;

    @DatabaseField(canBeNull = false)
    public int referglu;

    @DatabaseField(canBeNull = false)
    public float glycemicIndex;

    @DatabaseField(canBeNull = false)
    public int measure_time;

    public static final String doneTimeLong_tag = "doneTimeLong";
    /**
     * 血糖数据的记录时间
     */
    @DatabaseField(canBeNull = false)
    private String doneTime;

    /**
     * Both time columns are non-nullable. Call setDoneTimeLong or setDoneTimeStr before saving,
     * otherwise doneTime stays null.
     */
    @DatabaseField(canBeNull = false)
    private long doneTimeLong;
    /**
     * Stores the long value and derives the string form from it, so both columns describe the same
     * instant.
     */
    public void setDoneTimeLong(long doneTime) {
        this.doneTimeLong = doneTime;
        this.doneTime = TimeUtil.getYYYYMMDDHHmmss(doneTime);
    }
    /**
     * Mirror of setDoneTimeLong: the string is stored and the long is parsed from it.
     */
    public void setDoneTimeStr(String doneTime){
        this.doneTime = doneTime;
        this.doneTimeLong = TimeUtil.getLongFromYYYYMMDDHHmmss(doneTime);
    }

    public String getDoneTimeStr(){
        return doneTime;
    }

    public long getDoneTimeLong(){
        return doneTimeLong;
    }




}
