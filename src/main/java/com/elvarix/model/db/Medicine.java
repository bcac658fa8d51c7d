/*
 * Holds one drug record for ORMLite: mostly descriptive text columns, plus a type code, a dose
 * unit code and its text, and the creating user's uid. Two medicines compare equal by name and
 * type, not by duid. Static helpers turn type codes into unit and category labels. A static map
 * caches unit text per dose unit code; putMedicineUnitToCache fills it directly, and getUnitString
 * fills it lazily from the database or a fixed fallback list.
 */
package com.elvarix.model.db;

import com.google.gson.Gson;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvarix.config.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@DatabaseTable(tableName = "Medicine_table")
public class Medicine {
    public static final String insulin_unit = "U";
    public static final String medicine_unit = "mg";

    /**
     * UNIT_DEFAULT_STRING matches entry 0 of the fallback list in getUnitString.
     */
    public static final int UNIT_DEFAULT_CODE = 0;
    public static final String UNIT_DEFAULT_STRING = "U";
    public static final int TYPE_MEDICINE = 0;
    public static final int TYPE_INSULIN = 1;
    public static final int TYPE_HYPOTENSOR = 2;
    public static final int TYPE_HYPOLIPIDEMID = 3;

    public static final int IS_CUSTOM = 0;
    public static final String duid_tag = "duid";
    public static final String user_uid_tag = "userUid";
    public static final String name_tag = "name";
    public static final String type_tag = "type";
    public static final String isCustom_tag = "isCustom";
    /**
     * Used as the column name when getUnitString queries by dose unit code; the other tags
     * likewise equal their field names.
     */
    public static final String drug_use_unit_code_tag = "drug_use_unit_code";
    @DatabaseField
    public String China_drug_elec_supervision_code;
    @DatabaseField
    public String drug_use_unit;

    @DatabaseField
    public int drug_use_unit_code;
    @DatabaseField(canBeNull = false, id = true)
    public String duid;
    @DatabaseField(canBeNull = false)
    public String name = null;
    @DatabaseField
    public String generic_name;//通用名
    @DatabaseField
    public String xiehe_code;
    @DatabaseField
    public String Pycode;
    @DatabaseField
    public String drug_form;

    @DatabaseField
    public String FDA_pregnancy_drug_classification;
    @DatabaseField
    public String Medication_safety_level_in_lactation;
    @DatabaseField
    public String side_effects;
    @DatabaseField
    public String special_notice;
    @DatabaseField
    public String Drug_interactions;
    @DatabaseField
    public String indication;
    @DatabaseField
    public String contraindication;
    @DatabaseField
    public String attention;
    @DatabaseField
    public String usage;
    @DatabaseField
    public String dose;
    @DatabaseField
    public String manufacturer;
    @DatabaseField
    public String tag1;
    @DatabaseField
    public String tag2;
    @DatabaseField
    public String tag3;
    @DatabaseField
    public String tag4;
    @DatabaseField
    public String tag5;
    @DatabaseField
    public String storage;

    @DatabaseField
    public String strength;

    @DatabaseField
    public String route;

    @DatabaseField
    public String unit;
    @DatabaseField(canBeNull = false)
    public int type;
    @DatabaseField
    public String working;
    @DatabaseField
    public String medicalinsuretype;
    @DatabaseField
    public String prescribed_type;
    @DatabaseField
    public String child_is_use;

    /**
     * 是否是用户自定义的
     */
    @DatabaseField
    public int isCustom;
    /**
     * 创建该药的用户的uid
     */
    @DatabaseField
    public String userUid;

    public Medicine() {
    }

    /**
     * generic_name gets the same name, so isHaveGeneric_name is true for records built here.
     */
    public Medicine(int type, String name, String duid) {
        this.generic_name = name;
        this.name = name;
        this.type = type;
        this.duid = duid;
    }

