/*
 * Records one semantic-understanding attempt for a user: the message, an optional analysis result
 * and a type holding one of the TYPE_ constants. The constructor takes the primary key from
 * DuidUtil.getDuid(), so each new instance has its key before it is saved, and no setter changes
 * it.
 */
package com.elvarix.model.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvarix.utils.DuidUtil;

@DatabaseTable(tableName = "XFUnderstandResultItem_table")
public class XFUnderstandResultItem {
    @DatabaseField(id = true)
    private String duid;
    @DatabaseField(canBeNull = false)
    public String uid;
    @DatabaseField(canBeNull = false)
    public String msg;
    @DatabaseField
    public String analyze_result;
    @DatabaseField
    public int type;

    public static final int TYPE_XFUNDERSTAND_FAIL = 0;                     // 讯飞语义理解失败
    public static final int TYPE_XFUNDERSTAND_SUCCESS_AND_OK = 1;           // 讯飞语义理解成功
    public static final int TYPE_USER_CANCEL = 2;                           // 用户取消

    public static final String duid_tag = "duid";
    public static final String uid_tag = "uid";

    public XFUnderstandResultItem() {
        duid = DuidUtil.getDuid();
    }

    public String getDuid() {
        return duid;
    }
}
