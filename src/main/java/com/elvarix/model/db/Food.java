/*
 * Stores a food with its energy, base amount and nutrient values, each held in a linked ValueUnit
 * row, and keeps a static in-memory cache of foods by duid. getFoodFromDuid fills the cache from
 * the database on first lookup and returns a placeholder food when nothing is found.
 * addFoodToCache lets callers insert foods directly. The tag list is not a column; it is stored as
 * JSON in tag_str, written by setTag and the full constructor and read back when getFoodFromDuid
 * loads a food.
 */
package com.elvarix.model.db;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvarix.config.Config;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@DatabaseTable(tableName = "Food_Table")
public class Food {
    /**
     * Shared by all callers; nothing here removes entries, so a cached food stays until the
     * process ends.
     */
    private static transient Map<String, Food> duidToFoodMap = new HashMap<>();
    public static transient String RATING_GOOD3 = "good3";
    public static transient String RATING_NEUT3 = "neut3";
    public static transient String RATING_BAD3 = "bad3";
    @DatabaseField
    public String img_url;
    @DatabaseField
    public String rating;

    @DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true)
    public ValueUnit food_energy;
    @DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true)
    public ValueUnit food_base_amount;
    @DatabaseField
    public int times_eaten = 0;

    @DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true)
    public ValueUnit carb;//碳水化合物
    @DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true)
    public ValueUnit protein;//蛋白质
    @DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true)
    public ValueUnit fat;//脂肪
    @DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true)
    public ValueUnit fiber;//膳食纤维
    /**
     * Not a database field; a food loaded by any path other than getFoodFromDuid keeps this empty
     * list even when tag_str holds data.
     */
    private List<FoodTag> tag = new ArrayList<>();

    /**
     * transient keeps Gson from writing this JSON copy when a Food itself is serialised.
     */
    @DatabaseField
    private transient String tag_str;

    /**
     * Updates tag_str at the same time, so the stored JSON matches the list.
     */
    public void setTag(List<FoodTag> tag) {
        this.tag = tag;
        tag_str = new Gson().toJson(tag);
    }

    public List<FoodTag> getTag() {
        return tag;
    }

    @DatabaseField(canBeNull = false)
    public String name;
    @DatabaseField(id = true)
    public String duid;
    @DatabaseField
    public String pycode;

    private static boolean isMapInited = false;

    public Food() {

    }

    /**
     * Placeholder returned when a duid cannot be resolved: 200 of the universal energy unit per
     * 100 of the universal amount unit, with zero times eaten.
     */
    public static Food getUnknownFood(){
        return new Food(DuidUtil.getUUIDFromSeed("食物"), "sw", "食物", 0, new ValueUnit(200F, ZionUnit.getUniversalEnergyUnit()), new ValueUnit(100f, ZionUnit.getUniversalAmountUnit()));
    }


    /**
     * Leaves the nutrient fields null, tag as an empty list and tag_str null.
     */
    public Food(String duid, String pycode, String name, int times_eaten, ValueUnit food_energy, ValueUnit food_base_amount) {
        this.duid = duid;
        this.pycode = pycode;
        this.name = name;
        this.times_eaten = times_eaten;
        this.food_energy = food_energy;
        this.food_base_amount = food_base_amount;
    }

    public Food(String duid, String pycode, String name, int times_eaten, ValueUnit food_energy, ValueUnit food_base_amount, ValueUnit carb, ValueUnit protein, ValueUnit fat, ValueUnit fiber, List<FoodTag> tag) {
        this.duid = duid;
        this.pycode = pycode;
        this.name = name;
        this.times_eaten = times_eaten;
        this.food_energy = food_energy;
        this.food_base_amount = food_base_amount;
        this.carb = carb;
        this.protein = protein;
        this.fat = fat;
        this.fiber = fiber;
        this.tag = tag;
        this.tag_str = new Gson().toJson(tag);
    }

    public String getFoodBaseEnergyString() {
        return food_energy.toString() + "/" + food_base_amount.toString();
    }

    /**
     * Scales the stored energy to the requested unit and portion. It multiplies the energy value
     * by its unit scale and by the portion weight converted to the base amount's unit, then
     * divides by the base amount. For 200 energy per 100 base and a portion of 150, with both
     * scales 1, the result is 200 × 150 / 100 = 300.
     */
    public ValueUnit getEnergyValue(ValueUnit weight, int targetUnit) {
        ValueUnit vu = new ValueUnit();
        vu.unit = targetUnit;
        vu.value = food_energy.value * ZionUnit.getScale(food_energy.unit, targetUnit) * weight.value * ZionUnit.getScale(weight.unit, food_base_amount.unit) / food_base_amount.value;
        return vu;
    }

    /**
     * On a cache miss the row is queried. If found, its tags are rebuilt from tag_str and it is
     * cached; if absent, a detail request is sent and the placeholder is returned. The placeholder
     * is not cached, so later calls query again until the food arrives. A SQLException is printed
     * and also yields the placeholder.
     */
    public static Food getFoodFromDuid(String duid) {
        if (!duidToFoodMap.containsKey(duid)) {
            try {
                Food res = Config.getDatabaseHelper(Config.getApplicationContext()).getFoodDao().queryForId(duid);
                if (res != null) {
                    if(!TextUtils.isEmpty(res.tag_str)) {
                        res.tag = new Gson().fromJson(res.tag_str, new TypeToken<List<FoodTag>>() {
                        }.getType());
                    }
                    duidToFoodMap.put(res.duid, res);
                } else {
                    DataExchangeUtil.callForFoodDetail(duid);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return duidToFoodMap.get(duid) == null ? getUnknownFood() : duidToFoodMap.get(duid);
    }

    public static void addFoodToCache(Food food) {
        duidToFoodMap.put(food.duid, food);
    }

    /**
     * A null or empty duid counts as not personal; otherwise DuidUtil.isFormalDUID decides.
     */
    public boolean isPersonalFood() {
        return !TextUtils.isEmpty(duid) ? DuidUtil.isFormalDUID(duid) : false;
    }

    /**
     * Calls toString on name, base amount, energy and carb, so all four must be set.
     */
    public Map<String, Object> getMapFromFood() {
        Map<String, Object> map = new HashMap<>();
        map.put("name", name.toString());
        map.put("amount", food_base_amount.toString());
        map.put("energy", food_energy.toString());
        map.put("carb", carb.toString());
        return map;
    }


}
