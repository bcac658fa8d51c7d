/*
 * Persists one food intake record in FoodContent_Table through ORMLite and presents it as a
 * HomeEvent timed by eat_time_long. setEat_time fills both eat_time and eat_time_long, and getTime
 * returns the long. A time written straight into the public eat_time field is therefore not what
 * getTime reports. getUnitStr and getTypesString turn the stored unit and meal codes into display
 * labels.
 */
package com.elvarix.model.interface_model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvarix.model.HomeEvent;
import com.elvarix.utils.Utils;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "FoodContent_Table")
public class FoodContent extends HomeEvent {
    public final static int UNIT_KCAL = 0;
    public final static int UNIT_JIAOHUANFEN = 1;
    //主键,被部分数据库唯一标识的一个字段，@DatabaseField之后所跟()中给出的参数，是数据库的数据约束
    @DatabaseField(id = true)
    public String uid;
    @DatabaseField(canBeNull = true)
    public String patient_uid;
    @DatabaseField
    public Integer unit;
    @DatabaseField
    public Double amount;
    @DatabaseField
    public String eat_time;
    /**
     * Meal code stored as a one-digit string from "0" to "4"; getTypesString turns it into a
     * label.
     */
    @DatabaseField
    public String types;
    @DatabaseField
    public String remark;
    @DatabaseField
    public String picUrl;
    @DatabaseField(canBeNull = true)
    public String name;
    @DatabaseField
    public Long eat_time_long;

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
     * Unboxes unit, so it throws NullPointerException while unit is null; getAmount does the same
     * for amount.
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

    public void setEat_time(String eat_time) {
        this.eat_time = eat_time;
        // Derives the long form that getTime returns, keeping the two columns in step.
        eat_time_long = Utils.stringToLong(eat_time);
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Column names equal to the field names, for use in ORMLite query conditions.
     */
    public static final String patient_uid_tag = "patient_uid";
    public static final String eat_time_long_tag = "eat_time_long";
    public List<PicReportImage> images = new ArrayList<PicReportImage>();

    public List<PicReportImage> getImages() {
        return images;
    }

    public void setImages(List<PicReportImage> images) {
        this.images = images;
    }

    public List<PicReportImage> picture = new ArrayList<PicReportImage>();

    //缩略图文件名拼成的字符串
    @DatabaseField
    public String thumbPicFiles = null;


    /**
     * UNIT_KCAL yields 千卡, UNIT_JIAOHUANFEN yields 交换份 and any other unit yields 千焦. A null unit throws on the switch.
     */
    public String getUnitStr() {
        String result = "千焦";
        switch (unit) {
            case UNIT_KCAL: {
                result = "千卡";
                break;
            }
            case UNIT_JIAOHUANFEN: {
                result = "交换份";
                break;
            }
            default:
                break;
        }
        return result;
    }

    /**
     * Switches on the string, so a null types throws NullPointerException; a code outside "0" to
     * "4" gives an empty string.
     */
    public String getTypesString() {
        String result = "";
        switch (types) {
            case "0": {
                result = "早餐";
                break;
            }
            case "1": {
                result = "午餐";
                break;
            }
            case "2": {
                result = "晚餐";
                break;
            }
            case "3": {
                result = "点心";
                break;
            }
            case "4": {
                result = "水果";
                break;
            }
            default:
                break;
        }
        return result;
    }

    @Override
    public Long getTime() {
        // Null until setEat_time runs or a stored value is loaded.
        return eat_time_long;
    }

    @Override
    public boolean hasDone() {
        return true;
    }
}
