/*
 * ORMLite row for a mood entry. It has a status code (Great, Fine or NotGood), detail text, and an
 * in-memory list of detail items. Only status, detail and the generated id are columns. The
 * details list is not persisted, so a loaded row has an empty list even when detail has text.
 */
package com.elvarix.model.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.LinkedList;
import java.util.List;

@DatabaseTable(tableName = "Emotion_Table")
public class Emotion {
    public static final String Great = "Great";
    public static final String Fine = "Fine";
    public static final String NotGood = "NotGood";
    /**
     * The column default is Fine, but a new object starts with status "" and saves that unless it
     * is changed.
     */
    @DatabaseField(canBeNull = false,defaultValue=Fine)
    public String status="";
    private List<String> details = new LinkedList<>();
    @DatabaseField(canBeNull = true)
    public String detail="";
    @DatabaseField(generatedId = true)
    private Integer id;

    public String toString() {
        return "Emotion:{id=" + id + ",status=" + status + ",detail=" + detail + ",details="+details+"}";
    }

    /**
     * Gives the copy its own list, so adding details to one object does not change the other.
     */
    public static Emotion getCopy(Emotion e) {
        Emotion result = new Emotion();
        result.details = new LinkedList<String>();
        result.id = e.id;
        result.status = e.status;
        result.detail = e.detail;
        result.details.addAll(e.details);
        return result;
    }

    /**
     * Maps a status code to display text. Null gives the same text as Fine, and any unknown code
     * gives "".
     */
    public static String getEmotionString(String status) {
        String result = "";
        if (status == null)
            return "感觉一般";
        switch (status) {
            case Great:
                result = "感觉不错";
                break;
            case NotGood:
                result = "感觉不好";
                break;
            case Fine:
                result = "感觉一般";
                break;
            default:
        }
        return result;
    }
    /**
     * Keeps the list and the persisted text in step. Each item is appended with a leading space,
     * so adding "a" then "b" to "" gives " a b".
     */
    public void addDetails(String s){
    	details.add(s);
    	detail =detail+" "+s;
    }
    public List<String> getDetails(){
    	return details;
    }
    
}
