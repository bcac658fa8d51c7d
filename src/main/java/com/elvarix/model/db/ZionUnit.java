/*
 * Defines unit rows and a static registry of them, indexed both by id and by lowercase name.
 * Lookups fill the registry with six built-in units (g, ml, kg, l, kcal, kj) on first use, unless
 * initUnits(List) has already run; in that case only the supplied units are present. getScale
 * gives the factor that converts an energy amount from one unit to another, and the universal-unit
 * methods return the ids of kcal and g as the common bases.
 */
package com.elvarix.model.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@DatabaseTable(tableName = "ZionUnit_Table")
public class ZionUnit {

    @DatabaseField(id = true)
    public int id;
    @DatabaseField(canBeNull = false)
    public String chinese_name;
    @DatabaseField
    public String type;
    @DatabaseField(canBeNull = false)
    public String name;

    /**
     * Multiplier from kcal to kJ used by getScale: 1 kcal = 4.1868 kJ.
     */
    public static transient float KCAL_TO_N_KJ = 4.1868f;


    private static transient Map<Integer, ZionUnit> zionUnitMap = new HashMap<Integer, ZionUnit>();
    private static transient Map<String, ZionUnit> zionUnitMapNameToUnit = new HashMap<String, ZionUnit>();

    /**
     * Set by either initUnits overload; lookups load the built-in table only while it is still
     * false.
     */
    private static boolean isUnitInited = false;

    public ZionUnit() {
    }

    public static void initUnits() {

        zionUnitMap.put(1, new ZionUnit(1, "weight", "g", "克"));
        zionUnitMapNameToUnit.put("g", zionUnitMap.get(1));
        zionUnitMap.put(2, new ZionUnit(2, "volume", "ml", "毫升"));
        zionUnitMapNameToUnit.put("ml", zionUnitMap.get(2));
        zionUnitMap.put(3, new ZionUnit(3, "weight", "kg", "千克"));
        zionUnitMapNameToUnit.put("kg", zionUnitMap.get(3));
        zionUnitMap.put(4, new ZionUnit(4, "volume", "l", "升"));
        zionUnitMapNameToUnit.put("l", zionUnitMap.get(4));
        zionUnitMap.put(5, new ZionUnit(5, "energy", "kcal", "千卡"));
        zionUnitMapNameToUnit.put("kcal", zionUnitMap.get(5));
        zionUnitMap.put(6, new ZionUnit(6, "energy", "kj", "千焦"));
        zionUnitMapNameToUnit.put("kj", zionUnitMap.get(6));


        isUnitInited = true;
    }

    /**
     * Adds or replaces entries by id and lowercased name without clearing the maps, so built-in
     * units that the list does not override remain; a unit with a null name throws here.
     */
    public static void initUnits(List<ZionUnit> units) {

        for (ZionUnit unit : units) {

            zionUnitMap.put(unit.id, unit);
            zionUnitMapNameToUnit.put(unit.name.toLowerCase(), unit);
        }

        isUnitInited = true;
    }

    public ZionUnit(int id, String type, String name, String chinese_name) {
        super();
        this.id = id;
        this.type = type;
        this.name = name;
        this.chinese_name = chinese_name;
    }


    public static ZionUnit getUnit(int unitFromUnitValue) {
        if (!isUnitInited)
            initUnits();
        return zionUnitMap.get(unitFromUnitValue);
    }

    public static ZionUnit getUnit(String unitFromUnitValue) {
        if (!isUnitInited)
            initUnits();

        // A string that parses as an int is taken as an id, e.g. "5" finds kcal; any other string
        // is matched by name ignoring case, so "KJ" finds kj. Unknown values return null.
        return isUnitFromUnitValueIs_ID(unitFromUnitValue) ? zionUnitMap.get(Integer.parseInt(unitFromUnitValue)) : zionUnitMapNameToUnit.get(unitFromUnitValue.toLowerCase());
    }

    private static boolean isUnitFromUnitValueIs_ID(String unitFromUnitValue) {

        boolean b = false;
        try {
            // Only whether the parse succeeds matters; any failure, including a null argument,
            // leaves the result false.
            Integer.parseInt(unitFromUnitValue);
            b = true;
        } catch (Exception e) {

        }
        return b;
    }

    public static ZionUnit getUnitFromName(String name) {
        if (!isUnitInited)
            initUnits();
        return zionUnitMapNameToUnit.get(name.toLowerCase());
    }

    /**
     * 得到单位相互转换的倍率，例如:
     * unit1 为千卡、unit2 为千焦时返回 4.1868，unit1 为千焦、unit2 为千卡时返回 1/4.1868；
     * 其余组合返回 1
     */
    public static float getScale(int unit1, int unit2) {
        // Multiply an amount in unit1 by the result to get it in unit2, e.g. getScale(5, 6) turns
        // 100 kcal into 418.68 kJ. The cal and j branches match only units with those names
        // registered through initUnits(List); every pair not listed, including a unit with itself,
        // keeps 1.
        float f = 1;
        if (getUnit(unit1).name.equalsIgnoreCase("kcal")) {

            if (getUnit(unit2).name.equalsIgnoreCase("kj")) {

                f = KCAL_TO_N_KJ;
            } else if (getUnit(unit2).name.equalsIgnoreCase("cal")) {

                f = 1000;
            } else if (getUnit(unit2).name.equalsIgnoreCase("j")) {

                f = 4184;
            }
        } else if (getUnit(unit1).name.equalsIgnoreCase("kj")) {

            if (getUnit(unit2).name.equalsIgnoreCase("kcal")) {

                f = 1 / KCAL_TO_N_KJ;
            } else if (getUnit(unit2).name.equalsIgnoreCase("cal")) {

                f = 1000 / KCAL_TO_N_KJ;
            } else if (getUnit(unit2).name.equalsIgnoreCase("j")) {

                f = 1000;
            }
        }
        return f;
    }

    /**
     * 暂时固定返回1
     */
    public static int getScale(String unitFromUnitValue1, String unitFromUnitValue2) {

        return 1;
    }

    /**
     * 指定通用能量单位，这里是千卡，所有内部相同数据都以本单位换算即可得到相同值
     */
    public static int getUniversalEnergyUnit() {
        // In the built-in table, 5 is the id registered for kcal.
        return 5;

    }

    /**
     * 指定通用重量单位，这里是g，所有内部相同数据都以本单位换算即可得到相同值
     */
    public static int getUniversalAmountUnit() {
        return 1;

    }

}
