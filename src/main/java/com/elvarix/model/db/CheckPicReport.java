/*
 * ORMLite row for an imaging-type check report that belongs to a user. It holds the date, a name
 * and a tag, plus joined strings of thumbnail file names and picture URLs. The class is
 * Serializable, so whole reports can be passed around as objects. toString prints only the uid,
 * date, name, tag and thumbnails.
 */
package com.elvarix.model.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

// 检查报告图片，比如超声，x光等
@DatabaseTable(tableName = "CheckPicReport_table")
public class CheckPicReport  implements Serializable{
    /**
     * Index i of CHECK_TAGS pairs with index i of CHECK_NAMES, so both arrays must keep the same
     * length and order.
     */
    public static final String[] CHECK_TAGS = {}; // 检查的代号，和CHECK_NAMES一一对应
    public static final String[] CHECK_NAMES = {}; // 检查的名称

    public static final String unique_identifier_tag = "unique_identifier";
    public static final String COL_NAME_UID = "uid";
    public static final String checkDate_tag = "checkDate";
    public static final String checkTag_tag = "checkTag";

    @DatabaseField(generatedId = true)
    public int id = 0;
    /**
     * The column is named through COL_NAME_UID, so queries that use that constant match this
     * column.
     */
    @DatabaseField(canBeNull = false, columnName = COL_NAME_UID)
    public String uid = null;
    @DatabaseField
    public String unique_identifier; // 相当于检验的uid
    @DatabaseField(canBeNull = false)
    public String checkDate = null; // 化验时间，精确到日
    @DatabaseField(canBeNull = false)
    public String checkName = null; // 化验名称，比如血常规，医生给起的化验单名字
    @DatabaseField(canBeNull = false)
    public String checkTag = null; // 化验标签，比如血常规LDL，历史遗留
    @DatabaseField
    public String thumbPicFiles = null; // 缩略图文件名拼接，在显示小列表时不需要请求原图片
    @DatabaseField
    public String picUrl; // 化验单图片url拼接，用于查看医疗报告时加载图片

    /**
     * Leaves out id, unique_identifier and picUrl to keep debug output short.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("CheckPicReport");
        sb.append("/uid=").append(uid);
        sb.append("/checkDate=").append(checkDate);
        sb.append("/checkName=").append(checkName);
        sb.append("/checkTag=").append(checkTag);
        // others... dont show in debug.
        sb.append("/thumbPicFiles=").append(thumbPicFiles);

        return sb.toString();
    }
}
