/*
 * ORMLite entity for a doctor linked to a patient through uid, with a database-generated integer
 * genId. getPullDoctorInfo builds a query template: it fills the text fields with empty strings,
 * serializes the object with Gson and then adds an empty "sex" key.
 */
package com.elvarix.model.interface_model;

import com.google.gson.Gson;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

/**表示医生信息*/
@DatabaseTable(tableName = "DoctorInfo_table")
public class DoctorInfo {

	public final static String uid_tag = "uid";
	public final static String doctor_id_tag = "doctor_id";
	
	/**该字段是numb版的，看似没有用过*/
	@DatabaseField(generatedId = true)
	public Integer genId;
	
	/**医生与患者的关联号*/
	@DatabaseField(canBeNull = false)
	public String uid;  
	@DatabaseField
	public String doctor_id;
	/**医生性别,值见{@link UserInfo UserInfo}*/
	@DatabaseField(canBeNull = false)
	public Integer sex;
	@DatabaseField(canBeNull = false)
	public String name;
    /**医生所属医院*/
	@DatabaseField
	public String hospital;
	/**医生所属科室*/
	@DatabaseField
	public String department;
	@DatabaseField
	public String technicaltitle;
	@DatabaseField
	public String photo;
	@DatabaseField
	public String summary;
	
	/**
	 * 用于查询医生信息的JSON数据
	 * */
	public static String getPullDoctorInfo(){
		DoctorInfo info = new DoctorInfo();
		info.name="";
		info.summary ="";
		info.department ="";
		info.hospital ="";
		info.technicaltitle ="";
		info.photo="";
		JSONObject json = null;
		try {
			// Gson leaves out null fields by default, so genId, uid, doctor_id and sex are
			// missing; only the six empty-string fields come through.
			json = new JSONObject((new Gson()).toJson(info));
			// sex is added by hand as an empty string, because its Integer field can't hold one.
			json.put("sex", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json.toString();
	}
	
	
}
