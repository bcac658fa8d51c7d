/*
 * Maps one row of the EventContent_Table through ORMLite annotations, holding a scheduled or
 * completed event together with optional sport, diary, vital-sign and medicine-dose data. Due and
 * done times are stored twice, as "yyyy-MM-dd HH:mm:ss" strings and as epoch milliseconds, and the
 * setters keep each pair in step. Static copy helpers duplicate a record, including its emotion
 * and its dose collection. The isXxxOk checks compare the stored measurements with goal ranges
 * read from RemindHelper. The remaining methods sort a timestamp into a numeric measure_time slot
 * and turn that slot into a display label, filling in measure_time when it is still null.
 */
package com.elvarix.model.db;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvarix.config.Config;
import com.elvarix.helper.RemindHelper;
import com.elvarix.utils.TimeUtil;
import com.elvarix.utils.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@DatabaseTable(tableName = "EventContent_Table")
public class EventContent {

	/**
	 * Strings equal to the names of the matching fields below.
	 */
	public static final String id_tag = "id";
	public static final String dueTime_tag = "dueTime";
	public static final String dueTimeLong_tag = "dueTimeLong";
	public static final String doneTime_tag = "doneTime";
	public static final String doneTimeLong_tag = "doneTimeLong";
	public static final String isDone_tag = "isDone";
	public static final String context_tag = "context";
	public static final String measure_time_tag = "measure_time";

	/**
	 * Gson leaves the generated key out when serializing, while ORMLite still fills it on insert.
	 */
	@Expose(serialize = false)
	@DatabaseField(generatedId = true)
	private Integer id;
	@DatabaseField(canBeNull = true)
	public String title;

	@DatabaseField(canBeNull = false)
	private String dueTime;
	@DatabaseField(canBeNull = true)
	private String doneTime;

	@DatabaseField(canBeNull = false)
	private Long dueTimeLong;
	@DatabaseField(canBeNull = true)
	private Long doneTimeLong;

	@DatabaseField(canBeNull = false)
	public Boolean isDone;

	// used both in ToDo(e.g. where you measure your xuetang/xueya) and Diary(e.g. what you eat/say)
	@DatabaseField(canBeNull = true)
	public String context;

	// date when he last sport, the type of sport, and its duration
	@DatabaseField
	public Long sport_time;
	@DatabaseField
	public String summary;
	@DatabaseField
	public Integer sport_duration;
	@DatabaseField
	public Integer sport_intencity;
	public static final int SPORT_INTENCITY_LIGHT = 0;
	public static final int SPORT_INTENCITY_NEUTRAL = 1;
	public static final int SPORT_INTENCITY_HEAVY = 2;


