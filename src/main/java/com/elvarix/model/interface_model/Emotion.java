/*
 * ORMLite entity for one mood entry. status is one of Great, NotGood or Fine, and detail is the
 * space-joined text of items given to addDetails, which also keeps them in a details list that
 * isn't persisted. getCopy gives a new Emotion with its own details list. getEmotionString maps a
 * status to its Chinese display phrase.
 */
package com.elvarix.model.interface_model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.LinkedList;
import java.util.List;

/**表示一个情绪信息*/
@DatabaseTable(tableName = "Emotion_Table")
public class Emotion{
	@DatabaseField(generatedId = true)
	private Integer id;
	
	/**
	 * 情绪标签，只能从以下三个取值中任选一个
	 * <p/>:{@code Great}，表示心情不错
	 * <br/>:{@code NotGood}，表示心情不好
	 * <br/>:{@code Fine}，表示心情一般
	 * */
	@DatabaseField(canBeNull = false, defaultValue = Fine)
	public String status = "";
	/**
	 * 只有状态为{@code NotGood}状态的情绪信息才有部分不同的描述信息
	 * */
	@DatabaseField(canBeNull = true)
	public String detail = "";
	/**
	 * Not a DatabaseField, so a row loaded from the database starts with an empty list even if
	 * detail holds text.
	 */
	private List<String> details = new LinkedList<String>();
	/**感觉不好*/
	public static final String NotGood = "NotGood";
	/**感觉不错*/
	public static final String Great = "Great";
	/**感觉一般*/
	public static final String Fine = "Fine";
	
	public static Emotion getCopy(Emotion src){
		Emotion des = new Emotion();
		des.details = new LinkedList<String>();
		des.id = src.id;
		des.status = src.status;
		des.detail = src.detail;
		// The copy gets its own list, so changing its details leaves src untouched.
		des.details.addAll(src.details);
		return des;
	}
	
	public static String getEmotionString(String emoStr){
		String statusStr = "";
		// null maps to the Fine phrase; an unknown non-null status matches no case and returns "".
		if (emoStr == null) {
			statusStr = "感觉一般";
		} else
			switch (emoStr) {
			case Emotion.NotGood:
				statusStr = "感觉不好";
				break;
			case Emotion.Fine:
				statusStr = "感觉一般";
				break;
			case Emotion.Great:
				statusStr = "感觉不错";
				break;
			}
		return statusStr;
	}
	
	public void addDetails(String detail){
		details.add(detail);
		// detail starts as "", so the text gets a leading space: adding "tired" then "sad" gives "
		// tired sad".
		this.detail += " "+detail;
	}
	public List<String> getDetails(){
		return details;
	}
}
