/*
 * Maps a lab check group row together with its eagerly loaded LabCheckItem children, and keeps a
 * static cache of groups read through the DAO. The id and name lookups check one shared map, query
 * the database on a miss, parse each child's unitStr JSON into its unit list, then cache the
 * group.
 */
package com.elvarix.model.db;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvarix.config.Config;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@DatabaseTable(tableName = "LabCheckGroup_table")
public class LabCheckGroup implements Serializable{

    public static final String unique_identifier_tag="unique_identifier";
    public static final String group_id_tag="group_id";
    public static final String group_name_tag="group_name";
    public static final String checkDate_tag="checkDate";


    @DatabaseField(id = true)
    public String group_id;


    @DatabaseField(canBeNull=false,unique=true)
    public String group_name=null;

    @DatabaseField
    public String name_en=null;

    @DatabaseField
    public int sort_rank;

    @ForeignCollectionField(eager = true,foreignFieldName = "labCheckGroup",maxEagerLevel=3)
    public Collection<LabCheckItem> items;


    @Override
    public String toString(){
        return new Gson().toJson(this);
    }


    /**
     * Keys are group ids and group names mixed in one map. A miss is never cached, so an absent
     * group is queried again on each lookup.
     */
    private static Map<String,LabCheckGroup> groupId2LabCheckGroup = new HashMap<String,LabCheckGroup>();

    /**
     * Registers the group under both its id and its name; unlike the lookups, it does not parse
     * the item units.
     */
    public static void putToCache(LabCheckGroup labCheckGroup){
        groupId2LabCheckGroup.put(labCheckGroup.group_id,labCheckGroup);
        groupId2LabCheckGroup.put(labCheckGroup.group_name,labCheckGroup);
    }

    public static LabCheckGroup getLabCheckGroupFromDuid(String group_id){
        if(!groupId2LabCheckGroup.containsKey(group_id)) {
            try {
                Dao<LabCheckGroup,String> dao=Config.getDatabaseHelper(Config.getApplicationContext()).getLabCheckGroupDao();
                LabCheckGroup labCheckGroup=dao.queryForId(group_id);
                // When queryForId returns null this call throws, the empty catch swallows it,
                // nothing is cached and null is returned.
                labCheckGroup.loadItemUnitStr2Unit();
                groupId2LabCheckGroup.put(group_id,labCheckGroup);
            } catch(Exception e){
            }
        }
        return groupId2LabCheckGroup.get(group_id);
    }

    public static LabCheckGroup getLabCheckGroupFromName(String group_name){
        if(!groupId2LabCheckGroup.containsKey(group_name)) {
            try {
                Dao<LabCheckGroup,String> dao=Config.getDatabaseHelper(Config.getApplicationContext()).getLabCheckGroupDao();
                // group_name is a unique column, so at most one row matches; with none, the cache
                // is unchanged and null is returned.
                List<LabCheckGroup> checkGroups=dao.queryForEq(group_name_tag,group_name);
                if(checkGroups.size()>0){
                    checkGroups.get(0).loadItemUnitStr2Unit();
                    // Cached under the name only, so a later id lookup for this group still
                    // queries the database.
                    groupId2LabCheckGroup.put(group_name,checkGroups.get(0));
                }
            } catch(Exception e){
            }
        }
        return groupId2LabCheckGroup.get(group_name);
    }

    //将UnitStr转为Unit
    public void loadItemUnitStr2Unit(){
        for(LabCheckItem labCheckItem:items){
            List<String> unitList=new Gson().fromJson(labCheckItem.unitStr,new TypeToken<List<String>>(){}.getType());
            labCheckItem.unit=unitList;
        }
    }

    /**
     * Reverse of loadItemUnitStr2Unit: writes each item's unit list back as JSON into unitStr, the
     * field that is stored.
     */
    public void loadItemUnit2UnitStr(){
        for(LabCheckItem labCheckItem:items){
            String strUnitList=new Gson().toJson(labCheckItem.unit);
            labCheckItem.unitStr=strUnitList;
        }
    }

}
