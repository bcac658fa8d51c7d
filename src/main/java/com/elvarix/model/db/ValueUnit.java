/*
 * Pairs a number with a ZionUnit id and persists them in ValueUnit_Table under a generated id,
 * which Gson skips when configured to honor @Expose.
 */
package com.elvarix.model.db;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 同时存放值和单位的类
 */
@DatabaseTable(tableName = "ValueUnit_Table")
public class ValueUnit {

    @Expose(serialize = false)
    @DatabaseField(generatedId = true)
    private Integer id;

    @DatabaseField(canBeNull = false)
    public Float value;

    @DatabaseField(canBeNull = false)
    public int unit;

    public ValueUnit(Float value, int unit) {
        this.value = value;
        this.unit = unit;
    }

    public ValueUnit() {
    }

    @Override
    public String toString() {

        // Uses one decimal and the unit's Chinese name, e.g. 12.34f with unit 1 gives "12.3 克"; a
        // null value prints "-" in place of the number.
        return this == null ? "0" : ((value != null ? String.format("%.1f", value) : "-") + " " + ZionUnit.getUnit(unit).chinese_name);
    }
}
