/*
 * ORMLite row for one chat message within a communication record. record_uid links the message to
 * CommunicationRecord.record_uid. sender_type uses DOCTOUSER or USERTODOC to give the direction.
 * The _tag constants equal the field names, which ORMLite uses as column names, so they can be
 * used in query builders.
 */
package com.elvarix.model.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "CommunicationChat_table")
public class CommunicationChat {
    public static final int DOCTOUSER = 0;
    public static final int USERTODOC = 1;
    public static final String chat_uid_tag = "chat_uid";
    public static final String sender_type_tag = "sender_type";
    public static final String create_time_tag = "create_time";
    public static final String patient_id_tag = "patient_id";
    public static final String sender_id_tag = "sender_id";
    public static final String recipient_id_tag = "recipient_id";
    public static final String record_uid_tag = "record_uid";
    public static final String isUserRead_tag = "isUserRead";
    /**
     * The caller supplies this primary key; it is not generated, so it must be set before create.
     */
    @DatabaseField(id = true)
    public String chat_uid;
    @DatabaseField(canBeNull = false)
    public String record_uid;
    @DatabaseField
    public Integer record_id;
    /**
     * The column default is 0, which equals DOCTOUSER.
     */
    @DatabaseField(canBeNull = false, defaultValue = "0")
    public Integer sender_type;
    @DatabaseField()
    public String doctor_id;
    @DatabaseField()
    public String patient_id;
    @DatabaseField()
    public String sender_uid;
    @DatabaseField()
    public String recipient_uid;
    @DatabaseField(canBeNull = false)
    public String create_time;
    @DatabaseField(canBeNull = false)
    public String content;
    /**
     * The column default is true, so a message counts as read unless the field is set to false.
     */
    @DatabaseField(defaultValue = "true")
    public Boolean isUserRead;

}
