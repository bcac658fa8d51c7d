/*
 * Static helpers for time: millisecond constants, period labels with matching day counts,
 * formatting epoch milliseconds as strings, and parsing or comparing year-month-day strings. Every
 * conversion uses Calendar.getInstance(), so results depend on the device's default time zone.
 */
package com.elvarix.utils;

import com.elvarix.model.db.TimePoint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimeUtil {
    /**
     * 86,400,000 ms; the int product stays below Integer.MAX_VALUE, so no overflow occurs before
     * widening to long.
     */
    public static final long ONE_DAY = 24 * 60 * 60 * 1000;
    public static final long ONE_HOUR = 60 * 60 * 1000;
    /**
     * Labels are index-aligned with getPeriod's day counts, so both arrays must keep the same
     * order and length.
     */
    public static String[] getPeriodString(){
	    String[] items = {"今天","7天","14天","30天","90天","一年"};
        return items;
    }
    public static int[] getPeriod(){
        int[] period = {1,7,14,30,90,365};
        return period;
    }

    public static String getYYYYMMDDHHmm(long timeMilli) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMilli);
        return String.format("%04d年%02d月%02d日 %02d:%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    public static String getYYYY_MM_DDHHmm(long timeMilli) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMilli);
        return String.format("%04d-%02d-%02d %02d:%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, 
        		calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar
    			.get(Calendar.MINUTE));
    }

    
    /**
     * Splits each string on non-digit characters, so dash, slash or text separators all work. Each
     * string must hold exactly three digit runs; a fourth run overflows the three-slot array.
     * Returns 1, -1 or 0.
     */
    public static int compareTwoYYYYMMDD(String day1, String day2){
    	Pattern p = Pattern.compile("[0123456789]+");
    	Matcher m;
    	int[] ymd1 = new int[3];
    	int[] ymd2 = new int[3];
    	int i = 0;

        m = p.matcher(day1);
    	while (m.find()) { 
    		ymd1[i++] = Integer.parseInt(day1.substring(m.start(), m.end()));
    	}
    	
    	i = 0;
        m = p.matcher(day2);
    	while (m.find()) {
    		ymd2[i++] = Integer.parseInt(day2.substring(m.start(), m.end()));
    	}
    	
    	Calendar c1 = Calendar.getInstance();
		// Both calendars start at epoch 0 and set only year, month and day. They keep identical
		// time-of-day fields, so only the date decides the comparison.
		c1.setTimeInMillis(0);
		Calendar c2 = Calendar.getInstance();
		c2.setTimeInMillis(0);
    	
		// The month is decremented because Calendar months are zero-based.
		c1.set(ymd1[0], ymd1[1] - 1, ymd1[2]);		
		c2.set(ymd2[0], ymd2[1] - 1, ymd2[2]);
		
		return (c1.getTimeInMillis() - c2.getTimeInMillis() > 0 ? 1 :
			(c1.getTimeInMillis() - c2.getTimeInMillis() < 0 ? -1 : 0));
    }

    /**
     * Returns local midnight of a yyyy-MM-dd string. Null, empty or unparsable input returns 0.
     */
    public static long StringYMDToLong(String time) {
        long l = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cal = Calendar.getInstance();
        try {
            if (time == null || "".equals(time))
                return l;
            cal.setTime(sdf.parse(time));
            l = cal.getTimeInMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return l;
    }

    /**
     * Mutates the calendar it is given, clearing every field below the day.
     */
    public static long getStartOfADay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static long getStartOfADay(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return getStartOfADay(calendar);
    }
    
 // YYYYMMDDHHmmss
    public static String getYYYYMMDDHHmmss(long timeMilli) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMilli);
        return String.format("%04d-%02d-%02d %02d:%02d:%02d", calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
    }
    /**
     * Delegates to Utils.stringToLong with the same pattern that getYYYYMMDDHHmmss produces, so
     * the two round-trip to the second.
     */
    public static long getLongFromYYYYMMDDHHmmss(String s) {
    	return Utils.stringToLong("yyyy-MM-dd HH:mm:ss", s);
    }
 // 指定小时分钟（HHmm）
    public static Calendar setCalendarHHMM(Calendar calendar, String HHmm) {
    	// Only hour and minute change; seconds and milliseconds keep whatever value the calendar
    	// already held.
    	calendar.set(Calendar.HOUR_OF_DAY, TimePoint.getHourFromHHMM(HHmm));
    	calendar.set(Calendar.MINUTE, TimePoint.getMinuteFromHHMM(HHmm));
    	return calendar;
    }
    
}
