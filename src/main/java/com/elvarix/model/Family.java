/*
 * ORMLite entity for one family contact of user uid, keyed by duid. It holds an optional name,
 * phone and email, and an urgentContact flag that starts false.
 */
package com.elvarix.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Family_table")
public class Family {

	@DatabaseField(canBeNull = false)
	public String uid;
	
	
	/*=====================JSON Key values=========================*/
	public static final String uid_tag = "uid";
	public static final String duid_tag = "duid";
	

	/**
	 * duid is the id column, so each contact row needs its own value.
	 */
	@DatabaseField(id = true)
	public String duid;

	@DatabaseField
	public String name = null;

	@DatabaseField
	public String phone = null;
	
	@DatabaseField
	public String email = null;
	
	@DatabaseField
	public boolean urgentContact = false;
	
}
