/*
 * ORMLite entity keyed by uid that holds local per-user flags. Both Boolean flags are non-null
 * columns with a database default of false.
 */
package com.elvarix.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "UserLocalInfo_Table")
public class UserLocalInfo {
	
	@DatabaseField(id = true)
	public String uid;
	
	/**用来记录当前用户基本信息是否完全，{@code 1} = 信息是真实有效的，而{@code 0} = 信息不足，由预设数据填补*/
	@DatabaseField(canBeNull = false, defaultValue="false")
	public Boolean isDefaultPlanWriten;
	
	/**该变量现阶段仅用于用户修改闹钟的时候，分别闹钟是否事先被设置了*/
	@DatabaseField(canBeNull = false, defaultValue="false")
	public Boolean isAlarmSet;

	
	
	
	/**
	 * Key names matching the uid and isDefaultPlanWriten fields.
	 */
	public static final String uid_tag = "uid";
	public static final String isDefaultPlanWriten_tag = "isDefaultPlanWriten";
}
