/*
 * Stores per-user schedule times as "HH:mm" strings in an ORMLite table, one row per user and
 * context number, and keeps static in-memory caches of them. Readers check the cache first, then
 * query by an id derived from the user id and the context, and insert a default row when none
 * exists. setDailySchedule turns a meal, sleep or morning time into derived context times (five
 * minutes before, two hours after), saves them and notifies AlarmUtil. The meal getters reverse
 * this by adding five minutes to the stored value. The caches are static and not keyed by user, so
 * they match the database only while Config.getUid() returns the same value.
 */
package com.elvarix.model.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvarix.config.Config;
import com.elvarix.utils.AlarmUtil;
import com.elvarix.utils.DuidUtil;

import java.sql.SQLException;
import java.util.Calendar;

@DatabaseTable(tableName = "TimePoint_Table")
public class TimePoint {

	/**
	 * Cache for the context-1024 morning row, kept apart because 1024 lies outside the bounds of
	 * mTimePoints.
	 */
	private static TimePoint mTimePointMorning = null;
	/**
	 * Rows cached by context number, so any context passed to the context-indexed methods must be
	 * 0 to 9.
	 */
	private static TimePoint[] mTimePoints = { null, null, null, null, null,
			null, null, null, null, null };

	/**
	 * User-facing breakfast, lunch, supper and sleep times at indexes 1 to 4, matching the timing
	 * constants; each is its stored context time plus five minutes, and null means it is rebuilt
	 * on the next read.
	 */
	private static String[] mDailyScheduleTimes = { null, null, null, null,
			null, null };

	public static final int BREAKFAST = 1;
	public static final int LUNCH = 2;
	public static final int SUPPER = 3;
	public static final int SLEEP = 4;
	public static final int MORNING = 5;
	public static final int CUSTOM = 0;
	/**
	 * Context of the morning row, whose time is stored exactly as given, with no offset.
	 */
	public static final int TEMPMORNING = 1024;

	/**
	 * With useGetSet on, ORMLite reads the key through getDuid, which rebuilds it from uid and
	 * context, so a saved row's key matches the one the lookups compute.
	 */
	@DatabaseField(id = true, useGetSet = true)
	public String duid;

	/**
	 * Unique together with uid, giving at most one row per user and context.
	 */
	@DatabaseField(canBeNull = false, uniqueCombo = true, uniqueIndexName = "uid_context")
	public int context;

	public final static String uid_tag = "uid";
	@DatabaseField(canBeNull = false, uniqueCombo = true, uniqueIndexName = "uid_context")
	public String uid;

	@DatabaseField(canBeNull = false)
	public String time;

	/**
	 * Returns the cached time, otherwise loads the row, and if none exists saves and returns
	 * defaultTimes[context]. For example, context 5 with no row yields "14:00". If the insert
	 * throws, the unsaved object stays cached, so later calls return its time without retrying.
	 */
	public static String getContextTime(int context) {
		final String[] defaultTimes = { "", "07:30", "07:30", "10:00", "11:30",
				"14:00", "17:30", "20:00", "22:30", "03:00" };
		String time;
		if (mTimePoints[context] == null) {
			try {
				mTimePoints[context] = Config
						.getDatabaseHelper(Config.getApplicationContext())
						.getTimePointDao()
						.queryForId(
								DuidUtil.getUUIDFromSeed(Config.getUid() + "-"
										+ context));
				if (mTimePoints[context] != null) {
					time = mTimePoints[context].time;
				} else {
					mTimePoints[context] = new TimePoint();
					mTimePoints[context].time = defaultTimes[context];
					mTimePoints[context].context = context;
					mTimePoints[context].uid = Config.getUid();
					mTimePoints[context].duid = DuidUtil
							.getUUIDFromSeed(Config.getUid() + "-" + context);
					Config.getDatabaseHelper(Config.getApplicationContext())
							.getTimePointDao()
							.createOrUpdate(mTimePoints[context]);
					time = defaultTimes[context];
				}
			} catch (SQLException e) {
				e.printStackTrace();
				time = defaultTimes[context];
			}
		} else {
			time = mTimePoints[context].time;
		}
		return time;
	}

