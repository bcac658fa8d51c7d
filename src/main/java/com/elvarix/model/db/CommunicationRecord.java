/*
 * ORMLite row for one doctor–patient conversation, keyed by a caller-supplied record_uid that chat
 * rows point back to. The _tag constants match field names for use in queries.
 */
package com.elvarix.model.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "CommunicationRecord_table")
public class CommunicationRecord {
    /**
     * The only named value for state; the state column itself is nullable.
     */
    public static final int STATE_GOING = 1;
    public static final String patient_id_tag = "patient_id";
    public static final String start_time_tag = "start_time";
    public static final String state_tag = "state";

    @DatabaseField(id = true)
    public String record_uid;
    @DatabaseField
    public Integer record_id;
    @DatabaseField(canBeNull = false)
    public String patient_id;
    @DatabaseField(canBeNull = false)
    public String doctor_id;
    @DatabaseField()
    public String start_time;
    @DatabaseField()
    public String end_time;
    @DatabaseField()
    public Integer state;

}
