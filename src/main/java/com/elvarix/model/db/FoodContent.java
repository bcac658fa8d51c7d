/*
 * Records one eaten meal or snack as an ORMLite row keyed by uid, with patient_uid, amount, unit
 * code, meal type code, eat time and remarks. The eat time is kept twice: as text, and as the
 * millisecond value that setEat_time derives and getTime returns. Assigning eat_time directly
 * therefore leaves eat_time_long stale. The image lists live only in memory, while thumbPicFiles
 * is a stored column.
 */
package com.elvarix.model.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvarix.model.HomeEvent;
import com.elvarix.model.interface_model.PicReportImage;
import com.elvarix.utils.Utils;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "FoodContent_Table")
public class FoodContent extends HomeEvent {

    public static final String isDeleted_tag = "isDeleted";
    public static final String eat_time_long_tag = "eat_time_long";

    public static final String patient_uid_tag = "patient_uid";

    /**
     * Unit codes read by getUnitStr.
     */
    public static final int UNIT_KCAL = 0;
    public static final int UNIT_JIAOHUANFEN = 1;

    /**
     * Meal type codes, kept as strings because types is a String column that getTypesString
     * switches on.
     */
    public static final String TYPE_ZAOCAN = "0";
    public static final String TYPE_WUCAN = "1";
    public static final String TYPE_WANCAN = "2";
    public static final String TYPE_DIANXIN = "3";
    public static final String TYPE_SHUIGUO = "4";

    @DatabaseField(id = true)
    public String uid;

    @DatabaseField(canBeNull = true)
    public String patient_uid;

    @DatabaseField(canBeNull = true)
    public String name;

    @DatabaseField
    public Double amount;

    @DatabaseField
    public Integer unit;

    @DatabaseField
    public String eat_time;

    @DatabaseField
    public Long eat_time_long;

    @DatabaseField
    public String remark;

    @DatabaseField
    public boolean isDeleted = false;

    @DatabaseField
    public String picUrl;

    @DatabaseField
    public String types;

    public String getTypes() {
        return types;
    }

    public void setTypes(String types) {
        this.types = types;
    }

    public String getPatient_uid() {
        return patient_uid;
    }

    public void setPatient_uid(String patient_uid) {
        this.patient_uid = patient_uid;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Unboxes the Integer column, so a null unit throws NullPointerException; getAmount does the
     * same for amount.
     */
    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getEat_time() {
        return eat_time;
    }

    /**
     * Parses the text with the pattern yyyy-MM-dd HH:mm:ss, keeping eat_time_long in step with
     * eat_time.
     */
    public void setEat_time(String eat_time) {
        this.eat_time = eat_time;
        eat_time_long = Utils.stringToLong("yyyy-MM-dd HH:mm:ss", eat_time);
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Neither list is a database field, so both start empty on every object read from the table.
     */
    public List<PicReportImage> images = new ArrayList<>();
    public List<PicReportImage> picture = new ArrayList<>();
    @DatabaseField
    public String thumbPicFiles = null;

    public List<PicReportImage> getImages() {
        return images;
    }

    public void setImages(List<PicReportImage> images) {
        this.images = images;
    }

    /**
     * Starts from 千卡, so any unit code other than 0 or 1 also shows 千卡; a null unit throws on
     * unboxing in the switch.
     */
    public String getUnitStr() {
        String result ="千卡";
        switch (unit){
            case UNIT_KCAL:
                result = "千卡";
                break;
            case UNIT_JIAOHUANFEN:
                result = "交换份";
                break;
        }
        return result;
    }

    /**
     * Codes outside 0 to 4 give an empty string, and a null types throws NullPointerException.
     */
    public String getTypesString() {
        String result = "";
        switch (types) {
            case TYPE_ZAOCAN:
                result = "早餐";
                break;
            case TYPE_WUCAN:
                result = "午餐";
                break;
            case TYPE_WANCAN:
                result = "晚餐";
                break;
            case TYPE_SHUIGUO:
                result = "水果";
                break;
            case TYPE_DIANXIN:
                result = "点心";
                break;
        }
        return result;
    }

    @Override
    public Long getTime() {
        return eat_time_long;
    }

    /**
     * A food record is always treated as done.
     */
    @Override
    public boolean hasDone() {
        return true;
    }
}
