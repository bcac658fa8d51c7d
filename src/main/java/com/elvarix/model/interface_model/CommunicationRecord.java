/*
 * ORMLite entity for one doctor–patient consultation keyed by record_uid. It requires doctor_id
 * and patient_id, and holds optional start and end time strings and an integer state, where
 * STATE_GOING (1) marks it ongoing.
 */
package com.elvarix.model.interface_model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 表示本地的相关通讯记录
 * */
@DatabaseTable(tableName = "CommunicationRecord_table")
public class CommunicationRecord {
	
	/**唯一ID号*/
	@DatabaseField(id = true)
	public String record_uid; 
	/**
	 * A nullable integer kept apart from the string key record_uid.
	 */
	@DatabaseField
	public Integer record_id;  
	@DatabaseField(canBeNull = false)
	public String doctor_id;
	@DatabaseField(canBeNull = false)
	public String patient_id; 
	@DatabaseField
	public String start_time;
	@DatabaseField
	public String end_time;
	/**该咨询记录的进行状态，{@code 1}表示进行中，见{@link #STATE_GOING  STATE_GOING}*/
	@DatabaseField
	public Integer state;
	
	/*===============================JSON values Key==========================================*/
	public static final String patient_id_tag = "patient_id";
	/**
	 * Key names matching the start_time and state fields.
	 */
	public static final String start_time_tag = "start_time";
	public static final String state_tag = "state";
	/*===============================JSON values Value==========================================*/
	public static final int STATE_GOING = 1;
}