	/**
	 * Same lookup as getContextTime but returns the row itself. If the query throws, the slot
	 * stays empty and null is returned.
	 */
	public static TimePoint getTimePoint(int context) {
		final String[] defaultTimes = { "", "07:30", "07:30", "10:00", "11:30",
				"14:00", "17:30", "20:00", "22:30", "03:00" };
		if (mTimePoints[context] == null) {
			try {
				mTimePoints[context] = Config
						.getDatabaseHelper(Config.getApplicationContext())
						.getTimePointDao()
						.queryForId(
								DuidUtil.getUUIDFromSeed(Config.getUid() + "-"
										+ context));
				if (mTimePoints[context] != null) {
					return mTimePoints[context];
				} else {
					mTimePoints[context] = new TimePoint();
					mTimePoints[context].time = defaultTimes[context];
					mTimePoints[context].context = context;
					mTimePoints[context].uid = Config.getUid();
					mTimePoints[context].duid = DuidUtil
							.getUUIDFromSeed(Config.getUid() + "-" + context);
					Config.getDatabaseHelper(Config.getApplicationContext())
							.getTimePointDao()
							.createOrUpdate(mTimePoints[context]);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return mTimePoints[context];
	}

	/** Drops the cached times, which belong to whoever signed in before. */
	public static void clearCache() {
		mTimePointMorning = null;
		java.util.Arrays.fill(mTimePoints, null);
		java.util.Arrays.fill(mDailyScheduleTimes, null);
	}

	public static void updateTimePoint(TimePoint tp) {
		try {
			Config.getDatabaseHelper(Config.getApplicationContext())
					.getTimePointDao().createOrUpdate(tp);
			// The cache is replaced only after a successful save, so a failed write leaves the
			// previously cached row in place.
			mTimePoints[tp.context] = tp;
			// Slots 2, 4, 6 and 8 back the cached meal and sleep times, so those are read again.
			if (tp.context % 2 == 0 && tp.context > 0) mDailyScheduleTimes[tp.context / 2] = null;
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public String getDuid() {
		// The key comes from uid and context, not from the field: uid "u" with context 4 gives the
		// seed "u-4".
		return DuidUtil.getUUIDFromSeed(uid + "-" + context);
	}

	public void setDuid(String duid) {
		this.duid = duid;
	}

	public static String getMorningTime() {
		return getMorningTimePoint().time;
	}

	public static TimePoint getMorningTimePoint() {
		final String time = "06:30";
		// Default "06:30". If the query throws, the cache stays null and null is returned.
		if (mTimePointMorning == null) {
			try {
				mTimePointMorning = Config
						.getDatabaseHelper(Config.getApplicationContext())
						.getTimePointDao()
						.queryForId(
								DuidUtil.getUUIDFromSeed(Config.getUid() + "-"
										+ TEMPMORNING));
				if (mTimePointMorning == null) {
					mTimePointMorning = new TimePoint();
					mTimePointMorning.time = time;
					mTimePointMorning.context = TEMPMORNING;
					mTimePointMorning.uid = Config.getUid();
					mTimePointMorning.duid = DuidUtil
							.getUUIDFromSeed(Config.getUid() + "-" + TEMPMORNING);
					Config.getDatabaseHelper(Config.getApplicationContext())
							.getTimePointDao()
							.createOrUpdate(mTimePointMorning);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return mTimePointMorning;
	}

	public static String getBreakTime() {
		final String time = "07:30";
		final int context = 2;
		// Re-queries context 2 whenever this slot is empty, even if mTimePoints[2] is cached, so a
		// slot cleared by updateTimePoint is rebuilt from the database. With no row it saves 07:30
		// and returns 07:35; a stored 07:25 returns 07:30.
		if (mDailyScheduleTimes[1] == null) {
			try {
				mTimePoints[context] = Config
						.getDatabaseHelper(Config.getApplicationContext())
						.getTimePointDao()
						.queryForId(
								DuidUtil.getUUIDFromSeed(Config.getUid() + "-"
										+ context));
				if (mTimePoints[context] == null) {
					mTimePoints[context] = new TimePoint();
					mTimePoints[context].time = time;
					mTimePoints[context].context = context;
					mTimePoints[context].uid = Config.getUid();
					mTimePoints[context].duid = DuidUtil
							.getUUIDFromSeed(Config.getUid() + "-" + context);
					Config.getDatabaseHelper(Config.getApplicationContext())
							.getTimePointDao()
							.createOrUpdate(mTimePoints[context]);
				}
				// Adding five minutes undoes the five minutes that setDailySchedule subtracts.
				mDailyScheduleTimes[1] = getAnd5Time(mTimePoints[context].time);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return mDailyScheduleTimes[1];
	}

	// Adds five minutes to an "HH:mm" time, wrapping around midnight.
	private static String getAnd5Time(String time) {
		int h = getHourFromHHMM(time);
		int m = getMinuteFromHHMM(time);
		int dl = 24 * 60;
		// Adding a full day keeps the sum non-negative before the modulo: 23:58 gives 1438 + 5 +
		// 1440 = 2883, and 2883 % 1440 = 3, which formats as "00:03".
		int t = (h * 60 + m + 5 + dl) % dl;
		return String.format("%02d:%02d", (t / 60), (t % 60));
	}

	public static int getHourFromHHMM(String time) {
		// Parses the text before the first colon, so "7:05" gives 7. A string without a colon
		// throws StringIndexOutOfBoundsException.
		return Integer.parseInt(time.substring(0, time.indexOf(":")));
	}

	public static int getMinuteFromHHMM(String time) {
		// Parses the text after the first colon. Without a colon, the whole string is parsed.
		return Integer.parseInt(time.substring(time.indexOf(":") + 1));
	}

	/**
	 * Works like getBreakTime, using context 4 and cache slot 2. A stored 11:25 returns 11:30.
	 */
	public static String getLunchTime() {
		final String time = "11:30";
		final int context = 4;
		if (mDailyScheduleTimes[2] == null) {
			try {
				mTimePoints[context] = Config
						.getDatabaseHelper(Config.getApplicationContext())
						.getTimePointDao()
						.queryForId(
								DuidUtil.getUUIDFromSeed(Config.getUid() + "-"
										+ context));
				if (mTimePoints[context] == null) {
					mTimePoints[context] = new TimePoint();
					mTimePoints[context].time = time;
					mTimePoints[context].context = context;
					mTimePoints[context].uid = Config.getUid();
					mTimePoints[context].duid = DuidUtil
							.getUUIDFromSeed(Config.getUid() + "-" + context);
					Config.getDatabaseHelper(Config.getApplicationContext())
							.getTimePointDao()
							.createOrUpdate(mTimePoints[context]);
					mDailyScheduleTimes[2] = time;
				}
				mDailyScheduleTimes[2] = getAnd5Time(mTimePoints[context].time);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return mDailyScheduleTimes[2];
	}

	/**
	 * Works like getBreakTime, using context 6 and cache slot 3.
	 */
	public static String getSupperTime() {
		final String time = "17:30";
		final int context = 6;
		if (mDailyScheduleTimes[3] == null) {
			try {
				mTimePoints[context] = Config
						.getDatabaseHelper(Config.getApplicationContext())
						.getTimePointDao()
						.queryForId(
								DuidUtil.getUUIDFromSeed(Config.getUid() + "-"
										+ context));
				if (mTimePoints[context] == null) {
					mTimePoints[context] = new TimePoint();
					mTimePoints[context].time = time;
					mTimePoints[context].context = context;
					mTimePoints[context].uid = Config.getUid();
					mTimePoints[context].duid = DuidUtil
							.getUUIDFromSeed(Config.getUid() + "-" + context);
					Config.getDatabaseHelper(Config.getApplicationContext())
							.getTimePointDao()
							.createOrUpdate(mTimePoints[context]);
				}
				mDailyScheduleTimes[3] = getAnd5Time(mTimePoints[context].time);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return mDailyScheduleTimes[3];
	}

	/**
	 * Works like getBreakTime, using context 8 and cache slot 4.
	 */
	public static String getSleepTime() {
		final String time = "22:30";
		final int context = 8;
		if (mDailyScheduleTimes[4] == null) {
			try {
				mTimePoints[context] = Config
						.getDatabaseHelper(Config.getApplicationContext())
						.getTimePointDao()
						.queryForId(
								DuidUtil.getUUIDFromSeed(Config.getUid() + "-"
										+ context));
				if (mTimePoints[context] == null) {
					mTimePoints[context] = new TimePoint();
					mTimePoints[context].time = time;
					mTimePoints[context].context = context;
					mTimePoints[context].uid = Config.getUid();
					mTimePoints[context].duid = DuidUtil
							.getUUIDFromSeed(Config.getUid() + "-" + context);
					Config.getDatabaseHelper(Config.getApplicationContext())
							.getTimePointDao()
							.createOrUpdate(mTimePoints[context]);
				}
				mDailyScheduleTimes[4] = getAnd5Time(mTimePoints[context].time);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return mDailyScheduleTimes[4];
	}

	public static String getTimeStringFromOffset(String time, int offset) {
		// Uses today's date only as a carrier. Because only the hour and minute are printed, the
		// result wraps past midnight: "00:03" with -5 gives "23:58", and "22:30" with 120 gives
		// "00:30".
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, getHourFromHHMM(time));
		cal.set(Calendar.MINUTE, getMinuteFromHHMM(time));
		cal.add(Calendar.MINUTE, offset);
		return String.format("%02d:%02d", cal.get(Calendar.HOUR_OF_DAY),
				cal.get(Calendar.MINUTE));
	}

	/**
	 * CUSTOM and any unlisted value fall back to "07:00". MORNING reads the morning row, which has
	 * no five-minute shift.
	 */
	public static String getTimePointString(int timePoint) {
		String t = "07:00";
		switch (timePoint) {
		case BREAKFAST:
			t = getBreakTime();
			break;
		case LUNCH:
			t = getLunchTime();
			break;
		case SUPPER:
			t = getSupperTime();
			break;
		case SLEEP:
			t = getSleepTime();
			break;
		case MORNING:
			t = getMorningTime();
			break;
		default:
			break;
		}
		return t;
	}

	public static void setDailyScheduleInThread(final int timing,
			final String time) {
		// Returns at once, so neither a result nor an error reaches the caller.
		new Thread(new Runnable() {

			@Override
			public void run() {
				setDailySchedule(timing, time);
			}

		}).start();
	}

	/**
	 * Derives and saves context times from one schedule time. Breakfast 07:30 sets contexts 1 and
	 * 2 to 07:25 and context 3 to 09:30. Lunch sets contexts 4 and 5, supper sets 6 and 7, and
	 * sleep sets only 8. Each context is saved and reported to AlarmUtil.updateDiabeteContextTime
	 * only when its string changes.
	 */
	public static void setDailySchedule(int timing, String time) {
		TimePoint tp0;
		TimePoint tp1;
		TimePoint tp2;
		String t1;
		String t2;
		switch (timing) {
		case TimePoint.BREAKFAST:
			// An empty cache slot compares as changed, so the first call after clearCache always
			// notifies AlarmUtil.
			if (!time.equalsIgnoreCase(mDailyScheduleTimes[1])) {
				mDailyScheduleTimes[1] = time;
				AlarmUtil.updateTreatmentDailyScheduleTime(timing);
			}
			tp0 = getTimePoint(TimePoint.BREAKFAST);
			tp1 = getTimePoint(TimePoint.LUNCH);
			tp2 = getTimePoint(TimePoint.SUPPER);
			t1 = getTimeStringFromOffset(time, -5);
			t2 = getTimeStringFromOffset(time, 120);
			if (!t1.equalsIgnoreCase(tp0.time)) {
				tp0.time = t1;
				updateTimePoint(tp0);
				AlarmUtil.updateDiabeteContextTime(TimePoint.BREAKFAST);
			}
			if (!t1.equalsIgnoreCase(tp1.time)) {
				tp1.time = t1;
				// Saving context 2 makes updateTimePoint clear slot 1 again, so the next
				// getBreakTime rebuilds it from 07:25 and returns 07:30.
				updateTimePoint(tp1);
				AlarmUtil.updateDiabeteContextTime(TimePoint.LUNCH);
			}
			if (!t2.equalsIgnoreCase(tp2.time)) {
				tp2.time = t2;
				updateTimePoint(tp2);
				AlarmUtil.updateDiabeteContextTime(TimePoint.SUPPER);
			}
			break;
		case TimePoint.LUNCH:
			if (!time.equalsIgnoreCase(mDailyScheduleTimes[2])) {
				mDailyScheduleTimes[2] = time;
				AlarmUtil.updateTreatmentDailyScheduleTime(timing);
			}
			tp1 = getTimePoint(TimePoint.SLEEP);
			tp2 = getTimePoint(TimePoint.MORNING);
			t1 = getTimeStringFromOffset(time, -5);
			t2 = getTimeStringFromOffset(time, 120);
			if (!t1.equalsIgnoreCase(tp1.time)) {
				tp1.time = t1;
				updateTimePoint(tp1);
				AlarmUtil.updateDiabeteContextTime(TimePoint.SLEEP);
			}
			if (!t2.equalsIgnoreCase(tp2.time)) {
				tp2.time = t2;
				updateTimePoint(tp2);
				AlarmUtil.updateDiabeteContextTime(TimePoint.MORNING);
			}
			break;
		case TimePoint.SUPPER:
			if (!time.equalsIgnoreCase(mDailyScheduleTimes[3])) {
				mDailyScheduleTimes[3] = time;
				AlarmUtil.updateTreatmentDailyScheduleTime(timing);
			}
			// BREAKFAST + 5 and LUNCH + 5 are contexts 6 and 7, the pair derived from supper.
			tp1 = getTimePoint(TimePoint.BREAKFAST + 5);
			tp2 = getTimePoint(TimePoint.LUNCH + 5);
			t1 = getTimeStringFromOffset(time, -5);
			t2 = getTimeStringFromOffset(time, 120);
			if (!t1.equalsIgnoreCase(tp1.time)) {
				tp1.time = t1;
				updateTimePoint(tp1);
				AlarmUtil.updateDiabeteContextTime(TimePoint.BREAKFAST + 5);
			}
			if (!t2.equalsIgnoreCase(tp2.time)) {
				tp2.time = t2;
				updateTimePoint(tp2);
				AlarmUtil.updateDiabeteContextTime(TimePoint.LUNCH + 5);
			}
			break;
		case TimePoint.SLEEP:
			if (!time.equalsIgnoreCase(mDailyScheduleTimes[4])) {
				mDailyScheduleTimes[4] = time;
				AlarmUtil.updateTreatmentDailyScheduleTime(timing);
			}
			// SUPPER + 5 is context 8, the row that getSleepTime reads.
			tp1 = getTimePoint(TimePoint.SUPPER + 5);
			t1 = getTimeStringFromOffset(time, -5);
			if (!t1.equalsIgnoreCase(tp1.time)) {
				tp1.time = t1;
				updateTimePoint(tp1);
				AlarmUtil.updateDiabeteContextTime(TimePoint.SUPPER + 5);
			}
			break;
		case TimePoint.MORNING:
			// Saved directly rather than through updateTimePoint, whose store into
			// mTimePoints[1024] would throw. This branch sends no alarm notice.
			mTimePointMorning = getMorningTimePoint();
			if (!time.equalsIgnoreCase(mTimePointMorning.time)) {
				mTimePointMorning.time = time;
				try {
					Config.getDatabaseHelper(Config.getApplicationContext())
							.getTimePointDao()
							.createOrUpdate(mTimePointMorning);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Returns Chinese labels for breakfast, lunch, supper and sleep. MORNING, CUSTOM and any other
	 * value get the label meaning "other".
	 */
	public static String getDaily_ScheduleString(int daily_schedule) {
		String s;
		switch (daily_schedule) {
		case TimePoint.BREAKFAST:
			s = "早餐";
			break;
		case TimePoint.LUNCH:
			s = "午餐";
			break;
		case TimePoint.SUPPER:
			s = "晚餐";
			break;
		case TimePoint.SLEEP:
			s = "睡觉";
			break;
		default:
			s = "其他";
		}
		return s;
	}
}
