/*
 * Maps one ORMLite row tying a uid to a plan uid and a Long date; the string constants name
 * columns for queries.
 */
package com.elvarix.model.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable (tableName = "PlanGenStatus_Table")
public class PlanGenHistory {
	
	// The database assigns this key; transient keeps it out of Java serialization.
	@DatabaseField(generatedId = true)
	private transient Integer id;
	
	@DatabaseField (canBeNull = false)
	public String uid;
	
	@DatabaseField (canBeNull = false)
	public String plan_uid;
	
	@DatabaseField (canBeNull = false)
	public Long date;
	
	public static final String uid_tag = "uid";
	public static final String plan_uid_tag = "plan_uid";
	public static final String date_tag = "date";
	public static final String isDefaultPlanWriten_tag = "isDefaultPlanWriten";
}
