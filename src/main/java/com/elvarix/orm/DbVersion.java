/*
 * Single-row ORMLite table holding the stored database schema version, whose row id defaults to
 * DBID.
 */
package com.elvarix.orm;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

//ORM 数据库版本表
@DatabaseTable(tableName = "DbVersion_table")
public class DbVersion {

    public static final int DBID = 1;

    @DatabaseField(id = true)
    public Integer id = DBID;

    @DatabaseField(canBeNull = false)
    public Integer version;


    public DbVersion() {

    }

}
