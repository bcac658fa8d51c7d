/*
 * Stores a named medicine or insulin in Medicine_table, with name unique across rows. It also maps
 * type codes or type tags to the dose unit shown beside an amount, and both getUnit overloads fall
 * back to "单位" when nothing matches.
 */
package com.elvarix.model.interface_model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Medicine_table")
public class Medicine {

    public static final int TYPE_MEDICINE = 1;
    public static final int TYPE_INSULIN = 2;
    public static final String type_tag = "type";
    public static final String medicine_unit = "片";
    public static final String insulin_unit = "U";
    //主键，自动存储ID
    @DatabaseField(generatedId = true)
    public int id = 0;
    //药物类型（TYPE_MEDICINE或TYPE_INSULIN）
    @DatabaseField(canBeNull = false)
    public int type = 0;
    //药物名称
    @DatabaseField(canBeNull = false, unique = true)
    public String name = null;

    public Medicine() {

    }

    public Medicine(int type, String name) {
        this.type = type;
        this.name = name;
    }

    /**
     * Accepts both the TYPE_* constants and the codes 31 and 32 that Plan_Detail.getTypeCode gives
     * for Medicine and Insulin. So 1 and 31 yield medicine_unit, while 2 and 32 yield
     * insulin_unit.
     */
    public static String getUnit(int type) {
        String s = "单位";
        switch (type){
            case TYPE_MEDICINE:
                s = medicine_unit;
                break;
            case 31:
                s = medicine_unit;
                break;
            case TYPE_INSULIN:
                s = insulin_unit;
                break;
            case 32:
                s = insulin_unit;
                break;
            default:
                s = "单位";
                break;
        }
        return s;
    }

    /**
     * Matches tags case-sensitively, unlike Plan_Detail.getTypeCode, so "insulin" gets "单位"; a
     * null type throws NullPointerException in the switch.
     */
    public static String getUnit(String type){
        switch (type){
            case "Medicine":
                return medicine_unit;
            case "Insulin":
                return insulin_unit;
            default:
                break;
        }
        return "单位";
    }

    public static final String name_tag = "name";
}
