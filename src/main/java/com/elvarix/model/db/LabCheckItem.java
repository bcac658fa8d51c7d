/*
 * Maps one lab check item row and caches items by item_id in a static map. Units are stored as a
 * JSON list in unitStr; the unit list, which is not a column, is parsed from it when the item is
 * cached or its default unit is first requested.
 */
package com.elvarix.model.db;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvarix.config.Config;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@DatabaseTable(tableName = "LabCheckItem_table")
public class LabCheckItem implements Serializable {
    public static final String unique_identifier_tag = "unique_identifier";
    public static final String checkDate_tag = "checkDate";
    public static final String checkTag_tag = "checkTag";

    public static final String COL_NAME_UID="uid";


    public static final int TYPE_NUMBER=1;
    public static final int TYPE_STRING=2;
    public static final int TYPE_PIC=3;


    @DatabaseField(id = true)
    public String item_id;

    @DatabaseField
    public Integer type;

    @DatabaseField
    public String name_cn ;

    @DatabaseField
    public String name_en ;

    @DatabaseField
    public String sort_rank ;

    @DatabaseField
    public String note_range ;

    /**
     * Not persisted; stays null until loadUnitFromUnitStr or getDefaultUnit parses unitStr.
     */
    public List<String> unit;

    @DatabaseField
    public String unitStr=null;

    /**
     * transient makes Gson skip the parent group in toString, so group and item do not serialize
     * each other.
     */
    @DatabaseField(canBeNull = true,foreign = true, columnName = "labCheckGroup",foreignAutoRefresh = true)
    public transient LabCheckGroup labCheckGroup;

    @Override
    public String toString(){
        return new Gson().toJson(this);
    }

    //由于存数据库中的是unitStr，所以获取unit必须经过此方法
    public void loadUnitFromUnitStr() {
        // Malformed JSON yields an empty list rather than an exception.
        try {
            unit=new Gson().fromJson(unitStr,new TypeToken<List<String>>(){}.getType());
        } catch (Exception e) {
            unit = new LinkedList<String>();
        }
    }

    /**
     * Gives the first listed unit, or null if there is none. With unit still null it parses
     * unitStr and calls itself once on the now non-null path: unitStr ["mmol/L","g/L"] returns
     * "mmol/L".
     */
    public String getDefaultUnit() {
        String defaultUnit=null;
        if(unit!=null){
            if(unit.size()>0){
                defaultUnit=unit.get(0);
            }
        } else {
            try {
                unit=new Gson().fromJson(unitStr,new TypeToken<List<String>>(){}.getType());
                if(unit==null){
                    return null;
                }
                return getDefaultUnit();
            } catch (Exception e) {
                return null;
            }
        }
        return defaultUnit;
    }



    private static Map<String,LabCheckItem> checkId2LabCheckItem = new HashMap<String,LabCheckItem>();

    /**
     * A null query result is not cached; a failed query prints its trace and returns null.
     */
    public static LabCheckItem getLabCheckItemFromID(String item_id){
        if(!checkId2LabCheckItem.containsKey(item_id)) {
            try {
                Dao<LabCheckItem,String> dao=Config.getDatabaseHelper(Config.getApplicationContext()).getLabCheckItemDao();
                LabCheckItem item=dao.queryForId(item_id);
                if (item!=null){
                    putToCache(item);
                }
            } catch(Exception e){
                e.printStackTrace();
                return null;
            }
        }

        return checkId2LabCheckItem.get(item_id);
    }

    /**
     * Parsing here means every cached item already has its unit list filled.
     */
    public static void putToCache(LabCheckItem item){
        item.loadUnitFromUnitStr();
        checkId2LabCheckItem.put(item.item_id, item);
    }
}
