/*
 * Static helpers that check and convert between EventZion events and the ExamineReport and
 * SportReport payloads, plus date, phone, password, email and BMI helpers. The FormEvenzionFrom*
 * builders copy ids from a report and derive the event's done and due times from its date strings.
 * The reverse Form*ReportFromEvenzion builders fill pid, token and version from Config and
 * DuidUtil, and cut the date back out of getDoneTime(). isExamineReportValid runs the same
 * Float.parseFloat that FormEvenzionFromDataReport later performs without a catch. Most
 * string-to-time conversion goes through stringToLong and stringToDate.
 */
package com.elvarix.utils;

import android.annotation.SuppressLint;
import android.util.Log;

import com.google.gson.Gson;
import com.tencent.weibo.sdk.android.component.sso.tools.Base64;
import com.elvarix.config.Config;
import com.elvarix.model.db.CheckPicReport;
import com.elvarix.model.db.EventContent;
import com.elvarix.model.db.EventZion;
import com.elvarix.model.db.MedicineDose;
import com.elvarix.model.db.UserDataUpContent;
import com.elvarix.model.interface_model.ExamineReport;
import com.elvarix.model.interface_model.ExamineReportContent;
import com.elvarix.model.interface_model.PicReportImage;
import com.elvarix.model.interface_model.SportContent;
import com.elvarix.model.interface_model.SportReport;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	
	/**
	 * SimpleDateFormat patterns; TIME_FORMAT_1 is the same layout that StringToDate and
	 * stringToLong(String) use literally.
	 */
	public static final String TIME_FORMAT_1 = "yyyy-MM-dd HH:mm:ss";
	public static final String TIME_FORMAT_2 = "yyyy-MM-dd HH:mm";
	public static final String TIME_FORMAT_3 = "yyyy-MM-dd";
	public static final String TIME_FORMAT_4 = "yyyy年MM月dd日 HH:mm";
	
	// 判断载入的事件合法性
	public static boolean isEventZionValid(EventZion e) {
		// The whole event is serialized with Gson only for this debug log, so that cost is paid on
		// every call.
		Log.d("tg", "isEventZionValid() " + new Gson().toJson(e));
		boolean checkRst = true;
		// Common rejection: no content, an event marked done without a done time, a uid that
		// differs (ignoring case) from Config.getUid(), or a null or empty duid.
		if (e.content == null || 
				(e.content.isDone!= null && e.content.isDone == true && e.content.getDoneTime() == null) ||
				!e.uid.equalsIgnoreCase(Config.getUid()) || e.duid == null || e.duid.length() <= 0) {
			checkRst = false;
			Log.d("tg", "isEventZionValid() ====");
		} else {
			EventContent content = e.content;
			if (content.isDone != null && content.isDone == true && content.getDoneTime() == null) {
				checkRst = false;
			} else {
				// Type-specific required fields: 21 needs glycemicIndex and context, 22 needs both
				// pressures and heart rate, 23 needs HbA1c, and 31/32 need a non-empty medicine
				// list. Other types pass on the common checks alone.
				switch (e.type) {
				case 21:
					if (content.glycemicIndex == null || content.context == null) {
						checkRst = false;
					}
					break;
				case 22:
					if (content.diastolicPressure == null || content.systolicPressure == null || content.heartRate == null) {
						checkRst = false;
					}
					break;
				case 23:
					if (content.HbA1c == null) {
						checkRst = false;
					}
					break;
				case 31:
				case 32:
					if (content.medicine == null || content.medicine.size() == 0) {
						checkRst = false;
					} else {
						for (MedicineDose md : content.medicine) {
							// For a done medicine event, each dose also needs amountTaken; the
							// loop stops at the first incomplete dose.
							if (md.amount == null || md.name == null || (content.isDone && (md.amountTaken == null))) {
								checkRst = false;
								break;
							}
						}
					}
					break;
				default:
					break;
				}
			}
			
		}
		return checkRst;
	}
	
	// 判断事件报告的合法性
	public static boolean isExamineReportValid(ExamineReport e) {
		// Only identifying fields are required here; data is checked just for the two numeric tags
		// below.
		if (e == null || e.content == null || e.content.tag == null || e.content.uid == null
				|| e.content.unique_identifier == null || e.content.examine_time == null) {
			return false;
		} else {
			// For HbA1c and weight, data must parse as a float: "6.5" passes, while "" or null
			// fails because the thrown exception is caught as Exception.
			if ("GlycatedHemoglobins".equalsIgnoreCase(e.content.tag)) {
				try {
					Float.parseFloat(e.content.data);
				} catch (Exception e1) {
					return false;
				}
			} else if ("Weight".equalsIgnoreCase(e.content.tag)) {
				try {
					Float.parseFloat(e.content.data);
				} catch (Exception e1) {
					return false;
				}
			}
			// Any other tag is accepted without looking at data.
			return true;
		}
	}
	
	// 用检验结果报告对象构造事件对象
	public static EventZion FormEvenzionFromDataReport(ExamineReport e) {
		EventZion event = new EventZion();
		event.content = new EventContent();

		event.duid = e.content.unique_identifier;
		event.uid = e.content.uid;
		event.isDeleted = false;
		event.planId = "";
		// An HbA1c report becomes type 23. examine_time is treated as a bare "yyyy-MM-dd", so "
		// 00:00:00" is appended to make a full timestamp.
		if ("GlycatedHemoglobins".equalsIgnoreCase(e.content.tag)) {
			event.type = 23;
			if (e.content.data == null || e.content.data.length() <= 0) { // 当data的数值有效时，才能算结束。
				event.content.isDone = false;
			} else {
				event.content.HbA1c = Float.parseFloat(e.content.data);
				event.content.setDoneTimeStr(e.content.examine_time + " 00:00:00");
				event.content.setDueTimeStr(e.content.examine_time + " 00:00:00");
				event.content.isDone = true;
			}
		} else if ("Weight".equalsIgnoreCase(e.content.tag)) {
			// A weight report becomes type 25 and is always marked done. data is parsed without a
			// guard, so empty data throws NumberFormatException here.
			event.type = 25;
			event.content.title = EventZion.getTypeTitle(25);
			event.content.weight = Float.parseFloat(e.content.data);
			event.content.isDone = true;

			event.content.setDoneTimeStr(e.content.examine_time + " 00:00:00");
			event.content.setDueTimeStr(e.content.examine_time + " 00:00:00");
		}
		// For any other tag, the event carries only the ids and an empty content, and this method
		// leaves type unset.
		return event;
	}
	
	// 用事件对象构造血常规检验结果或者体重报告
	public static ExamineReport FormDataReportFromEvenzion(EventZion event) {
		// A null event yields a null report.
		ExamineReport examineReport = null;
		if (event != null) {
			examineReport = new ExamineReport();
			examineReport.type = 112;
			examineReport.version = Config.getVersion();
			examineReport.pid = DuidUtil.getPid();
			examineReport.token = Config.getToken();
			examineReport.content = new ExamineReportContent();
			examineReport.content.unique_identifier = event.duid;
			examineReport.content.uid = Config.getUid();
			// Anything not type 25 is sent as HbA1c, so the event's HbA1c must be set for the data
			// line below.
			examineReport.content.tag = event.type == 25 ? "Weight" : "GlycatedHemoglobins";
			// Keeps the first ten characters of the done time: "yyyy-MM-dd HH:mm:ss" becomes
			// "yyyy-MM-dd".
			examineReport.content.examine_time = event.content.getDoneTime().substring(0, 10);
			examineReport.content.data = event.type == 25 ? event.content.weight.toString() : event.content.HbA1c.toString();
		}
		return examineReport;
	}
	
	// 用检验结果报告对象构造事件对象
	public static EventZion FormEvenzionFromDataReportContent(ExamineReportContent reportContent) {
		// Same mapping as FormEvenzionFromDataReport, but examine_time may be either a bare date
		// or an already complete timestamp.
		EventZion event = new EventZion();
		EventContent content = new EventContent();
		event.content = content;

		event.duid = reportContent.unique_identifier;
		event.uid = reportContent.uid;
		event.isDeleted = false;
		event.planId = "";
		if ("GlycatedHemoglobins".equalsIgnoreCase(reportContent.tag)) {
			event.type = 23;
			if (reportContent.data == null || reportContent.data.length() <= 0) { // 当data的数值有效时，才能算结束。
				content.isDone = false;
			} else {
				content.HbA1c = Float.parseFloat(reportContent.data);
				// Length 10 is the "yyyy-MM-dd" form and gets midnight appended; any other length
				// is stored unchanged.
				if(reportContent.examine_time.length() == 10){
					content.setDoneTimeStr(reportContent.examine_time + " 00:00:00");
					content.setDueTimeStr(reportContent.examine_time + " 00:00:00");
				} else {
					content.setDoneTimeStr(reportContent.examine_time);
					content.setDueTimeStr(reportContent.examine_time);
				}
				content.isDone = true;
			}
		} else if ("Weight".equalsIgnoreCase(reportContent.tag)) {
			event.type = 25;
			content.title = EventZion.getTypeTitle(25);
			content.weight = Float.parseFloat(reportContent.data);
			content.isDone = true;

			if(reportContent.examine_time.length() == 10){
				content.setDoneTimeStr(reportContent.examine_time + " 00:00:00");
				content.setDueTimeStr(reportContent.examine_time + " 00:00:00");
			} else {
				content.setDoneTimeStr(reportContent.examine_time);
				content.setDueTimeStr(reportContent.examine_time);
			}
		}
		return event;
	}
	
	// 用运动接口数据构造运动类型事件
	public static EventZion FormEvenzionFromSportContent(SportContent sportContent) {
		// A sport record becomes a done type 40 event. The record's uid becomes the event duid and
		// patient_uid becomes the owner uid; FormSportReportFromEvenzion reverses this.
		EventZion event = new EventZion();
		EventContent content = new EventContent();
		event.content = content;
		event.duid = sportContent.uid;
		event.uid = sportContent.patient_uid;
		event.isDeleted = false;
		event.planId = "";
		event.type = 40;
		event.isDeleted = false;

		event.content.isDone = true;
		event.content.sport_duration = sportContent.long_time;
		event.content.sport_intencity = sportContent.sport_intensity;

		// start_time is used as both due and done time, and sport_time then caches the done time
		// as milliseconds.
		event.content.setDueTimeStr(sportContent.start_time);
		event.content.setDoneTimeStr(sportContent.start_time);
		event.content.sport_time = event.content.getDoneTimeLong();
		return event;
	}
	
	// 用事件对象构造运动数据对象
	public static SportReport FormSportReportFromEvenzion(EventZion event) {
		SportReport report = new SportReport();
		report.content = new SportContent();

		report.pid = DuidUtil.getPid();
		report.token = Config.getToken();
		report.version = Config.getVersion();
		report.content.patient_uid = Config.getUid();
		report.content.uid = event.duid;
		report.content.long_time = event.content.sport_duration;
		report.content.sport_intensity = event.content.sport_intencity;
		// start_time is rebuilt from the done time, mirroring how FormEvenzionFromSportContent set
		// it.
		report.content.start_time = event.content.getDoneTime();
		return report;
	}
	
	// 判断给出时间是否在将来时间
	public static boolean isFutureTime(String format, String time) {
		// stringToLong turns an unparseable time into the current time, which then compares as not
		// future.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(stringToLong(format, time));
		Calendar now = Calendar.getInstance();
		// The parsed seconds and milliseconds are copied onto now, so only minute precision
		// counts. A time later within the current minute is therefore not future.
		now.set(Calendar.SECOND, cal.get(Calendar.SECOND));
		now.set(Calendar.MILLISECOND, cal.get(Calendar.MILLISECOND));
		return cal.after(now) ? true : false;
	}
	
	// 判断给出年月日是否在将来时间
	public static boolean isYMDFutureTime(String time) {
		// The parsed day is given now's time of day, so only a date after today returns true;
		// today returns false, and so does a parse failure.
		SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd");
		boolean rst = false;
		try {
			Calendar now = Calendar.getInstance();
			Calendar cal = Calendar.getInstance();
			cal.setTime(formater.parse(time));
			cal.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
			cal.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
			cal.set(Calendar.SECOND, now.get(Calendar.SECOND));
			cal.set(Calendar.MILLISECOND, now.get(Calendar.MILLISECOND));
			rst = cal.after(now) ? true : false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rst;
	}
	
	// 判断给出日期是否在将来时间
	public static boolean isFutureDate(int y, int m, int d) {
		Calendar cal = Calendar.getInstance();
		Calendar today = Calendar.getInstance();
		today.setTimeInMillis(cal.getTimeInMillis());
		// set changes only year, month (1-based here, hence m - 1) and day, keeping the current
		// time of day, so today's date compares equal and returns false.
		cal.set(y, m - 1, d);
		return cal.after(today) ? true : false;
	}

	// 把手机号处理到合法
	public static String getFormalPhoneNumber(String aPhoneNumber) {
		if (aPhoneNumber == null) {
			return null;
		} else {
			// Strips every non-digit and keeps the last 11 digits, so a country prefix in front of
			// 11 digits is dropped. Fewer than 11 digits returns null.
			aPhoneNumber = aPhoneNumber.replaceAll("[^0-9]*", "");
			if (aPhoneNumber.length() < 11) {
				return null;
			}
			return aPhoneNumber.substring(aPhoneNumber.length() - 11);
		}
	}
	
	// 判断用户名的合法性
	public static boolean isLegalUserName(String name) {
		// Every name is accepted, including null.
		return true;
	}
	
	// 判断密码的合法性
	public static boolean isLegalPassword(String password) {
		// The only rule is a length of at least six characters.
		if (password == null || password.length() < 6) {
			return false;
		} else {
			return true;
		}
	}
	
	// 判断电话的合法性
	public static boolean isLegalPhone(String phone) {
		// Requires exactly 11 characters starting with "1"; the rest are not checked to be digits.
		if (phone != null && phone.length() == 11 && phone.startsWith("1")) {
			return true;
		} else {
			return false;
		}
	}

	// 取得当前日期字符串
	@SuppressLint("DefaultLocale")
	public static String getTodayString() {
		Calendar cal=Calendar.getInstance();
		// Calendar months are 0-based, hence +1; %4d pads the year with spaces, not zeros.
		return String.format("%4d-%02d-%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DATE));
	}
	
	// 取得当前时间的凌晨毫秒数
	public static Long getTodayMilliseconds() {
		// Local midnight of the current day, in milliseconds.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		return cal.getTimeInMillis();
	}
	
	// 用于生成下载用户信息请求的JSON字符串
	public static String formDownloadUserinfoRequestJsonString(String uid) {
		// Asks for the profile by sending each wanted key with an empty string alongside the uid.
		JSONObject json = new JSONObject();
		try {
			json.put("uid", uid);
			json.put("name", "");
			json.put("sex", "");
			json.put("birthday", "");
			json.put("location", "");
			json.put("diabetesType", "");
			json.put("cellPhoneNumber", "");
			json.put("email", "");
			json.put("isHyperlipemia", "");
			json.put("isHypertension", "");
			json.put("photo", "");
			json.put("height", "");
			json.put("weight", "");
			json.put("firstDiagnosedDate", "");
			json.put("complications", "");
			json.put("pal_level", "");
			json.put("EER", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d("tg","require String:"+json.toString());
		return json.toString();
	}
	
	// 判断用户信息是否完整
	public static boolean isUserInfoCompleted(UserDataUpContent user) {
		// Complete means name, location, diabetesType and cellPhoneNumber are non-empty, and sex
		// and height are non-null; no other field is checked.
		if (user.name == null || user.name.length() == 0 || user.sex == null || user.location == null
				|| user.location.length() == 0 || user.diabetesType == null || user.height == null
				|| user.diabetesType.length() == 0 || user.cellPhoneNumber == null || user.cellPhoneNumber.length() == 0) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Parses "yyyy-MM-dd HH:mm:ss" in the default time zone. On failure it prints the stack trace
	 * and returns null, unlike stringToDate, which throws.
	 */
	@SuppressLint("SimpleDateFormat")
	public static Date StringToDate(String time) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = null;
		try {
			date = sdf.parse(time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}
	
	// 生成 "起始月.日~当前月.日" 形式的时间段字符串
	public static String timePeriod(long current, long from) {
		// The year is ignored and days are not padded: from month 3 day 5 to current month 3 day
		// 12 gives "3.5~3.12".
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(current);
		int cM = cal.get(Calendar.MONTH) + 1;
		int cD = cal.get(Calendar.DAY_OF_MONTH);
		cal.setTimeInMillis(from);
		int lM = cal.get(Calendar.MONTH) + 1;
		int lD = cal.get(Calendar.DAY_OF_MONTH);

		return lM + "." + lD + "~" + cM + "." + cD;
	}
	
	// 将毫秒数 转换为指定格式的时间
	public static String formatTime(String format, long millisSec) {
		// A new formatter is built on each call, using the default locale and time zone.
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(new Date(millisSec));
	}

	/**
	 * 将字符串转为时间戳
	 */
	public static long stringToLong(String strTime) {
		return stringToLong("yyyy-MM-dd HH:mm:ss", strTime);
	}

	/**
	 * A ParseException falls back to the current time in milliseconds rather than 0.
	 */
	public static long stringToLong(String formatType, String strTime) {
		Date d = null;
		try {
			d = stringToDate(strTime, formatType);
		} catch (ParseException e) {
			e.printStackTrace();
			d = new Date();
		}
		return d == null ? 0 : dateToLong(d);

	}

	/**
	 * Arguments are (time, format), the reverse of stringToLong, and parse failures propagate to
	 * the caller.
	 */
	public static Date stringToDate(String strTime, String formatType) throws ParseException {
		SimpleDateFormat formatter = new SimpleDateFormat(formatType);
		Date date = null;
		date = formatter.parse(strTime);
		return date;
	}

	/**
	 * 将时间转为毫秒数
	 */
	public static long dateToLong(Date date) {
		return date.getTime();
	}
	
	/**
	 * With weight in kilograms and height in centimetres this gives kg/m² to one decimal. For 70
	 * and 175: 7,000,000/175/175 ≈ 228.57, which rounds to 229 and divides to 22.9. Zero height
	 * returns 0.
	 */
	public static float calBMI(float weight, float height) {
		double d = 0D;
		if (height != 0) {
			d = Math.round(weight * 10000D * 10D / height / height) / 10D;
		}
		return (float) d;
	}
	
	public static double getFormat(double value){
		double result=0;
		// Rounds to one decimal with Math.round, e.g. 2.46 → 24.6 → 25 → 2.5.
		result=(Math.round(value*10D))/10D;
		return result;
	}
	
	public static String getDayWeekString(int index){
		// Indices 0–6 pick a weekday character starting with 日; any other index throws
		// ArrayIndexOutOfBoundsException.
		String[] strings={"日","一","二","三","四","五","六"};
		
		return strings[index];
	}
	
	@SuppressLint("DefaultLocale")
	public static String LongToString(long milliseconds){
		Calendar cal=Calendar.getInstance();
		cal.setTimeInMillis(milliseconds);
		// Zero-padded "yyyy-MM-dd HH:mm:ss" in the default time zone, the layout StringToDate
		// parses.
		return String.format("%04d-%02d-%02d %02d:%02d:%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DATE),
				cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE),cal.get(Calendar.SECOND));
	}
	
	/* 判断是否为合法电邮地址 */
	public static boolean isValidEmail(String email) {
		if (email == null) {
			return false;
		} else {
			String pat = "^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$";
			Pattern pattern = Pattern.compile(pat);
			Matcher matcher = pattern.matcher(email);
			if (matcher.matches())
				return true;
			else
				return false;
		}
	}
	
	// 由图片报告数据对象生成检验结果对象
	public static ExamineReport formExamineReportFromCheckPicReport(CheckPicReport checkPicReport) {
		// Builds a type 112 report from the picture report's fields, embedding each existing
		// thumbnail file as Base64.
		ExamineReport examineReport = new ExamineReport();
		examineReport.pid = DuidUtil.getPid();
		examineReport.token = Config.getToken();
		examineReport.version = Config.getVersion();
		examineReport.type = 112;
		
		ExamineReportContent content = new ExamineReportContent();
		content.unique_identifier = checkPicReport.unique_identifier;
		content.examine_time = checkPicReport.checkDate;
		content.tag = checkPicReport.checkTag;
		content.uid = checkPicReport.uid;
		List<PicReportImage> images = new LinkedList<>();
		// thumbPicFiles is a "#"-separated list of paths. An empty string splits into one empty
		// path, which then fails exists().
		String [] uriStrs = checkPicReport.thumbPicFiles.split("#");
		if (uriStrs != null && uriStrs.length > 0) {
			for (int i = 0; i < uriStrs.length; i++) {
				PicReportImage image = new PicReportImage();
				image.type = "jpg";
				File file = new File(uriStrs[i]);
				if (file.exists()) {
					// Each file is read whole into memory in 1 KB chunks before encoding; every
					// image is labeled "jpg" regardless of its content.
					BufferedInputStream in;
					try {
						in = new BufferedInputStream(new FileInputStream(uriStrs[i]));
						
						ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
						byte[] temp = new byte[1024];
						int size = 0;
						while ((size = in.read(temp)) != -1) {
							out.write(temp, 0, size);
						}
						in.close();
						
						byte[] bitmapArray = out.toByteArray();
						image.image = Base64.encode(bitmapArray);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					// A file whose read threw leaves image.image null and is skipped, so the list
					// can be shorter than the path list or empty.
					if (image.image != null)
						images.add(image);
				}
			}
		}
		content.images = images;
		
		examineReport.content = content;
		return examineReport;
	}
}
