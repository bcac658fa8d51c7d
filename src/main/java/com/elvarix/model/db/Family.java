/*
 * Stores one family contact for a user as an ORMLite row keyed by duid and owned by uid; name,
 * phone and email may stay null, and urgentContact defaults to false.
 */
package com.elvarix.model.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Family_table")
public class Family {
    public static final String duid_tag = "duid";
    public static final String uid_tag = "uid";
    @DatabaseField(id = true)
    public String duid;
    @DatabaseField(canBeNull = false)
    public String uid;
    @DatabaseField
    public String name = null;
    @DatabaseField
    public String phone = null;
    @DatabaseField
    public String email = null;
    @DatabaseField
    public boolean urgentContact = false;
}
