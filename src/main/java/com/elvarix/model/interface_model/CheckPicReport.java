/*
 * ORMLite entity, also Serializable, for one check-up picture record. It holds picture and
 * thumbnail strings and an identifier, plus the required uid, checkDate, checkName and checkTag
 * columns.
 */
package com.elvarix.model.interface_model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 体检照片按时间，项目，图片组的顺序聚类
 * */
@DatabaseTable(tableName = "CheckPicReport_table")
public class CheckPicReport implements Serializable{

	@DatabaseField
	public String picUrl;

	@DatabaseField
	public String unique_identifier;

	/**
	 * generatedId makes the database assign id on insert, and ORMLite treats the initial 0 as not
	 * yet set.
	 */
	@DatabaseField(generatedId = true)
	public int id = 0;

	/** 用户唯一识别码 */
	@DatabaseField(canBeNull = false, columnName="uid")
	public String uid = null;

	/** 体检的时间 */
	@DatabaseField(canBeNull = false)
	public String checkDate = null;

	/** 体检的项目名称 */
	@DatabaseField(canBeNull = false)
	public String checkName = null;

	/** 体检中异常验证标签 */
	@DatabaseField(canBeNull = false)
	public String checkTag = null;

	/** 缩略图 */
	@DatabaseField
	public String thumbPicFiles = null;

	/*===============================JSON keys==========================================*/
	public static final String unique_identifier_tag = "unique_identifier";
	/**
	 * Must equal the columnName given on uid, so that queries built with this constant hit that
	 * column.
	 */
	public static final String COL_NAME_UID = "uid";
	public static final String checkDate_tag = "checkDate";
	
}
