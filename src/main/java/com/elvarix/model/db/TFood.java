/*
 * Plain holder for a food record whose nutrient values come as TValueUnit, with unit strings.
 * copyFromTFoodToFood copies it into a Food and passes each nutrient through convertTValueUnit.
 * That method resolves unit strings to ZionUnit ids, reuses any ValueUnit the Food already holds,
 * and falls back to a zero value in a given default unit.
 */
package com.elvarix.model.db;

import java.util.ArrayList;
import java.util.List;

public class TFood {
    public int times_eaten = 0;  // 食物被吃的次数
    public List<FoodTag> tag = new ArrayList<>();   // 食物的标签
    public String duid; // 食物的uid
    public String name; // 食物名称
    public String rating; // 食物评级
    public String img_url;
    public String pycode;
    public TValueUnit carb; // 碳水化合物
    public TValueUnit fiber; // 膳食纤维
    public TValueUnit food_base_amount;
    public TValueUnit food_energy; // 能量
    public TValueUnit protein; // 蛋白质
    public TValueUnit fat; // 脂肪

    public static void copyFromTFoodToFood(TFood tfood, Food food) {
        food.duid = tfood.duid;
        food.name = tfood.name;
        food.pycode = tfood.pycode;
        food.setTag(tfood.tag);
        food.times_eaten = tfood.times_eaten;
        food.img_url = tfood.img_url;
        food.rating = tfood.rating;
        // The third argument is the fallback unit: carb uses the universal amount unit, and each
        // other nutrient uses the energy unit.
        food.food_energy = convertTValueUnit(tfood.food_energy, food.food_energy, ZionUnit.getUniversalEnergyUnit());
        food.food_base_amount = convertTValueUnit(tfood.food_base_amount, food.food_base_amount, ZionUnit.getUniversalEnergyUnit());
        food.carb = convertTValueUnit(tfood.carb, food.carb, ZionUnit.getUniversalAmountUnit());
        food.protein = convertTValueUnit(tfood.protein, food.protein, ZionUnit.getUniversalEnergyUnit());
        food.fiber = convertTValueUnit(tfood.fiber, food.fiber, ZionUnit.getUniversalEnergyUnit());
        food.fat = convertTValueUnit(tfood.fat, food.fat, ZionUnit.getUniversalEnergyUnit());
    }

    /**
     * A present tvu overwrites the existing ValueUnit, or creates one if there is none. A null tvu
     * leaves an existing ValueUnit unchanged, or creates a zero one in unit_id.
     */
    public static ValueUnit convertTValueUnit(TValueUnit tvu, ValueUnit unit, int unit_id) {
        try {
            if (tvu != null) {
                if (unit == null) {
                    unit = new ValueUnit(tvu.value, ZionUnit.getUnit(tvu.unit).id);
                } else {
                    unit.value = tvu.value;
                    unit.unit = ZionUnit.getUnit(tvu.unit).id;
                }
            } else {
                if (unit == null) {
                    unit = new ValueUnit(Float.valueOf(0), unit_id);
                }
            }
        } catch (Exception e) {
            if (tvu != null) {
                // Any failure while tvu is present, such as a unit lookup error, replaces the
                // result with 0 in unit_id.
                unit = new ValueUnit(Float.valueOf(0), unit_id);
            } else {
                unit = new ValueUnit(tvu.value, unit_id);
            }
        }
        return unit;
    }
}
