/*
 * Tracks, for each user and each data class, the latest server update time. The value lives in one
 * ORMLite row per uid and class simple name, with a static in-memory map in front as a cache.
 * getDataTypeUpdate reads through the cache and creates a default row on a miss. setDataTypeUpdate
 * writes, but only moves the time forward. Both methods key the row by an id built from the seed
 * "uid-SimpleName".
 */
package com.elvarix.model.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvarix.config.Config;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.TimeUtil;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

@DatabaseTable(tableName = "DataUpdateRecord_Table")
public class DataUpdateRecord {
    /**
     * Starting time given to new rows before any update is recorded.
     */
    private static String ORIGINTIME = "2013-01-01 00:00:00";
    /**
     * Cache from row id to update time. It is static, so it is shared by all callers and outlives
     * any single record.
     */
    private static Map<String, String> typeToUpdateTime = new HashMap<String, String>();
    /**
     * With useGetSet, ORMLite reads the id through getDuid, which rebuilds it from uid and
     * dataType, so the stored key follows those two fields.
     */
    @DatabaseField(id = true, useGetSet = true)
    public String duid;
    /**
     * uid and dataType form a unique pair, which allows one row per user and data class.
     */
    @DatabaseField(canBeNull = false, uniqueCombo = true, uniqueIndexName = "uid_dataType")
    public String uid;
    @DatabaseField(canBeNull = false, uniqueCombo = true, uniqueIndexName = "uid_dataType")
    public String dataType;
    @DatabaseField(canBeNull = false)
    public String updateTime = ORIGINTIME;

    public DataUpdateRecord() {
    }

    public DataUpdateRecord(Class o) {
        this.uid = Config.getUid();
        this.dataType = o.getSimpleName();
        this.duid = DuidUtil.getUUIDFromSeed(uid + '-' + dataType);
        this.updateTime = ORIGINTIME;
    }

    public String getDuid() {
        return DuidUtil.getUUIDFromSeed(uid + '-' + dataType);
    }

    public void setDuid(String duid) {
        this.duid = duid;
    }

    /**
     * On a cache miss, this loads the row, or creates and saves one set to ORIGINTIME, then caches
     * the time. If an SQLException occurs, nothing is cached and the method returns null.
     */
    public static String getDataTypeUpdate(Class o) {
        String tduid = DuidUtil.getUUIDFromSeed(Config.getUid() + '-' + o.getSimpleName());
        if (!typeToUpdateTime.containsKey(tduid)) {
            try {
                DataUpdateRecord record = (DataUpdateRecord) Config.getDatabaseHelper(Config.getApplicationContext()).getDataUpdateRecordDao().queryForId(tduid);
                if (record == null) {
                    record = new DataUpdateRecord(o);
                    Config.getDatabaseHelper(Config.getApplicationContext()).getDataUpdateRecordDao().createOrUpdate(record);
                }
                typeToUpdateTime.put(tduid, record.updateTime);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return typeToUpdateTime.get(tduid);
    }

    /**
     * Moves the time only forward. When the stored time is later than the new one, the stored time
     * is kept and re-cached instead. An equal or later new time is saved and cached.
     */
    public static void setDataTypeUpdate(Class o, String updateTime) {
        DataUpdateRecord record = new DataUpdateRecord(o);
        try {
            DataUpdateRecord recordInDB = (DataUpdateRecord) Config.getDatabaseHelper(Config.getApplicationContext()).getDataUpdateRecordDao().queryForId(record.duid);
            if(recordInDB != null && TimeUtil.getLongFromYYYYMMDDHHmmss(recordInDB.updateTime) > TimeUtil.getLongFromYYYYMMDDHHmmss(updateTime)) {
                typeToUpdateTime.put(record.duid, recordInDB.updateTime);
                return;
            }
            record.updateTime = updateTime;
            Config.getDatabaseHelper(Config.getApplicationContext()).getDataUpdateRecordDao().createOrUpdate(record);
            typeToUpdateTime.put(record.duid, updateTime);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
