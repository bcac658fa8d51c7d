// Part of the iFlytek stand-in (see SpeechUtility): the cloud's semantic understanding, done here on the heard
// text for the health records the app takes by voice. It answers iFlytek's understanding JSON
// {"rc":0,"text":..,"semantic":{"slots":{..}}} with the slots that act/help/UnderstandHelper reads (xuetang, xueya,
// xuehongdanbai, heightweight, fuyao, insulin, yinshi, meal, sport, each with its time), or {"rc":4,"text":..}
// when nothing in the text is understood. Numbers may be spoken in Chinese (七点五, 一百二十, 一米七五).
package com.iflytek.cloud;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class HealthSemantics {
	private static final String ZH = "零〇一二两三四五六七八九十百千万";
	/** Words whose numeral characters are no number. */
	private static final String[] KEEP = {"一般", "一下", "一起", "一些", "一会", "一直", "一样", "万一", "百分之",
			"千卡", "千克", "千焦", "千米", "三七"};

	// Food and medicine items: an amount, a unit and a name, either way round.
	private static final String AMOUNT = "(\\d+(?:\\.\\d+)?|[" + ZH + "]+(?:点[零〇一二三四五六七八九]+)?|半)";
	private static final String UNIT = "(大卡|千卡|卡路里|卡|交换份|毫克|mg|毫升|ml|单位|iu|u|克|g|两|斤|片|粒|颗|丸|支|针|滴"
			+ "|袋|包|碗|杯|个|份|勺|盘|根|块|瓶|盒|条|只|串|把|张|碟|口)";
	/** 十二个单位: 个 before 单位 is no unit of its own. */
	private static final String UNITS = "(?:个(?=单位))?" + UNIT;
	private static final String NAME = "([\\u4e00-\\u9fa5A-Za-z&&[^了吧啊呢的]]+?)";
	private static final String NAME_END = "(?=[^\\u4e00-\\u9fa5A-Za-z]|[了吧啊呢的]|还有|以及|$|[" + ZH + "半]+" + UNITS + ")";
	private static final Pattern AMOUNT_FIRST = Pattern.compile(AMOUNT + UNITS + "的?" + NAME + NAME_END,
			Pattern.CASE_INSENSITIVE);
	private static final Pattern NAME_FIRST = Pattern.compile(NAME + AMOUNT + UNITS, Pattern.CASE_INSENSITIVE);
	private static final Pattern STARTS_WITH_AMOUNT = Pattern.compile("^" + AMOUNT + UNITS, Pattern.CASE_INSENSITIVE);
	private static final Pattern ONLY_UNIT = Pattern.compile(UNIT, Pattern.CASE_INSENSITIVE);
	private static final Pattern PIECES = Pattern.compile("[、，,；;\\s]+|还有|以及");
	private static final Pattern CONNECTOR = Pattern.compile("^(和|跟|与|及|再|又)+|(和|跟|与|及|再|又)+$");

	private static final String[] LIGHT = {"散步", "走路", "步行", "遛弯", "太极拳", "太极", "瑜伽", "做操", "体操", "广场舞",
			"家务", "逛街", "钓鱼", "轻度运动", "轻度"};
	private static final String[] NEUTRAL = {"快走", "慢跑", "骑自行车", "骑车", "游泳", "跳舞", "乒乓球", "羽毛球", "健身操",
			"爬楼梯", "中度运动", "中度"};
	private static final String[] HEAVY = {"跑步", "长跑", "快跑", "篮球", "足球", "网球", "排球", "爬山", "登山", "跳绳", "举重",
			"健身", "剧烈运动", "重度运动", "重度"};
	/** What starts a stretch of eaten or taken things; the verbs of the second group are for medicine only. */
	private static final Pattern ANCHOR = Pattern.compile("吃了|吃的|吃|喝了|喝|(服用了|服用|服了|服药|打了|注射了|注射|用了)"
			+ "|(?:早餐|早饭|午餐|午饭|晚餐|晚饭|加餐|夜宵|宵夜)(?![前后])");
	/** What ends such a stretch: a sentence's end, or words of another record, a feeling or a time. */
	private static final Pattern STRETCH_END = Pattern.compile("[。；;！!？?\\n]|\\.(?!\\d)|血糖|血压|高压|低压|收缩压|舒张压"
			+ "|心率|脉搏|心跳|糖化|体重|身高|感觉|心情|运动|锻炼|舒服|不错|还行|一般|糟糕|很好|挺好|不好"
			+ "|早上|上午|中午|下午|晚上|昨天|今天|前天|\\d+点|[" + ZH + "]+点|" + alternation(LIGHT, NEUTRAL, HEAVY));

	private static final List<String> MEDICINE_UNITS = Arrays.asList("丸", "毫克", "mg", "针", "滴");
	private static final List<String> EITHER_UNITS = Arrays.asList("片", "粒", "颗", "支", "袋", "包", "毫升", "ml");
	private static final List<String> INSULIN_UNITS = Arrays.asList("单位", "iu", "u");
	private static final List<String> ENERGY_UNITS = Arrays.asList("大卡", "千卡", "卡路里", "卡", "交换份");
	private static final Pattern MEDICINE_NAME = Pattern.compile("药|胍|波糖|格列|胶囊|丸|素|片|沙坦|普利|地平|他汀|三七|阿司匹林");

	private static final String NUM = "(\\d+(?:[.点]\\d+)?)";
	private static final String GAP = "[^\\d。；;！!？?]{0,6}?";
	private static final Pattern GLUCOSE = Pattern.compile("血糖" + GAP + NUM);
	private static final Pattern HBA1C = Pattern.compile("(?:糖化血红蛋白|糖化|HbA1c|A1c)" + GAP + NUM,
			Pattern.CASE_INSENSITIVE);
	private static final Pattern SYSTOLIC = Pattern.compile("(?:高压|收缩压)" + GAP + "(\\d{2,3})");
	private static final Pattern DIASTOLIC = Pattern.compile("(?:低压|舒张压)" + GAP + "(\\d{2,3})");
	private static final Pattern PRESSURE = Pattern.compile("血压" + GAP + "(\\d{2,3})\\s*(?:/|比|和|,|，|\\s)\\s*(\\d{2,3})");
	private static final Pattern PULSE = Pattern.compile("(?:心率|脉搏|心跳)" + GAP + "(\\d{2,3})");
	private static final Pattern WEIGHT = Pattern.compile("体重" + GAP + NUM + "\\s*(公斤|千克|kg|斤)?",
			Pattern.CASE_INSENSITIVE);
	private static final Pattern WEIGHT_BY_UNIT = Pattern.compile(NUM + "\\s*(公斤|千克|kg|斤)", Pattern.CASE_INSENSITIVE);
	private static final Pattern HEIGHT_M = Pattern.compile("(?:身高" + GAP + ")?(?<!\\d)(\\d)(?:[.点](\\d{1,2}))?米(\\d{1,2})?");
	private static final Pattern HEIGHT_CM = Pattern.compile("身高" + GAP + "(\\d{2,3})\\s*(?:厘米|公分|cm)?",
			Pattern.CASE_INSENSITIVE);

	private static final Pattern SPORT = Pattern.compile(alternation(LIGHT, NEUTRAL, HEAVY) + "|运动(?![前后])|锻炼");
	private static final Pattern LENGTH_HOURS = Pattern.compile("(\\d+)个?(半)?(?:小时|钟头)(?:(\\d+)分钟?)?");
	private static final Pattern LENGTH_HALF = Pattern.compile("半个?(?:小时|钟头)");
	private static final Pattern LENGTH_MINUTES = Pattern.compile("(\\d+)分钟");

	private static final Pattern FEEL = Pattern.compile(
			"不舒服|非常好的?|挺好的?|很好的?|舒服的?|不错的?|一般的?|还行的?|不好的?|不适的?|糟糕的?");
	private static final Pattern MEASURE_MOMENT = Pattern.compile("早餐前|早饭前|早餐后|早饭后|午餐前|午饭前|午餐后|午饭后"
			+ "|晚餐前|晚饭前|晚餐后|晚饭后|餐前|饭前|餐后|饭后|空腹|睡前|夜间|随机");
	private static final Pattern MEAL_TYPE = Pattern.compile("(早餐|早饭|午餐|午饭|晚餐|晚饭|点心|水果|加餐|夜宵|宵夜)(?![前后])");

	private static final Pattern YEAR = Pattern.compile("(?<!\\d)(\\d{4}|\\d{2})年");
	private static final Pattern MONTH = Pattern.compile("(?<!\\d)(\\d{1,2})月");
	private static final Pattern DAY = Pattern.compile("(?<!\\d)(\\d{1,2})[日号]");
	private static final Pattern CLOCK = Pattern.compile("(?<!\\d)(\\d{1,2})(?:点钟?|时|:)(?:(半)|(\\d{1,2})分?)?");
	private static final Pattern MORNING = Pattern.compile("凌晨|早上|早晨|清晨|上午|今早");
	private static final Pattern NOON = Pattern.compile("中午");
	private static final Pattern AFTERNOON = Pattern.compile("下午");
	private static final Pattern EVENING = Pattern.compile("晚上|傍晚|夜里|今晚|昨晚");
	private static final Pattern YESTERDAY = Pattern.compile("昨天|昨晚|昨日|昨儿");
	private static final Pattern TODAY = Pattern.compile("今天|今早|今晚|今日");

	private HealthSemantics() {
	}

	static String understand(String heard) {
		try {
			JSONObject result = new JSONObject();
			JSONObject slots = slots(halfWidth(heard));
			result.put("rc", slots.length() > 0 ? 0 : 4);
			result.put("text", heard);
			if (slots.length() > 0) {
				result.put("semantic", new JSONObject().put("slots", slots));
			}
			return result.toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject slots(String text) throws JSONException {
		JSONObject slots = new JSONObject();
		StringBuilder rest = new StringBuilder(text);

		// Eaten and taken things first, on the text as heard (names may hold numerals: 二甲双胍), then out of the way.
		List<Item> items = items(text);
		for (Item item : items) {
			for (int i = item.start; i < item.end; i++) {
				rest.setCharAt(i, '，');
			}
		}
		StringBuilder s = new StringBuilder(arabic(rest.toString()));

		String moment = first(MEASURE_MOMENT, s);
		String feel = first(FEEL, s);
		Matcher sport = SPORT.matcher(s);
		boolean hasSport = sport.find();

		JSONObject xuetang = null;
		String glucose = take(GLUCOSE, s, 1);
		if (glucose != null) {
			xuetang = new JSONObject().put("value", glucose).put("shijiandian", moment == null ? "" : moment)
					.putOpt("feel", feel);
		}

		JSONObject xuehong = null;
		String hba1c = take(HBA1C, s, 1);
		if (hba1c != null) {
			xuehong = new JSONObject().put("value", hba1c).putOpt("feel", feel);
		}

		JSONObject xueya = null;
		String systolic = take(SYSTOLIC, s, 1);
		String diastolic = take(DIASTOLIC, s, 1);
		if (systolic == null || diastolic == null) {
			Matcher m = PRESSURE.matcher(s);
			if (m.find()) {
				systolic = systolic == null ? m.group(1) : systolic;
				diastolic = diastolic == null ? m.group(2) : diastolic;
				blank(s, m);
			}
		}
		String pulse = take(PULSE, s, 1);
		// The app takes a blood pressure record only with all three readings.
		if (systolic != null && diastolic != null && pulse != null) {
			xueya = new JSONObject().put("gaoya", systolic).put("diya", diastolic).put("xinlv", pulse)
					.putOpt("feel", feel);
		}

		JSONObject heightweight = heightWeight(s);

		JSONObject sportSlot = null;
		if (hasSport) {
			sportSlot = sport(s, sport);
		}

		JSONObject time = time(s);
		String mealType = first(MEAL_TYPE, text);
		JSONObject mealTime = time;
		if (mealType == null && time != null && !time.has("hour")) {
			mealTime = new JSONObject(time.toString());
			mealType = mealByPartOfDay(mealTime, first(NOON, s) != null);
		}

		if (xuetang != null) {
			slots.put("xuetang", xuetang.putOpt("time", time));
		}
		if (xueya != null) {
			slots.put("xueya", xueya.putOpt("time", time));
		}
		if (xuehong != null) {
			slots.put("xuehongdanbai", xuehong.putOpt("time", time));
		}
		if (heightweight != null) {
			slots.put("heightweight", heightweight.putOpt("time", time));
		}
		if (sportSlot != null) {
			slots.put("sport", sportSlot.putOpt("time", time));
		}
		putItems(slots, items, time, mealTime, mealType);
		return slots;
	}

	// ---- eaten and taken things

	private static final class Item {
		int start;
		int end;
		String name;
		String amount;
		String unit;
		boolean medicineVerb;
	}

	private static List<Item> items(String text) {
		List<Item> items = new ArrayList<>();
		Matcher anchor = ANCHOR.matcher(text);
		Matcher end = STRETCH_END.matcher(text);
		int from = 0;
		while (anchor.find(from)) {
			int start = anchor.end();
			int stop = text.length();
			if (end.find(start)) {
				stop = end.start();
			}
			Matcher next = ANCHOR.matcher(text);
			if (next.find(start) && next.start() < stop) {
				stop = next.start();
			}
			boolean medicineVerb = anchor.group(1) != null;
			Matcher piece = PIECES.matcher(text).region(start, stop);
			int pieceStart = start;
			while (pieceStart < stop) {
				int pieceEnd = piece.find() ? piece.start() : stop;
				piece(text, pieceStart, pieceEnd, medicineVerb, items);
				pieceStart = pieceEnd == stop ? stop : piece.end();
			}
			from = Math.max(stop, start);
			if (from >= text.length()) {
				break;
			}
		}
		return items;
	}

	private static void piece(String text, int start, int end, boolean medicineVerb, List<Item> items) {
		if (start >= end) {
			return;
		}
		boolean amountFirst = STARTS_WITH_AMOUNT.matcher(text).region(start, end).lookingAt();
		if (amountFirst) {
			// A name that starts with numerals (三七两粒) looks like an amount; then the name comes first.
			Matcher first = AMOUNT_FIRST.matcher(text).region(start, end);
			amountFirst = first.lookingAt() && !ONLY_UNIT.matcher(first.group(3)).matches();
		}
		Matcher m = (amountFirst ? AMOUNT_FIRST : NAME_FIRST).matcher(text).region(start, end);
		while (m.find()) {
			Item item = new Item();
			item.start = m.start();
			item.end = m.end();
			String name = m.group(amountFirst ? 3 : 1);
			String amount = m.group(amountFirst ? 1 : 2);
			if (!amountFirst && amount.length() > 1 && amount.matches("[零〇一二两三四五六七八九]+")) {
				// 三七两粒: an amount is seldom said digit by digit, so the numerals before the last are the name's.
				name += amount.substring(0, amount.length() - 1);
				amount = amount.substring(amount.length() - 1);
			}
			item.name = CONNECTOR.matcher(name).replaceAll("");
			item.amount = amount(amount);
			item.unit = m.group(amountFirst ? 2 : 3).toLowerCase();
			item.medicineVerb = medicineVerb;
			if (!item.name.isEmpty()) {
				items.add(item);
			}
		}
	}

	private static void putItems(JSONObject slots, List<Item> items, JSONObject time, JSONObject mealTime,
			String mealType) throws JSONException {
		JSONObject fuyao = new JSONObject();
		JSONObject insulin = new JSONObject();
		JSONObject yinshi = null;
		JSONObject meal = new JSONObject();
		int medicines = 0;
		int foods = 0;
		for (Item item : items) {
			JSONObject dose = new JSONObject().put("name", item.name).put("meter", item.unit).put("amount", item.amount);
			boolean isInsulin = item.name.contains("胰岛素") || INSULIN_UNITS.contains(item.unit);
			boolean isMedicine = MEDICINE_UNITS.contains(item.unit) || (EITHER_UNITS.contains(item.unit)
					&& (item.medicineVerb || MEDICINE_NAME.matcher(item.name).find()));
			if (isInsulin) {
				int slot = insulinKind(item.name);
				if (slot < 0 || insulin.has("ind" + slot)) {
					slot = 0;
					while (slot < 4 && insulin.has("ind" + slot)) {
						slot++;
					}
				}
				if (slot < 4) {
					insulin.put("ind" + slot, dose);
				}
			} else if (isMedicine) {
				if (medicines < 5) {
					fuyao.put("md" + medicines++, dose);
				}
			} else if (ENERGY_UNITS.contains(item.unit) && yinshi == null) {
				yinshi = new JSONObject().put("name", item.name).put("meter", item.unit).put("value", item.amount);
			} else if (foods < 5) {
				meal.put("fs" + foods++, new JSONObject().put("name", item.name).put("meter", item.unit)
						.put("value", item.amount));
			}
		}
		if (fuyao.length() > 0) {
			slots.put("fuyao", fuyao.putOpt("time", time));
		}
		if (insulin.length() > 0) {
			slots.put("insulin", insulin.putOpt("time", time));
		}
		if (yinshi != null) {
			slots.put("yinshi", yinshi.putOpt("type", mealType).putOpt("time", mealTime));
		}
		if (meal.length() > 0) {
			slots.put("meal", meal.putOpt("type", mealType).putOpt("time", mealTime));
		}
	}

	/** ind0 basal, ind1 rapid, ind2 ultra-rapid, ind3 premixed; -1 when the name does not say. */
	private static int insulinKind(String name) {
		if (name.contains("预混")) {
			return 3;
		}
		if (name.contains("超短效")) {
			return 2;
		}
		if (name.matches(".*(速效|短效|特效|餐时).*")) {
			return 1;
		}
		if (name.matches(".*(基础|长效|中效).*")) {
			return 0;
		}
		return -1;
	}

	/**
	 * The app takes a meal's type from the hour when no type word was said, so a meal's time without an hour gives
	 * the type by the part of the day, or (none said) gets the hour of now, the hour such a time means.
	 */
	private static String mealByPartOfDay(JSONObject time, boolean noon) throws JSONException {
		if (time.has("am")) {
			return "早餐";
		}
		if ("下午".equals(time.optString("pm"))) {
			return "点心";
		}
		if (time.has("pm")) {
			return "晚餐";
		}
		if (noon) {
			return "午餐";
		}
		time.put("hour", String.valueOf(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)));
		return null;
	}

	// ---- readings

	private static JSONObject heightWeight(StringBuilder s) throws JSONException {
		JSONObject weight = new JSONObject();
		Matcher m = WEIGHT.matcher(s);
		if (!m.find()) {
			m = WEIGHT_BY_UNIT.matcher(s);
			if (!m.find()) {
				return null;
			}
		}
		weight.put("斤".equals(m.group(2)) ? "halfkg" : "kg", decimal(m.group(1)));
		blank(s, m);

		JSONObject result = new JSONObject().put("weight", weight);
		JSONObject height = new JSONObject();
		m = HEIGHT_M.matcher(s);
		if (m.find()) {
			height.put("m", m.group(1));
			String part = m.group(2) != null ? m.group(2) : m.group(3);
			if (part != null) {
				height.put(part.length() == 1 ? "dm" : "cm", part);
			}
			blank(s, m);
		} else {
			m = HEIGHT_CM.matcher(s);
			if (m.find()) {
				height.put("cm", m.group(1));
				blank(s, m);
			}
		}
		if (height.length() > 0) {
			result.put("height", height);
		}
		return result;
	}

	private static JSONObject sport(StringBuilder s, Matcher sport) throws JSONException {
		String word = sport.group();
		// The duration is looked for in the clause that names the sport.
		int from = sport.start();
		while (from > 0 && "，,。；;！!？?".indexOf(s.charAt(from - 1)) < 0) {
			from--;
		}
		int to = sport.end();
		while (to < s.length() && "，,。；;！!？?".indexOf(s.charAt(to)) < 0) {
			to++;
		}
		JSONObject length = new JSONObject();
		Matcher m = LENGTH_HOURS.matcher(s).region(from, to);
		if (m.find()) {
			length.put("hour", m.group(1));
			if (m.group(2) != null) {
				length.put("halfhour", m.group(2));
			}
			length.putOpt("minute", m.group(3));
			blank(s, m);
		} else if ((m = LENGTH_HALF.matcher(s).region(from, to)).find()) {
			length.put("halfhour", "半");
			blank(s, m);
		} else if ((m = LENGTH_MINUTES.matcher(s).region(from, to)).find()) {
			length.put("minute", m.group(1));
			blank(s, m);
		}
		String field = Arrays.asList(LIGHT).contains(word) ? "light" : Arrays.asList(NEUTRAL).contains(word)
				? "neutral" : Arrays.asList(HEAVY).contains(word) ? "heavy" : "other";
		// A sport named only as 运动 or 锻炼 is a record only with its duration.
		if ("other".equals(field) && length.length() == 0) {
			return null;
		}
		return new JSONObject().put(field, word).put("length", length);
	}

	// ---- time

	private static JSONObject time(StringBuilder s) throws JSONException {
		JSONObject time = new JSONObject();
		if (s.indexOf("前天") >= 0) {
			time.put("dayb4yesterday", "前天");
		} else if (first(YESTERDAY, s) != null) {
			time.put("yesterday", "昨天");
		} else if (first(TODAY, s) != null) {
			time.put("today", "今天");
		}
		time.putOpt("year", first(YEAR, s, 1));
		time.putOpt("month", first(MONTH, s, 1));
		time.putOpt("day", first(DAY, s, 1));

		boolean morning = first(MORNING, s) != null;
		boolean noon = first(NOON, s) != null;
		boolean afternoon = first(AFTERNOON, s) != null;
		boolean evening = !afternoon && first(EVENING, s) != null;
		if (morning && !afternoon && !evening) {
			time.put("am", "上午");
		}
		if (afternoon) {
			time.put("pm", "下午");
		} else if (evening) {
			time.put("pm", "晚上");
		}

		Matcher m = CLOCK.matcher(s);
		while (m.find()) {
			int hour = Integer.parseInt(m.group(1));
			int minute = m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
			if (hour > 24 || minute > 59) {
				continue;
			}
			// The app adds 12 to an hour said with 下午; other parts of the day are answered on the 24-hour clock.
			if ((evening && hour < 12) || (noon && !afternoon && hour < 3)) {
				hour += 12;
			}
			time.put("hour", String.valueOf(hour));
			if (m.group(2) != null) {
				time.put("halfhour", "半");
			}
			time.putOpt("minute", m.group(3));
			break;
		}
		return time.length() > 0 ? time : null;
	}

	// ---- numbers and words

	/** The text with every Chinese number in Arabic digits (一百二十 120, 七点五 7点5, 一七五 175, 二两 2两). */
	static String arabic(String s) {
		StringBuilder out = new StringBuilder();
		int i = 0;
		while (i < s.length()) {
			String kept = keptAt(s, i);
			if (kept != null) {
				out.append(kept);
				i += kept.length();
				continue;
			}
			if (ZH.indexOf(s.charAt(i)) < 0) {
				out.append(s.charAt(i++));
				continue;
			}
			int end = i + 1;
			while (end < s.length() && ZH.indexOf(s.charAt(end)) >= 0 && keptAt(s, end) == null) {
				end++;
			}
			String run = s.substring(i, end);
			// 二两 is two liang (a weight), not 2 and 2.
			if (run.length() > 1 && run.endsWith("两")) {
				out.append(zhNumber(run.substring(0, run.length() - 1))).append('两');
			} else {
				out.append(zhNumber(run));
			}
			i = end;
		}
		return out.toString();
	}

	private static String keptAt(String s, int i) {
		for (String k : KEEP) {
			if (s.startsWith(k, i)) {
				return k;
			}
		}
		return null;
	}

	private static long zhNumber(String run) {
		boolean hasUnit = false;
		for (char c : run.toCharArray()) {
			hasUnit |= "十百千万".indexOf(c) >= 0;
		}
		if (!hasUnit) {
			// Said digit by digit: 一七五 is 175.
			long n = 0;
			for (char c : run.toCharArray()) {
				n = n * 10 + digit(c);
			}
			return n;
		}
		long total = 0;
		long section = 0;
		int digit = -1;
		int lastUnit = 1;
		boolean zero = false;
		for (char c : run.toCharArray()) {
			int d = digit(c);
			if (d == 0) {
				zero = true;
			} else if (d > 0) {
				digit = d;
			} else if (c == '万') {
				section += Math.max(digit, 0);
				total += (section == 0 ? 1 : section) * 10000;
				section = 0;
				digit = -1;
				lastUnit = 10000;
				zero = false;
			} else {
				int unit = c == '十' ? 10 : c == '百' ? 100 : 1000;
				section += (digit < 0 ? 1 : digit) * unit;
				digit = -1;
				lastUnit = unit;
				zero = false;
			}
		}
		if (digit > 0) {
			// 一百二 is 120 and 两万三 23000; after 零 (一百零五) the digit is ones.
			section += zero ? digit : digit * Math.max(1, lastUnit / 10);
		}
		return total + section;
	}

	private static int digit(char c) {
		int i = "零一二三四五六七八九".indexOf(c);
		if (i >= 0) {
			return i;
		}
		return c == '〇' ? 0 : c == '两' ? 2 : -1;
	}

	/** An item's amount in Arabic digits: 半 0.5, 一点五 1.5, 十二 12. */
	private static String amount(String a) {
		if ("半".equals(a)) {
			return "0.5";
		}
		if (Character.isDigit(a.charAt(0))) {
			return a;
		}
		int point = a.indexOf('点');
		if (point < 0) {
			return String.valueOf(zhNumber(a));
		}
		StringBuilder out = new StringBuilder().append(zhNumber(a.substring(0, point))).append('.');
		for (char c : a.substring(point + 1).toCharArray()) {
			out.append(digit(c));
		}
		return out.toString();
	}

	private static String decimal(String n) {
		return n.replace('点', '.');
	}

	/** The first match's group, its text blanked so that no later pattern takes it again. */
	private static String take(Pattern p, StringBuilder s, int group) {
		Matcher m = p.matcher(s);
		if (!m.find()) {
			return null;
		}
		String value = decimal(m.group(group));
		blank(s, m);
		return value;
	}

	private static void blank(StringBuilder s, Matcher m) {
		for (int i = m.start(); i < m.end(); i++) {
			s.setCharAt(i, '，');
		}
	}

	private static String first(Pattern p, CharSequence s) {
		return first(p, s, 0);
	}

	private static String first(Pattern p, CharSequence s, int group) {
		Matcher m = p.matcher(s);
		return m.find() ? m.group(group) : null;
	}

	private static String alternation(String[]... lists) {
		List<String> words = new ArrayList<>();
		for (String[] list : lists) {
			words.addAll(Arrays.asList(list));
		}
		// Longest first, so that 太极拳 wins over 太极.
		words.sort((a, b) -> b.length() - a.length());
		return String.join("|", words);
	}

	private static String halfWidth(String s) {
		StringBuilder out = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			if (c >= '\uFF01' && c <= '\uFF5E') {
				out.append((char) (c - 0xFEE0));
			} else if (c == '\u3000') {
				out.append(' ');
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}
}
