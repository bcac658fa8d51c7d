/*
 * ORMLite entity logging one uploaded item per duid: its owning uid, a time in milliseconds that
 * defaults to when the object was created, and an integer type code. Chat is 80 and plan exchange
 * is 90. The *_tag strings are key names matching the fields.
 */
package com.elvarix.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = " DataUploadRecord_Table")
public class DataUploadRecord {
	/**唯一数据ID，由手机客户端生成，detailed infomation pls refer to {@link DataStructUtil.GeneralDateTime}*/
	@DatabaseField(id = true)
	public String duid;
	/**用户唯一标识*/
	@DatabaseField(canBeNull = false)
	public String uid;
	/**数据记录时间*/
	@DatabaseField(canBeNull = false)
	public long time = System.currentTimeMillis();
	/**标明哪一个类别的数据*/
	@DatabaseField(canBeNull = false)
	public int type;

	public final static int TYPE_COMM_CHAT = 80;
	public final static int TYPE_EXCH_PLAN = 90;
	public final static String uid_tag = "uid";
	public final static String duid_tag = "duid"; 
	public final static String time_tag = "time";
	public final static String type_tag = "type";
	
	/**
	 * Derived from TYPE_EXCH_PLAN: upload template is 91, start 92 and stop 93. Changing the base
	 * shifts all three, but not the literal 921 for restart.
	 */
	public  final static int TYPE_EXCH_PLAN_UP_PLANTEMPLATE = TYPE_EXCH_PLAN +1;
	public  final static int TYPE_EXCH_PLAN_START = TYPE_EXCH_PLAN +2;
	public  final static int TYPE_EXCH_PLAN_STOP = TYPE_EXCH_PLAN +3;
	public  final static int TYPE_EXCH_PLAN_RESTART = 921;
}
