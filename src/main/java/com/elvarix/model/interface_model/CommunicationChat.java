/*
 * ORMLite entity for one chat message, keyed by chat_uid and tied to a CommunicationRecord through
 * record_uid. It holds doctor and patient ids, sender and recipient ids, required content and
 * create_time text, and a read flag. sender_type gives the direction: USERTODOC (1) means patient
 * to doctor and DOCTOUSER (0) means doctor to patient. The column default of 0 makes the
 * doctor-to-patient direction the database fallback.
 */
package com.elvarix.model.interface_model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 表示每一天通讯记录，即可以通过网络更新的聊天信息
 * */
@DatabaseTable(tableName = "CommunicationChat_table")
public class CommunicationChat {

	/**唯一ID号*/
	@DatabaseField(id = true)
	public String chat_uid; 
	/**chat记录对应的通讯记录的标识号，见{@link CommunicationRecord CommunicationRecord}*/
	@DatabaseField(canBeNull = false)
	public String record_uid; 
	/**该字段是numb版的，目前可能没有这个数据，需要用disturbe record的结果缓冲*/
	@DatabaseField
	public Integer record_id;  
	/**医生的唯一ID，见{@link DoctorInfo#doctor_id}*/
	@DatabaseField
	public String doctor_id;
	/**病人的唯一ID*/ 
	@DatabaseField
	public String patient_id;
	/**发言主体的唯一ID，见用户的{@code uid}字段与医生的{@code doctor_id}*/ 
	@DatabaseField
	public String sender_uid;
	/**收信主体的唯一ID，见用户的{@code uid}字段与医生的{@code doctor_id}*/ 
	@DatabaseField
	public String recipient_uid;
	/**发言主体的类型，
	 * <br/> = 0，表示是医生发给患者
	 * <br/> = 1，表示是患者发给医生*/ 
	@DatabaseField(canBeNull = false, defaultValue = "0")
	public Integer sender_type;
	/**聊天信息的内容*/ 
	@DatabaseField(canBeNull = false)
	public String content;
	/**
	 * Stored as text, not as a numeric timestamp.
	 */
	@DatabaseField(canBeNull = false)
	public String create_time;

	/**
	 * The column default is true, so the database fallback for this flag is read.
	 */
	@DatabaseField(defaultValue="true")
	public Boolean isUserRead;
	

	public static final int USERTODOC = 1;
	public static final int DOCTOUSER = 0;
	/*===============================JSON values Key==========================================*/
	public static final String chat_uid_tag = "chat_uid";
	public static final String record_uid_tag = "record_uid";
	public static final String patient_id_tag = "patient_id";
	/**
	 * These hold "sender_id" and "recipient_id", which differ from the field names sender_uid and
	 * recipient_uid.
	 */
	public static final String sender_id_tag = "sender_id";
	public static final String recipient_id_tag = "recipient_id";
	public static final String sender_type_tag = "sender_type";
	public static final String create_time_tag = "create_time";
	public static final String isUserRead_tag = "isUserRead";
}
