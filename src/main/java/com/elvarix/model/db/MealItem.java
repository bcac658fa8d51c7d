/*
 * Stores one food entry of a meal: the food's duid, its amount and energy as separate ValueUnit
 * rows, and a link back through the meal column that Meal's eager foreign collection reads.
 * getCarb and getMapFromFood look the Food up again from its duid to derive display values.
 */
package com.elvarix.model.db;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

@DatabaseTable(tableName = "MealItem_Table")
public class MealItem {
    @Expose(serialize = false)
    @DatabaseField(generatedId = true)
    private Integer id;

    @DatabaseField(canBeNull = true)
    public String food_duid;

    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true)
    public ValueUnit food_amount;

    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true)
    public ValueUnit food_energy;

    /**
     * transient keeps default Gson serialization from following this link back into Meal.
     */
    @Expose(serialize = false)
    @DatabaseField(columnName = "meal", foreign = true, foreignAutoRefresh = true, canBeNull = true)
    public transient Meal meal;

    public String food_name;

    public MealItem() {
    }

    @Override
    public String toString() {
        return "MealItem{" +
                "id=" + id +
                ", food_duid='" + food_duid + '\'' +
                ", food_amount=" + food_amount +
                ", food_energy=" + food_energy +
                ", meal=" + meal +
                '}';
    }

    /**
     * Scales the food's carb by amount over base amount and takes the base amount's unit; e.g.
     * amount 200 with carb 15 per base 100 gives 30. Any failure, such as an unknown food or a
     * food without carb, returns zero in the universal amount unit.
     */
    public ValueUnit getCarb() {
        ValueUnit carb = new ValueUnit(0f, ZionUnit.getUniversalAmountUnit());
        try {
            Food f = Food.getFoodFromDuid(food_duid);
            carb.value = food_amount.value * f.carb.value / f.food_base_amount.value;
            carb.unit = f.food_base_amount.unit;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return carb;
    }
    public ValueUnit getFood_energy(){
        return  food_energy;
    }
    public String getFood_Name(){
        String name = "";
        try {
            name = Food.getFoodFromDuid(food_duid).name;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }
    public ValueUnit getFood_amount(){
        return  food_amount;
    }

    /**
     * Values are formatted to one decimal with no forced leading zero, so 150 becomes "150.0" and
     * 0.5 becomes ".5".
     */
    public Map<String, Object> getMapFromFood() {
        DecimalFormat df = new DecimalFormat("#.0");
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("name", getFood_Name());
        map.put("amount", df.format(getFood_amount().value));
        map.put("energy", df.format(getFood_energy().value));
        map.put("carb", df.format(getCarb().value));
        return map;
    }

}
