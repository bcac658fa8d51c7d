/*
 * ORMLite row for a doctor profile stored per user, with a generated genId key. getPullDoctorInfo
 * builds a JSON field template from this class for pull requests.
 */
package com.elvarix.model.db;

import com.google.gson.Gson;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "DoctorInfo_table")
public class DoctorInfo {
    public static final String doctor_id_tag = "doctor_id";
    public static final String uid_tag = "uid";

    @DatabaseField(generatedId = true)
    public Integer genId;
    @DatabaseField()
    public String doctor_id;
    @DatabaseField(canBeNull = false)
    public String uid;
    @DatabaseField(canBeNull = false)
    public String name;
    @DatabaseField
    public String summary;
    @DatabaseField(canBeNull = false)
    public Integer sex;
    @DatabaseField()
    public String department;
    @DatabaseField()
    public String hospital;
    @DatabaseField()
    public String technicaltitle;
    @DatabaseField()
    public String photo;

    /**
     * Sets every String field except doctor_id and uid to "", serialises the object with Gson
     * (null fields such as genId are left out), then adds sex as "". The result has seven keys,
     * name, summary, department, hospital, technicaltitle, photo and sex, each set to "".
     */
    public static String getPullDoctorInfo() {
        DoctorInfo info = new DoctorInfo();
        info.name = "";
        info.summary = "";
        info.department = "";
        info.hospital = "";
        info.technicaltitle = "";
        info.photo = "";
        JSONObject json = null;
        try {
            json = new JSONObject(new Gson().toJson(info));
            json.put("sex", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();

    }

}