    /**
     * Codes 0 and 31 give mg, and 1 and 32 give U; every other code, hypotensors and lipid drugs
     * included, gets a generic Chinese unit label.
     */
    public static String getUnit(int itemId) {
        String unit = "";

        switch (itemId) {
            case TYPE_MEDICINE:
            case 31:
                unit = medicine_unit;
                break;
            case TYPE_INSULIN:
            case 32:
                unit = insulin_unit;
                break;
            default:
                unit = "单位";
        }
        return unit;
    }

    /**
     * Matches exact, case-sensitive strings; name must not be null, since a switch on a null
     * String throws NullPointerException.
     */
    public static String getUnit(String name) {
        String unit = "";

        switch (name) {
            case "Medicine":
                unit = medicine_unit;
                break;
            case "Insulin":
                unit = insulin_unit;
                break;
            default:
                unit = "单位";
        }
        return unit;
    }


    public static String getNameByType(int type) {
        String name = "未知品种";
        switch (type) {
            case TYPE_MEDICINE:
                name = "降糖药";
                break;
            case TYPE_INSULIN:
                name = "胰岛素";
                break;
            case TYPE_HYPOTENSOR:
                name = "降压药";
                break;
            case TYPE_HYPOLIPIDEMID:
                name = "降血脂药";
                break;
        }
        return name;
    }

    private static List<String> typeNameList;

    /**
     * Built once and shared; entries follow the type codes, so the index equals the code and
     * matches getNameByType. Callers receive the cached list itself.
     */
    public static List<String> getTypeNameList() {
        if (typeNameList == null) {
            typeNameList = new ArrayList<String>();
            typeNameList.add("降糖药");
            typeNameList.add("胰岛素");
            typeNameList.add("降压药");
            typeNameList.add("降血脂药");
        }
        return typeNameList;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    /**
     * Precondition: o is a Medicine, since it is cast unchecked, and this.name is non-null; duid
     * and all other columns are ignored.
     */
    @Override
    public boolean equals(Object o) {
        Medicine m = (Medicine) o;
        return this.name.equals(m.name) && this.type == m.type;
    }

    /**
     * Uses the same two fields as equals, so equal medicines hash alike; a null name counts as 0.
     */
    @Override
    public int hashCode() {
        return 31 * (name == null ? 0 : name.hashCode()) + type;
    }

    /**
     * Shared by all instances; once an entry is set it is returned without another query.
     */
    private static Map<Integer, String> unitCode2String = new HashMap<Integer, String>();

    /**
     * Checks the cache first. On a miss it takes the unit text of the first stored medicine with
     * that code. If no rows match and the code is 0 to 4, it caches the fallback entry at that
     * index; e.g. code 2 with no rows caches and returns the third entry. Codes out of range and
     * any exception return an empty string without caching.
     */
    public static String getUnitString(int unit_code) {
        String[] temp = {"U", "片", "毫克", "克", "粒"};
        try {
            if (!unitCode2String.containsKey(unit_code)) {
                List<Medicine> medicines = Config.getDatabaseHelper(Config.getApplicationContext()).getMedicineDao()
                        .queryForEq(Medicine.drug_use_unit_code_tag, unit_code);
                if (medicines == null || medicines.size() == 0) {
                    if (unit_code < temp.length && unit_code >= 0) {
                        unitCode2String.put(unit_code, temp[unit_code]);
                        return unitCode2String.get(unit_code);
                    } else {
                        return "";
                    }
                } else {
                    unitCode2String.put(unit_code, medicines.get(0).drug_use_unit);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        return unitCode2String.get(unit_code);
    }

    /**
     * Seeds or overwrites the cache entry so later getUnitString calls skip the query; a record
     * without unit text is ignored.
     */
    public static void putMedicineUnitToCache(Medicine medicine) {
        if (medicine.drug_use_unit != null) {
            unitCode2String.put(medicine.drug_use_unit_code, medicine.drug_use_unit);
        }
    }

    public boolean isHaveGeneric_name() {
        return generic_name != null;
    }
}