	// used mainly in diary
	@DatabaseField(canBeNull = true)
	public String remark;
	/**
	 * foreignAutoRefresh makes ORMLite load the whole Emotion row when this record is read, not
	 * just its id.
	 */
	@DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true)
	public Emotion emotion;
	// used mainly in vitals record
	@DatabaseField
	public Float glycemicIndex;
	@DatabaseField
	public Integer heartRate;
	@DatabaseField
	public Integer systolicPressure;
	@DatabaseField
	public Integer diastolicPressure;
	@DatabaseField
	public Float weight;
	@DatabaseField
	public Float HbA1c;
	@DatabaseField
	public Integer height;
	// medicine dose
	@ForeignCollectionField(eager = true, maxEagerLevel = 3, foreignFieldName = "content")
	public Collection<MedicineDose> medicine;

	@DatabaseField
	public String author;
	@DatabaseField
	public String image;
	@DatabaseField
	public String url;

	@DatabaseField
	public Integer measure_time;

	/**
	 * Slot codes used with measure_time for blood-pressure readings; getXueyaMeasureTimeString
	 * maps them to labels.
	 */
	public static final int XUEYA_TYPE_RANDOM = 0, XUEYA_TYPE_GETUP = 1, XUEYA_TYPE_BEFORE_LUNCH = 2, XUEYA_TYPE_BEFORE_SUPPER = 3, XUEYA_TYPE_BEFORE_SLEEP = 4;

	public static final String FASTING = "Fasting",
			BEFOREBEDTIME = "BeforeBedtime";
	public static final String BEFORMEAL = "BeforeMeal",
			AFTERMEAL = "AfterMeal";

	public static final float xuetangMax = 30, xuetangMin = 0;

    /**
     * @return the name of the level of sport intensity
     */
    public static String getSportIntencityString(int level) {
		// A level outside 0 to 2 falls through to the default and yields an empty string.
		String result = "";
		switch (level) {
		case SPORT_INTENCITY_LIGHT:
			result = "轻度运动";
			break;
		case SPORT_INTENCITY_NEUTRAL:
			result = "中度运动";
			break;
		case SPORT_INTENCITY_HEAVY:
			result = "重度运动";
			break;
		default:
			break;
		}
		return result;
	}

	public String getSportIntencityS() {
		// Unboxes sport_intencity, so a null intensity throws NullPointerException.
		return getSportIntencityString(sport_intencity);
	}

	/**
	 * Overwrites the fields of to with those of from but leaves to.id alone, so to keeps its own
	 * database identity.
	 */
	public static void copy(EventContent from, EventContent to) {
		to.author = from.author;
		to.context = from.context;
		to.measure_time = from.measure_time;
		to.diastolicPressure = from.diastolicPressure;
		to.doneTime = from.doneTime;
		to.doneTimeLong = from.doneTimeLong;
		to.dueTime = from.dueTime;
		to.dueTimeLong = from.dueTimeLong;
		to.glycemicIndex = from.glycemicIndex;
		to.HbA1c = from.HbA1c;
		to.heartRate = from.heartRate;
		to.height = from.height;
		to.image = from.image;
		to.isDone = from.isDone;
		to.remark = from.remark;
		to.sport_time = from.sport_time;
		to.sport_duration = from.sport_duration;
		to.sport_intencity = from.sport_intencity;
		to.summary = from.summary;
		to.systolicPressure = from.systolicPressure;
		to.title = from.title;
		to.url = from.url;
		to.weight = from.weight;

		// Only status is replaced; each detail of from is added to the emotion that to already
		// has.
		if (from.emotion != null) {
			if (to.emotion == null)
				to.emotion = new Emotion();
			to.emotion.status = from.emotion.status;
			if (from.emotion.getDetails().size() > 0)
				for (String detail : from.emotion.getDetails()) {
					to.emotion.addDetails(detail);
				}
		}

		// If the dose counts differ, the old doses of to are deleted from the database and rebuilt
		// as copies pointing at to; a SQLException is only printed, and the rebuild still goes
		// ahead.
		if (from.medicine != null) {
			if (to.medicine == null
					|| to.medicine.size() != from.medicine.size()) {
				if (to.medicine != null)
					try {
						Config.getDatabaseHelper(Config.getApplicationContext())
								.getMedicineDoseDao().delete(to.medicine);
					} catch (SQLException e) {
						e.printStackTrace();
					}

				to.medicine = new LinkedList<MedicineDose>();

				for (MedicineDose md : from.medicine) {
					MedicineDose t = MedicineDose.getCopy(md);
					t.content = to;
					to.medicine.add(t);
				}
			} else
				for (int i = 0; i < from.medicine.size(); i++) {
					((MedicineDose[]) to.medicine.toArray(new MedicineDose[1]))[i].name = ((MedicineDose[]) from.medicine
							.toArray(new MedicineDose[1]))[i].name;
					((MedicineDose[]) to.medicine.toArray(new MedicineDose[1]))[i].amount = ((MedicineDose[]) from.medicine
							.toArray(new MedicineDose[1]))[i].amount;
					((MedicineDose[]) to.medicine.toArray(new MedicineDose[1]))[i].amountTaken = ((MedicineDose[]) from.medicine
							.toArray(new MedicineDose[1]))[i].amountTaken;
				}
		}
	}

	/**
	 * Unlike copy, this carries the id over, so the result refers to the same database row as c.
	 */
	public static EventContent getCopy(EventContent c) {
		EventContent result = new EventContent();
		result.id = c.id;
		result.author = c.author;
		result.context = c.context;
		result.measure_time = c.measure_time;
		result.diastolicPressure = c.diastolicPressure;
		result.doneTime = c.doneTime;
		result.doneTimeLong = c.doneTimeLong;
		result.dueTime = c.dueTime;
		result.dueTimeLong = c.dueTimeLong;
		result.glycemicIndex = c.glycemicIndex;
		result.HbA1c = c.HbA1c;
		result.heartRate = c.heartRate;
		result.height = c.height;
		result.image = c.image;
		result.isDone = c.isDone;
		result.remark = c.remark;
		result.sport_time = c.sport_time;
		result.sport_duration = c.sport_duration;
		result.sport_intencity = c.sport_intencity;
		result.summary = c.summary;
		result.systolicPressure = c.systolicPressure;
		result.title = c.title;
		result.url = c.url;
		result.weight = c.weight;

		if (c.medicine != null) {
			List<MedicineDose> medicine = new ArrayList<MedicineDose>();
			for (MedicineDose md : c.medicine) {
				// The back-reference of each source dose is set to result before it is copied, so
				// the copy built from it has that back-reference too.
				md.content = result;
				medicine.add(md.getCopy());
			}
			result.medicine = medicine;
		}

		// Emotion.getCopy gives result its own Emotion object instead of sharing the one held by
		// c.
		if (c.emotion != null)
			result.emotion = Emotion.getCopy(c.emotion);
		return result;
	}

	@Override
	public String toString() {
		return "EventContent [id=" + id + ", title=" + title + ", dueTime="
				+ dueTime + ", doneTime=" + doneTime + ", isDone=" + isDone
				+ ", context=" + context + ", remark=" + remark + ", emotion="
				+ emotion + ", systolicPressure=" + systolicPressure
				+ ", diastolicPressure=" + diastolicPressure + ", heartRate="
				+ heartRate + ", glycemicIndex=" + glycemicIndex + ", HbA1c="
				+ HbA1c + ", height=" + height + ", medicine=" + medicine
				+ ", author=" + author + ", image=" + image + ", summary="
				+ summary + ", url=" + url + ", sport_duration="
				+ sport_duration + ", sport_time =" + sport_time
				+ ", sport_intencity=" + sport_intencity + ", weight=" + weight
				+ "]";
	}

	public void setDueTimeStr(String dueTime) {
		this.dueTime = dueTime;
		// Both the string and the long are set here, so queries on either column see the same
		// instant.
		this.dueTimeLong = Utils
				.stringToLong("yyyy-MM-dd HH:mm:ss", dueTime);
	}

	public String getDueTime() {
		return dueTime;
	}

	public String getDueTimeDisplay() {
		// Keeps the first 16 characters, which cuts the ":ss" part off the stored pattern; a null
		// or shorter dueTime throws.
		return dueTime.substring(0, 16);
	}

	public void setDoneTimeStr(String doneTime) {
		this.doneTime = doneTime;
		this.doneTimeLong = Utils.stringToLong(
				"yyyy-MM-dd HH:mm:ss", doneTime);
	}

	public String getDoneTime() {
		return doneTime;
	}

	public String getDoneTimeDisplay() {
		return doneTime.substring(0, 16);
	}

	public void setDueTimeLong(long dueTimeLong) {
		this.dueTimeLong = dueTimeLong;
		// The formatted string matches the pattern parsed in setDueTimeStr, so both ways of
		// setting the time give the same stored values.
		dueTime = longToTimeStr(dueTimeLong);
	}

	public long getDueTimeLong() {
		// Unboxes the Long, so calling this before any due time is set throws
		// NullPointerException.
		return dueTimeLong;
	}

	public void setDoneTimeLong(long doneTimeLong) {
		this.doneTimeLong = doneTimeLong;
		doneTime = longToTimeStr(doneTimeLong);
	}

	public Long getDoneTimeLong() {
		return doneTimeLong;
	}

	/**
	 * Formats in the device's default time zone; Calendar.MONTH counts from zero, hence the +1.
	 */
	private String longToTimeStr(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		return String.format("%4d-%02d-%02d %02d:%02d:%02d",
				cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
				cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY),
				cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
	}

	/**
	 * This is used when a value of xuetang is saved/updated, in order to judge
	 * if the xuetang is normal or not <br/>
	 * time point is contained for this judgment
	 */
	public boolean isGlycemicIndexOk() {
		// Expects measure_time and glycemicIndex to be set; unboxing a null throws
		// NullPointerException.
		boolean result = true;
		switch (this.measure_time) {
		// points before a meal, at night or random
		case EventContent.XUEYA_TYPE_RANDOM:
		case EventContent.XUEYA_TYPE_GETUP:
		case EventContent.XUEYA_TYPE_BEFORE_LUNCH:
		case EventContent.XUEYA_TYPE_BEFORE_SLEEP:
		case 6:
		case 8:
		case 9:
			if (glycemicIndex > RemindHelper.getCanqianGoal().highest_value
					|| glycemicIndex < RemindHelper.getCanqianGoal().lowest_value)
				result = false;
			break;

		// points after a meal
		case 3:
		case 5:
		case 7:
			if (glycemicIndex > RemindHelper.getCanhouGoal().highest_value
					|| glycemicIndex < RemindHelper.getCanhouGoal().lowest_value)
				result = false;
			break;

		// Slot codes with no case are treated as within range.
		default:
			break;
		}
		return result;
	}

	public boolean isGaoyaOk() {
		boolean result = true;
		// A null or negative lower goal becomes 0. For example, a lowest_value of -5 gives gaoyaL
		// 0, so a systolic value of 0 still passes that bound.
		int gaoyaL = RemindHelper.getShousuoyaGoal().lowest_value == null ||
						RemindHelper.getShousuoyaGoal().lowest_value < 0
						? 0
						: (int) (RemindHelper.getShousuoyaGoal().lowest_value.floatValue());
		if (systolicPressure < gaoyaL
				|| systolicPressure > RemindHelper.getShousuoyaGoal().highest_value)
			result = false;
		return result;
	}

	public boolean isDiyaOk() {
		boolean result = true;
		int diyaL = RemindHelper.getShuzhangyaGoal().lowest_value == null ||
				RemindHelper.getShuzhangyaGoal().lowest_value < 0
				? 0
				: (int) RemindHelper.getShuzhangyaGoal().lowest_value.floatValue();
		if (diastolicPressure < diyaL
				|| diastolicPressure > RemindHelper.getShuzhangyaGoal().highest_value)
			result = false;
		return result;
	}

	public boolean isMaiyachaOk() {
		boolean result = true;
		// The pulse gap is the difference of the two pressures; for example, 120 and 80 give 40,
		// which is then held against the Maiyacha goal range.
		int m = systolicPressure - diastolicPressure;
		if (m < RemindHelper.getMaiyachaGoal().lowest_value
				|| m > RemindHelper.getMaiyachaGoal().highest_value)
			result = false;
		return result;
	}

	public boolean isXuehongdanbaiOk() {
		boolean result = true;
		if (HbA1c < RemindHelper.getXuehongdanbaiGoal().lowest_value
				|| HbA1c > RemindHelper.getXuehongdanbaiGoal().highest_value)
			result = false;
		return result;
	}

	public boolean isTizhongOk() {
		boolean result = true;
		// The unit of comparison is BMI: weight comes from this record, but height comes from the
		// stored user info, not from this record's height field.
		float slim = RemindHelper.getBMIGoal().lowest_value;
		float overweight = RemindHelper.getBMIGoal().highest_value;
		float fat = RemindHelper.BMI_FAT;
		float bmi = Utils.calBMI(weight, Config.getUserInfo()
				.getHeight());
		if (bmi < slim || bmi > overweight)
			result = false;
		return result;
	}

	public String getContextString(){
		// When measure_time is null, a slot is derived from the hour of doneTime, or of dueTime if
		// nothing is done yet, and it is written back to the field, so later calls and saves keep
		// it.
		if (measure_time == null) {
			Calendar cal = Calendar.getInstance();
			if (doneTime == null) {
				cal.setTimeInMillis(getDueTimeLong());
			} else {
				cal.setTimeInMillis(getDoneTimeLong());
			}
			// derive the measure time point from the hour of day
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			// The chain covers every hour from 0 to 23. For example, hour 14 fails the tests up to
			// "< 13" and gets slot 5.
			if (hour < 3)
				measure_time = 9;
			else if (hour < 6)
				measure_time = 1;
			else if (hour < 8)
				measure_time = 2;
			else if (hour < 10)
				measure_time = 3;
			else if (hour < 13)
				measure_time = 4;
			else if (hour < 15)
				measure_time = 5;
			else if (hour < 19)
				measure_time = 6;
			else if (hour < 21)
				measure_time = 7;
			else if (hour < 24)
				measure_time = 8;
		}
		String result = "";
		switch (measure_time) {
		case 0:
			result = "随机";
			break;
		case 1:
			result = "空腹";
			break;
		case 2:
			result = "早餐前";
			break;
		case 3:
			result = "早餐后";
			break;
		case 4:
			result = "午餐前";
			break;
		case 5:
			result = "午餐后";
			break;
		case 6:
			result = "晚餐前";
			break;
		case 7:
			result = "晚餐后";
			break;
		case 8:
			result = "睡前";
			break;
		case 9:
			result = "夜间";
			break;
		// A stored slot outside 0 to 9 gives an empty string.
		default:
			break;
		}
		return result;

	}
	
	/**
	 * Classifies a time against the day's time points: before 03:00 gives 0, before breakfast 1,
	 * up to two hours after breakfast (inclusive) 3, before lunch 4, less than two hours after
	 * lunch 5, before supper 6, less than two hours after supper 7, and before sleep 8. Any later
	 * time keeps the initial 0, and 2 and 9 are never returned. For example, if breakfastTime were
	 * "07:00", 08:30 would give 3.
	 */
	public static int getXuetangMeasureTimeFromLong(long milli) {
		int t = 0;
		String getupTime = TimePoint.getTimePointString(5);
		String breakfastTime = TimePoint.getTimePointString(1);
		String lunchTime = TimePoint.getTimePointString(2);
		String supperTime = TimePoint.getTimePointString(3);
		String sleepTime = TimePoint.getTimePointString(4);

		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(milli);
		// Each boundary is built on the calendar day of milli, by giving that day's calendar to
		// TimeUtil.setCalendarHHMM together with an HH:MM string.
		if (milli < TimeUtil.setCalendarHHMM(time,"03:00").getTimeInMillis()){
			t = EventContent.XUEYA_TYPE_RANDOM;
		} else {
			if (milli < TimeUtil.setCalendarHHMM(time,breakfastTime).getTimeInMillis())
				t = 1;
			else if (milli <= TimeUtil.setCalendarHHMM(time,breakfastTime).getTimeInMillis() + TimeUnit.HOURS.toMillis(2))
				t = 3;
			else if (milli < TimeUtil.setCalendarHHMM(time,lunchTime).getTimeInMillis())
				t = 4;
			else if (milli < TimeUtil.setCalendarHHMM(time,lunchTime).getTimeInMillis() + TimeUnit.HOURS.toMillis(2))
				t = 5;
			else if (milli < TimeUtil.setCalendarHHMM(time,supperTime).getTimeInMillis() )
				t = 6;
			else if (milli < TimeUtil.setCalendarHHMM(time,supperTime).getTimeInMillis() + TimeUnit.HOURS.toMillis(2))
				t = 7;
			else if (milli < TimeUtil.setCalendarHHMM(time,sleepTime).getTimeInMillis() )
				t = 8;
		}

		return t;
	}
	/**
	 * Every bound is strict. After getup and before breakfast gives GETUP, the hour before lunch
	 * gives BEFORE_LUNCH, the hour before supper gives BEFORE_SUPPER, and after supper until sleep
	 * gives BEFORE_SLEEP. Anything else stays RANDOM. For example, if lunchTime were "12:00",
	 * 11:30 would give BEFORE_LUNCH, but exactly 12:00 would give RANDOM.
	 */
	public static int getXueyaMeasureTimeFromLong(long milli) {
		int t = EventContent.XUEYA_TYPE_RANDOM;
		String getupTime = TimePoint.getTimePointString(5);
		String breakfastTime = TimePoint.getTimePointString(1);
		String lunchTime = TimePoint.getTimePointString(2);
		String supperTime = TimePoint.getTimePointString(3);
		String sleepTime = TimePoint.getTimePointString(4);

		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(milli);
		if (milli > TimeUtil.setCalendarHHMM(time,getupTime).getTimeInMillis()
                && milli < TimeUtil.setCalendarHHMM(time,breakfastTime).getTimeInMillis())
            t = EventContent.XUEYA_TYPE_GETUP;
        else if (milli > TimeUtil.setCalendarHHMM(time,lunchTime).getTimeInMillis() - TimeUnit.HOURS.toMillis(1)
                && milli < (TimeUtil.setCalendarHHMM(time,lunchTime).getTimeInMillis()))
			t = EventContent.XUEYA_TYPE_BEFORE_LUNCH;
		else if (milli > TimeUtil.setCalendarHHMM(time,supperTime).getTimeInMillis() - TimeUnit.HOURS.toMillis(1)
                && milli < (TimeUtil.setCalendarHHMM(time,supperTime).getTimeInMillis() ))
            t = EventContent.XUEYA_TYPE_BEFORE_SUPPER;
		else if (milli > TimeUtil.setCalendarHHMM(time,supperTime).getTimeInMillis()
                && milli < (TimeUtil.setCalendarHHMM(time,sleepTime).getTimeInMillis() ))
            t = EventContent.XUEYA_TYPE_BEFORE_SLEEP;
		return t;
	}

	public String getXueyaMeasureTimeString() {
		String xueyaMeasureTimeString = "";
		// A missing slot is derived once from dueTimeLong, which falls back to the current time
		// and is stored. The recursive call then takes the else branch because measure_time is no
		// longer null.
		if (measure_time == null) {
			if (dueTimeLong == null)
				dueTimeLong = System.currentTimeMillis();
			measure_time = getXueyaMeasureTimeFromLong(dueTimeLong);
			return this.getXueyaMeasureTimeString();
		} else {
			// A slot code outside the five blood-pressure constants is shown with the same label
			// as RANDOM.
			xueyaMeasureTimeString = measure_time == EventContent.XUEYA_TYPE_RANDOM ? "随机"
					: measure_time == EventContent.XUEYA_TYPE_GETUP ? "晨起"
							: measure_time == EventContent.XUEYA_TYPE_BEFORE_LUNCH ? "午餐前"
									: measure_time == EventContent.XUEYA_TYPE_BEFORE_SUPPER ? "晚餐前"
											: measure_time == EventContent.XUEYA_TYPE_BEFORE_SLEEP ? "睡前"
													: "随机";
		}
		return xueyaMeasureTimeString;
	}
}
