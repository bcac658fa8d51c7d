/*
 * ORMLite table that holds the stored schema version.
 */
package com.elvarix.model.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "DbVersion_table")
public class DbVersion {
    public static final int DBID = 1;

    /**
     * Every instance defaults to the fixed key DBID, so saves reuse a single row.
     */
    @DatabaseField(id = true)
    public Integer id = DBID;

    @DatabaseField(canBeNull = false)
    public Integer version;
}
