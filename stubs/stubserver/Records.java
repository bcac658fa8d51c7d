/*
 * Stand-in for the app's server (see StubServer), for runs and tests here: each user's records, kept in memory
 * as uploaded and given back on pull. Events (by time range, with deletions), CGM readings and a glucose
 * forecast from the user's own readings, examine reports and goals, lab reports, meals, diet records, personal
 * foods, sport, plan templates and plans with their states, consultations and chats, doctor reports, orders
 * (created, never paid), devices, custom medicines, the discharge medicine notice, voice results and the daily
 * schedule.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import static stubserver.StubServer.Fail;
import static stubserver.StubServer.MEDIA;
import static stubserver.StubServer.Req;
import static stubserver.StubServer.arr;
import static stubserver.StubServer.fmt;
import static stubserver.StubServer.need;
import static stubserver.StubServer.num;
import static stubserver.StubServer.obj;
import static stubserver.StubServer.out;
import static stubserver.StubServer.str;
import static stubserver.StubServer.time;
import static stubserver.StubServer.uuid;

final class Records {

	/** uid + "/" + kind → records by their id; keys starting with "_" are the server's own (change time, deletion). */
	private final Map<String, Map<String, JsonObject>> store = new HashMap<>();
	private final Map<Integer, JsonObject> devices = new LinkedHashMap<>();
	private int nextDevice = 1, nextRecord = 1;
	private final StubServer s;

	Records(StubServer s) {
		this.s = s;
		s.on("/a/android/transfer/", true, this::transfer);
		s.on("/a/android/data/pull/", true, this::pull);
		s.on("/a/android/cg/pull/", true, this::glucose);
		s.on("/a/android/forecast/pull/", true, this::forecast);

		s.on("/plan/api/create/plan", true, this::template);
		s.on("/plan/api/create/send/plan", true, this::startPlan);
		s.on("/plan/api/get/in/progress/plan", true, this::plans);
		s.on("/plan/api/shut/down/plan", true, this::planState);
		s.on("/plan/api/get/program", true, this::alternatives);
		s.on("/plan/api/update/program", true, this::chosen);

		s.on("/report/api/get/list", true, r -> list(r.uid, "report"));

		s.on("/examine/create/examine/data", true, this::examine);
		s.on("/examine/handler/examine/data/create/", true, this::examine);
		s.on("/examine/handler/examine/data/update/", true, this::examine);
		s.on("/examine/handler/examine/data/delete/", true, r -> remove(r, "examine", "unique_identifier"));
		s.on("/examine/data/list", true, this::examines);
		s.on("/examine/get/default/value", true, this::goals);
		s.on("/examine/user/update/default/value", true, this::setGoal);
		s.on("/examine/api/upload_or_update", true, r -> save(r, "lab"));
		s.on("/examine/api/delete", true, r -> drop(r, "lab"));
		s.on("/examine/api/event/download", true, r -> changed(r, "lab"));

		s.on("/diet/api/cre_or_up", true, r -> save(r, "meal"));
		s.on("/diet/api/new_delete", true, r -> drop(r, "meal"));
		s.on("/diet/api/new_get", true, r -> changed(r, "meal"));
		s.on("/diet/api/create", true, this::diet);
		s.on("/diet/api/update", true, this::diet);
		s.on("/diet/api/delete", true, r -> remove(r, "diet", "uid"));
		s.on("/diet/api/get", true, this::diets);
		s.on("/diet/api/add/personalfood/", true, r -> keep(r, "food", "duid", "name"));

		s.on("/sport/api/create/sport", true, this::sport);
		s.on("/sport/api/update/sport", true, this::sport);
		s.on("/sport/api/delete/sport", true, r -> remove(r, "sport", "uid"));
		s.on("/sport/api/get/sport", true, r -> list(r.uid, "sport"));

		s.on("/dialogue/record/list", true, this::consultations);
		s.on("/dialogue/chat/history/list", true, this::chats);
		s.on("/dialogue/get/new/", true, this::unread);
		s.on("/dialogue/send/message/", true, this::send);
		s.on("/dialogue/read/message/", false, this::read);

		s.on("/order/create/", true, this::order);

		s.on("/device_service/api/device/info/get", true, this::myDevices);
		s.on("/device_service/api/device/bind", true, this::bind);
		s.on("/device_service/api/device/unbind", true, this::unbind);

		s.on("/custom_medicine/api/add/medicine", true, r -> keep(r, "medicine", "duid", "name"));
		s.on("/custom_medicine/api/update/medicine", true, r -> keep(r, "medicine", "duid", "name"));
		s.on("/custom_medicine/api/delete/medicine", true, r -> remove(r, "medicine", "duid"));
		s.on("/plan/api/leave_medicine/pull", true, r -> discharge(r.uid));
		s.on("/plan/api/notice/update", true, this::notice);
		s.on("/analyze_msg/api/get/analyze_msg/", true, this::analysis);
		s.on("/daily_schedule/api/daily/get", true, this::schedule);
		s.on("/daily_schedule/api/daily/update", true, this::setSchedule);
	}

	Map<String, JsonObject> of(String uid, String kind) {
		return store.computeIfAbsent(uid + "/" + kind, k -> new LinkedHashMap<>());
	}

	// ---- events, CGM, forecast

	private JsonElement transfer(Req r) {
		JsonArray in = arr(r.body, "dataUpload");
		if (in == null) throw new Fail(400, "缺少 dataUpload");
		JsonArray results = new JsonArray();
		int ok = 0;
		for (JsonElement e : in) {
			JsonObject ev = e.isJsonObject() ? e.getAsJsonObject() : null;
			String duid = str(ev, "duid");
			boolean good = duid != null && str(ev, "type") != null && obj(ev, "content") != null;
			JsonObject res = new JsonObject();
			res.addProperty("duid", duid);
			res.addProperty("success", good);
			res.addProperty("isDelete", good && flag(ev, "isDeleted"));
			if (good) {
				ev.addProperty("uid", r.uid);
				of(r.uid, "event").put(duid, ev);
				ok++;
			} else {
				res.add("error", error(400, "事件缺少 duid、type 或 content"));
			}
			results.add(res);
		}
		r.reply.add("dataUploadResult", results);
		r.reply.addProperty("successDataCount", ok);
		r.reply.addProperty("failedDataCount", in.size() - ok);
		return null;
	}

	private JsonElement pull(Req r) {
		long[] w = window(r);
		JsonArray list = new JsonArray();
		for (JsonObject ev : of(r.uid, "event").values()) {
			JsonObject c = obj(ev, "content");
			if (within(at(c, "dueTime"), w) || within(at(c, "doneTime"), w)) {
				JsonObject o = out(ev);
				JsonObject oc = o.getAsJsonObject("content");
				if (!oc.has("dueTime") && oc.has("doneTime")) oc.add("dueTime", oc.get("doneTime"));
				list.add(o);
			}
		}
		r.reply.add("dataDownload", list);
		return null;
	}

	private JsonElement glucose(Req r) {
		long[] w = window(r);
		JsonArray list = new JsonArray();
		for (JsonObject g : of(r.uid, "cg").values())
			if (within(time(str(obj(g, "content"), "doneTime")), w)) list.add(out(g));
		r.reply.add("dataDownload", list);
		return null;
	}

	void addGlucose(Accounts.Account a, float value, String doneTime) {
		if (!cgmBound(a.uid)) throw new IllegalStateException("no CGM bound for " + a.uid);
		if (time(doneTime) < 0) throw new IllegalArgumentException("doneTime must be yyyy-MM-dd HH:mm:ss");
		JsonObject c = new JsonObject();
		c.addProperty("unit", 0);
		c.addProperty("current", value);
		c.addProperty("referglu", 0);
		c.addProperty("glycemicIndex", value);
		c.addProperty("measure_time", 0);
		c.addProperty("doneTime", doneTime);
		JsonObject g = new JsonObject();
		g.addProperty("duid", uuid());
		g.add("content", c);
		of(a.uid, "cg").put(str(g, "duid"), g);
	}

	/** Per measuring time (fasting, after breakfast, ...): mean, lowest and highest of the user's earlier readings, at their usual time of day. */
	private JsonElement forecast(Req r) {
		long[] w = window(r);
		double[][] stats = new double[10][];
		for (JsonObject ev : of(r.uid, "event").values()) {
			JsonObject c = obj(ev, "content");
			Double value = num(c, "glycemicIndex"), context = num(c, "measure_time");
			long t = at(c, "doneTime");
			if (!"21".equals(str(ev, "type")) || flag(ev, "isDeleted") || value == null || context == null || t < 0 || t >= w[0]) continue;
			int k = context.intValue();
			if (k < 1 || k > 9) continue;
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(t);
			double minute = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
			double[] st = stats[k] == null ? (stats[k] = new double[]{0, 0, value, value, 0}) : stats[k];
			st[0]++;
			st[1] += value;
			st[2] = Math.min(st[2], value);
			st[3] = Math.max(st[3], value);
			st[4] += minute;
		}
		List<JsonObject> list = new ArrayList<>();
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(w[0]);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		for (; day.getTimeInMillis() <= w[1]; day.add(Calendar.DAY_OF_MONTH, 1)) {
			for (int k = 1; k <= 9; k++) {
				double[] st = stats[k];
				if (st == null) continue;
				Calendar t = (Calendar) day.clone();
				t.add(Calendar.MINUTE, (int) Math.round(st[4] / st[0]));
				if (!within(t.getTimeInMillis(), w)) continue;
				JsonObject c = new JsonObject();
				c.addProperty("forecast_time", fmt(t.getTimeInMillis()));
				c.addProperty("forecast_value", Math.round(st[1] / st[0] * 10) / 10.0);
				c.addProperty("measure_timetype", k);
				c.addProperty("lower_value", st[2]);
				c.addProperty("upper_value", st[3]);
				JsonObject f = new JsonObject();
				f.add("content", c);
				f.addProperty("_t", t.getTimeInMillis());
				list.add(f);
			}
		}
		list.sort((a, b) -> Long.compare(a.get("_t").getAsLong(), b.get("_t").getAsLong()));
		JsonArray a = new JsonArray();
		for (JsonObject f : list) a.add(out(f));
		r.reply.add("dataDownload", a);
		return null;
	}

	private static long[] window(Req r) {
		long since = time(str(r.body, "sinceDate")), to = time(str(r.body, "toDate"));
		if (since < 0 || to < 0) throw new Fail(400, "sinceDate 和 toDate 应为 yyyy-MM-dd HH:mm:ss");
		return new long[]{since, to};
	}

	private static boolean within(long t, long[] w) {
		return t >= w[0] && t <= w[1];
	}

	private static long at(JsonObject c, String key) {
		Double ms = num(c, key + "Long");
		return ms != null ? ms.longValue() : time(str(c, key));
	}

	// ---- plans

	private JsonElement template(Req r) {
		JsonObject c = r.c(), info = obj(c, "plan_info");
		if (info == null) throw new Fail(400, "缺少 plan_info");
		JsonArray detail = arr(c, "detail") != null ? arr(c, "detail") : arr(info, "details");
		info.remove("details");
		info.add("_detail", detail != null ? detail : new JsonArray());
		if (!info.has("patient_uid")) info.addProperty("patient_uid", r.uid);
		if (!info.has("plan_type")) info.addProperty("plan_type", 2);
		of(r.uid, "template").put(need(info, "uid"), info);
		return null;
	}

	private JsonElement startPlan(Req r) {
		JsonObject plan = r.c();
		String send = need(plan, "send_uid"), template = need(plan, "plan_uid");
		plan.remove("send_uid");
		plan.remove("plan_uid");
		plan.addProperty("uid", send);
		plan.addProperty("plan", template);
		plan.addProperty("patient_uid", r.uid);
		if (!plan.has("execute_type")) plan.addProperty("execute_type", 0);
		of(r.uid, "plan").put(send, plan);
		return null;
	}

	/** Plans running (0) or waiting for the patient (2), each with its template and details. */
	private JsonElement plans(Req r) {
		JsonArray list = new JsonArray();
		for (JsonObject plan : of(r.uid, "plan").values()) {
			Double state = num(plan, "execute_type");
			JsonObject template = of(r.uid, "template").get(str(plan, "plan"));
			if (template == null || state == null || state != 0 && state != 2) continue;
			JsonObject p = new JsonObject();
			p.add("send_info", out(plan));
			p.add("plan_info", out(template));
			p.add("detail", template.get("_detail").deepCopy());
			list.add(p);
		}
		return list;
	}

	void doctorPlan(Accounts.Account a, String title, String types) {
		JsonObject info = new JsonObject(), step = new JsonObject(), plan = new JsonObject();
		String template = uuid(), send = uuid();
		info.addProperty("uid", template);
		info.addProperty("plan_mode", 0);
		info.addProperty("plan_type", 0);
		info.addProperty("plan_title", title);
		info.addProperty("remark", "医生发送的计划");
		step.addProperty("uid", uuid());
		step.addProperty("plan", template);
		step.addProperty("types", types);
		step.addProperty("context", 1);
		step.addProperty("time", "07:00");
		JsonArray detail = new JsonArray();
		detail.add(step);
		info.add("_detail", detail);
		of(a.uid, "template").put(template, info);
		plan.addProperty("uid", send);
		plan.addProperty("plan", template);
		plan.addProperty("patient_uid", a.uid);
		plan.addProperty("doctor_uid", a.doctor);
		plan.addProperty("execute_type", 2);
		plan.addProperty("cycle_type", 0);
		plan.addProperty("send_time", fmt(System.currentTimeMillis()));
		of(a.uid, "plan").put(send, plan);
	}

	private JsonElement planState(Req r) {
		JsonObject c = r.c();
		String send = need(c, "send_uid");
		Double state = num(c, "execute_type");
		if (state == null || state < 0 || state > 3) throw new Fail(400, "execute_type 应为 0 到 3");
		JsonObject plan = of(r.uid, "plan").get(send);
		if (plan == null) throw new Fail(1, "计划不存在");
		plan.addProperty("execute_type", state.intValue());
		if (state == 3) plan.addProperty("end_time", fmt(System.currentTimeMillis()));
		JsonObject content = new JsonObject();
		content.addProperty("uid", send);
		content.addProperty("execute_type", state.intValue());
		return content;
	}

	/** A random plan's variants: its details grouped by their "fixed" number, in order, each numbered by its place. */
	private JsonElement alternatives(Req r) {
		JsonObject template = of(r.uid, "template").get(need(r.c(), "plan_uid"));
		if (template == null) throw new Fail(1, "计划模板不存在");
		Map<Double, JsonArray> variants = new TreeMap<>();
		for (JsonElement d : template.getAsJsonArray("_detail")) {
			Double fixed = num(d.getAsJsonObject(), "fixed");
			variants.computeIfAbsent(fixed == null ? 0 : fixed, k -> new JsonArray()).add(d.deepCopy());
		}
		JsonArray list = new JsonArray();
		for (JsonArray v : variants.values()) {
			for (JsonElement d : v) d.getAsJsonObject().addProperty("fixed", list.size());
			list.add(v);
		}
		return list;
	}

	private JsonElement chosen(Req r) {
		JsonObject plan = of(r.uid, "plan").get(need(r.c(), "send_uid"));
		if (plan == null) throw new Fail(1, "计划不存在");
		plan.addProperty("fixed_uid", str(r.c(), "fixed_uid"));
		return null;
	}

	// ---- examine reports and goals

	private JsonElement examine(Req r) {
		JsonObject c = r.c();
		String id = need(c, "unique_identifier"), tag = need(c, "tag"), when = need(c, "examine_time");
		if (time(when) < 0) throw new Fail(400, "examine_time 应为 yyyy-MM-dd");
		JsonObject rec = new JsonObject();
		rec.addProperty("unique_identifier", id);
		rec.addProperty("tag", tag);
		rec.addProperty("examine_time", when);
		String data = str(c, "data");
		if (data != null && !data.trim().isEmpty()) {
			if (num(c, "data") == null) throw new Fail(1, "检查结果应为数字");
			rec.addProperty("float_result", num(c, "data"));
		}
		JsonObject old = of(r.uid, "examine").get(id);
		if (arr(c, "images") != null) {
			JsonArray urls = new JsonArray();
			for (JsonElement e : s.keepImages(arr(c, "images"))) {
				JsonObject u = new JsonObject();
				u.add("image_url", e.getAsJsonObject().get("image"));
				urls.add(u);
			}
			rec.add("images", urls);
		} else if (old != null && old.has("images")) {
			rec.add("images", old.get("images"));
		}
		of(r.uid, "examine").put(id, rec);
		return null;
	}

	private JsonElement examines(Req r) {
		Set<String> tags = new HashSet<>();
		JsonArray asked = arr(r.c(), "tag");
		if (asked != null) for (JsonElement e : asked) tags.add(e.getAsString());
		JsonArray list = new JsonArray();
		for (JsonObject e : of(r.uid, "examine").values()) {
			String tag = str(e, "tag");
			if (asked != null && !tags.contains(tag) || "Weight".equals(tag) && !e.has("float_result")) continue;
			list.add(out(e));
		}
		return list;
	}

	Double latestWeight(String uid) {
		JsonObject last = null;
		for (JsonObject e : of(uid, "examine").values())
			if ("Weight".equals(str(e, "tag")) && e.has("float_result")
					&& (last == null || time(str(e, "examine_time")) >= time(str(last, "examine_time")))) last = e;
		return last == null ? null : num(last, "float_result");
	}

	private JsonElement goals(Req r) {
		JsonArray tags = arr(r.c(), "tags");
		if (tags == null) throw new Fail(400, "缺少 tags");
		JsonArray list = new JsonArray();
		for (JsonElement t : tags) {
			String tag = t.getAsString();
			JsonArray mine = new JsonArray();
			for (JsonObject g : of(r.uid, "goal").values()) if (tag.equals(str(g, "_tag"))) mine.add(out(g));
			JsonObject o = new JsonObject();
			o.addProperty("tag", tag);
			o.add("all_default", s.catalog.defaultGoals(tag));
			o.add("user_set", mine);
			list.add(o);
		}
		return list;
	}

	private JsonElement setGoal(Req r) {
		JsonObject c = r.c();
		String tag = need(c, "tag"), sub = str(c, "remark1", "remark2");
		Double low = num(c, "lowest_value"), high = num(c, "highest_value");
		if (low == null && high == null) throw new Fail(400, "缺少目标值");
		JsonObject goal = of(r.uid, "goal").get(tag + "|" + sub);
		if (goal == null) {
			goal = new JsonObject();
			for (JsonElement d : s.catalog.defaultGoals(tag))
				if (sub == null ? !d.getAsJsonObject().has("remark1") : sub.equals(str(d.getAsJsonObject(), "remark1"))) goal = d.getAsJsonObject();
			goal.addProperty("_tag", tag);
			if (sub != null) goal.addProperty("remark1", sub);
		}
		Double lo = low != null ? low : num(goal, "lowest_value"), hi = high != null ? high : num(goal, "highest_value");
		if (lo != null && hi != null && lo > hi) throw new Fail(1, "下限不能高于上限");
		if (lo != null) goal.addProperty("lowest_value", lo);
		if (hi != null) goal.addProperty("highest_value", hi);
		of(r.uid, "goal").put(tag + "|" + sub, goal);
		return null;
	}

	// ---- lab reports and meals: kept with their change time, pulled by update_time

	private JsonElement save(Req r, String kind) {
		JsonObject c = r.c();
		String duid = need(c, "duid");
		JsonObject old = of(r.uid, kind).get(duid);
		if (arr(c, "images") != null) c.add("images", s.keepImages(arr(c, "images")));
		else c.add("images", old != null && old.has("images") ? old.get("images") : new JsonArray());
		if (kind.equals("meal") && arr(c, "food") == null) c.add("food", new JsonArray());
		c.addProperty("uid", r.uid);
		return touch(r.uid, kind, duid, c, false);
	}

	private JsonElement drop(Req r, String kind) {
		String duid = need(r.c(), "duid");
		JsonObject old = of(r.uid, kind).get(duid);
		return touch(r.uid, kind, duid, old != null ? old : new JsonObject(), true);
	}

	private JsonElement touch(String uid, String kind, String duid, JsonObject rec, boolean deleted) {
		long now = System.currentTimeMillis();
		rec.addProperty("_t", now);
		rec.addProperty("_del", deleted);
		of(uid, kind).put(duid, rec);
		JsonObject content = new JsonObject();
		content.addProperty("update_time", fmt(now));
		return content;
	}

	private JsonElement changed(Req r, String kind) {
		long since = Math.max(0, time(str(r.c(), "update_time")));
		JsonArray list = new JsonArray();
		for (JsonObject rec : of(r.uid, kind).values())
			if (!flag(rec, "_del") && !flag(rec, "isDeleted") && rec.get("_t").getAsLong() >= since) list.add(out(rec));
		return list;
	}

	// ---- diet records, personal foods, custom medicines, sport

	private JsonElement diet(Req r) {
		JsonObject c = r.c();
		String uid = need(c, "uid");
		JsonObject old = of(r.uid, "diet").get(uid);
		JsonArray pictures = arr(c, "images") != null && arr(c, "images").size() > 0 ? arr(c, "images")
				: old != null ? arr(old, "picture") : null;
		c.remove("images");
		c.add("picture", pictures != null ? pictures : new JsonArray());
		c.addProperty("patient_uid", r.uid);
		of(r.uid, "diet").put(uid, c);
		return null;
	}

	private JsonElement diets(Req r) {
		JsonArray list = new JsonArray();
		for (JsonObject d : of(r.uid, "diet").values()) if (!flag(d, "isDeleted")) list.add(out(d));
		return list;
	}

	private JsonElement sport(Req r) {
		JsonObject c = r.c();
		Double minutes = num(c, "long_time"), intensity = num(c, "sport_intensity");
		if (minutes == null || minutes < 0) throw new Fail(1, "运动时长不正确");
		if (intensity != null && (intensity < 0 || intensity > 2)) throw new Fail(1, "运动强度应为 0 到 2");
		if (time(str(c, "start_time")) < 0) throw new Fail(400, "start_time 应为 yyyy-MM-dd HH:mm:ss");
		c.addProperty("patient_uid", r.uid);
		of(r.uid, "sport").put(need(c, "uid"), c);
		return null;
	}

	private JsonElement keep(Req r, String kind, String id, String name) {
		JsonObject c = r.c();
		need(c, name);
		of(r.uid, kind).put(need(c, id), c);
		return null;
	}

	private JsonElement remove(Req r, String kind, String id) {
		of(r.uid, kind).remove(need(r.c(), id));
		return null;
	}

	private JsonArray list(String uid, String kind) {
		JsonArray a = new JsonArray();
		for (JsonObject o : of(uid, kind).values()) a.add(out(o));
		return a;
	}

	// ---- consultations and chats

	private JsonElement consultations(Req r) {
		String doctor = str(r.c(), "doctor_id");
		JsonArray list = new JsonArray();
		for (JsonObject rec : of(r.uid, "consultation").values())
			if (doctor == null || doctor.isEmpty() || doctor.equals(str(rec, "doctor_id"))) list.add(out(rec));
		return list;
	}

	private JsonElement chats(Req r) {
		String record = need(r.c(), "record_uid");
		JsonArray list = new JsonArray();
		for (JsonObject chat : of(r.uid, "chat").values()) if (record.equals(str(chat, "record_uid"))) list.add(out(chat));
		return list;
	}

	/** The first consultation holding doctor messages the patient hasn't read, with those messages; {} when none. */
	private JsonElement unread(Req r) {
		String doctor = str(r.c(), "doctor_id");
		for (JsonObject rec : of(r.uid, "consultation").values()) {
			if (doctor != null && !doctor.isEmpty() && !doctor.equals(str(rec, "doctor_id"))) continue;
			JsonArray messages = new JsonArray();
			for (JsonObject chat : of(r.uid, "chat").values())
				if (str(rec, "record_uid").equals(str(chat, "record_uid")) && "0".equals(str(chat, "sender_type")) && !flag(chat, "isUserRead"))
					messages.add(out(chat));
			if (messages.size() == 0) continue;
			JsonObject content = out(rec);
			content.add("messages", messages);
			return content;
		}
		return new JsonObject();
	}

	private JsonElement send(Req r) {
		JsonObject chat = r.c();
		String id = need(chat, "chat_uid"), record = need(chat, "record_uid");
		need(chat, "content");
		JsonObject rec = of(r.uid, "consultation").get(record);
		if (rec == null) rec = consultation(r.uid, record, str(chat, "doctor_id") != null ? str(chat, "doctor_id") : r.acc.doctor);
		if (!"1".equals(str(rec, "state"))) throw new Fail(1, "本次咨询已结束");
		chat.add("record_id", rec.get("record_id"));
		chat.addProperty("patient_id", r.uid);
		chat.addProperty("doctor_id", str(rec, "doctor_id"));
		chat.addProperty("sender_type", 1);
		chat.addProperty("sender_uid", r.uid);
		chat.addProperty("recipient_uid", str(rec, "doctor_id"));
		chat.addProperty("isUserRead", true);
		if (time(str(chat, "create_time")) < 0) chat.addProperty("create_time", fmt(System.currentTimeMillis()));
		of(r.uid, "chat").put(id, chat);
		return null;
	}

	/** Sent with the patient's uid in place of the token (the app's way), so only the chat's owner is checked. */
	private JsonElement read(Req r) {
		String chat = need(r.c(), "chat_uid");
		for (String uid : new String[]{str(r.body, "token"), str(r.body, "user_duid")}) {
			JsonObject c = uid == null ? null : of(uid, "chat").get(chat);
			if (c != null) {
				c.addProperty("isUserRead", true);
				return null;
			}
		}
		throw new Fail(1, "消息不存在");
	}

	void doctorReply(Accounts.Account a, String text) {
		JsonObject rec = null;
		for (JsonObject c : of(a.uid, "consultation").values()) if ("1".equals(str(c, "state"))) rec = c;
		if (rec == null) rec = consultation(a.uid, uuid(), a.doctor);
		JsonObject chat = new JsonObject();
		chat.addProperty("chat_uid", uuid());
		chat.addProperty("record_uid", str(rec, "record_uid"));
		chat.add("record_id", rec.get("record_id"));
		chat.addProperty("doctor_id", str(rec, "doctor_id"));
		chat.addProperty("patient_id", a.uid);
		chat.addProperty("sender_uid", str(rec, "doctor_id"));
		chat.addProperty("recipient_uid", a.uid);
		chat.addProperty("sender_type", 0);
		chat.addProperty("content", text);
		chat.addProperty("create_time", fmt(System.currentTimeMillis()));
		chat.addProperty("isUserRead", false);
		of(a.uid, "chat").put(str(chat, "chat_uid"), chat);
	}

	void endConsultation(Accounts.Account a) {
		for (JsonObject c : of(a.uid, "consultation").values())
			if ("1".equals(str(c, "state"))) {
				c.addProperty("state", 2);
				c.addProperty("end_time", fmt(System.currentTimeMillis()));
			}
	}

	private JsonObject consultation(String uid, String record, String doctor) {
		JsonObject rec = new JsonObject();
		rec.addProperty("record_uid", record);
		rec.addProperty("record_id", nextRecord++);
		rec.addProperty("doctor_id", doctor);
		rec.addProperty("patient_id", uid);
		rec.addProperty("start_time", fmt(System.currentTimeMillis()));
		rec.addProperty("state", 1);
		of(uid, "consultation").put(record, rec);
		return rec;
	}

	// ---- doctor reports and orders

	void addReport(Accounts.Account a, String title, String text) {
		JsonObject rep = new JsonObject();
		String duid = uuid();
		rep.addProperty("duid", duid);
		rep.addProperty("title", title);
		rep.addProperty("create_time", fmt(System.currentTimeMillis()));
		rep.addProperty("url", MEDIA + "report/" + duid + ".html");
		rep.addProperty("_text", text);
		of(a.uid, "report").put(duid, rep);
	}

	byte[] reportPage(String duid) {
		for (Map.Entry<String, Map<String, JsonObject>> m : store.entrySet()) {
			JsonObject rep = m.getKey().endsWith("/report") ? m.getValue().get(duid) : null;
			if (rep != null) return StubServer.page(str(rep, "title"), str(rep, "_text"));
		}
		return null;
	}

	private JsonElement order(Req r) {
		JsonObject c = r.c();
		String patient = str(c, "patient_duid");
		if (patient != null && !patient.equals(r.uid)) throw new Fail(1, "只能为自己下单");
		JsonObject doctor = s.catalog.doctor(need(c, "doctor_duid")), price = s.catalog.price(need(c, "doctor_pricing_duid"));
		if (doctor == null) throw new Fail(1, "没有这位医生");
		if (price == null || !str(price, "doctor").equals(str(doctor, "doctor"))) throw new Fail(1, "这位医生没有这项服务");
		Double total = num(c, "total");
		int count = total == null ? 1 : total.intValue();
		if (count < 1) throw new Fail(1, "数量不正确");
		String id = "ORD" + uuid().replace("-", "").substring(0, 16);
		String fee = String.format("%.2f", num(price, "price") * count);
		JsonObject o = new JsonObject();
		o.addProperty("order_id", id);
		o.addProperty("doctor_duid", str(doctor, "doctor"));
		o.addProperty("doctor_pricing_duid", str(price, "duid"));
		o.addProperty("total", count);
		o.addProperty("total_fee", fee);
		o.addProperty("coupon_code", str(c, "coupon_code"));
		o.addProperty("status", "unpaid");
		o.addProperty("create_time", fmt(System.currentTimeMillis()));
		of(r.uid, "order").put(id, o);
		JsonObject content = new JsonObject();
		content.addProperty("alipay", "out_trade_no=\"" + id + "\"&subject=\"" + str(price, "title") + "\"&body=\""
				+ str(price, "services") + "\"&total_fee=\"" + fee + "\"");
		return content;
	}

	// ---- devices (the equipment gateway)

	private JsonElement myDevices(Req r) {
		JsonArray list = new JsonArray();
		for (JsonObject d : devices.values()) if (r.uid.equals(str(d, "_owner"))) list.add(out(d));
		return list;
	}

	private JsonElement bind(Req r) {
		JsonObject c = r.c();
		String type = need(c, "device_type_id"), serial = need(c, "serial_no");
		if (s.catalog.equipmentType(type) == null) throw new Fail(1, "没有这种设备");
		JsonObject mine = null;
		for (JsonObject d : devices.values()) {
			if (!serial.equals(str(d, "serial_no")) || !type.equals(str(d, "device_type_id"))) continue;
			if (r.uid.equals(str(d, "_owner"))) mine = d;
			else if ("1".equals(str(d, "status"))) throw new Fail(1, "该设备已被其他用户绑定");
		}
		if (mine == null) {
			mine = new JsonObject();
			mine.addProperty("device_id", nextDevice);
			mine.addProperty("device_type_id", type);
			mine.addProperty("serial_no", serial);
			mine.addProperty("counter", 0);
			mine.addProperty("_owner", r.uid);
			devices.put(nextDevice++, mine);
		}
		mine.addProperty("status", 1);
		mine.addProperty("counter", mine.get("counter").getAsInt() + 1);
		JsonObject content = new JsonObject();
		content.add("device_id", mine.get("device_id"));
		return content;
	}

	private JsonElement unbind(Req r) {
		JsonObject c = r.c();
		Double id = num(c, "device_id");
		JsonObject d = id == null ? null : devices.get(id.intValue());
		if (d == null || !r.uid.equals(str(d, "_owner"))) throw new Fail(1, "没有这台设备");
		String serial = str(c, "serial_no");
		if (serial != null && !serial.isEmpty() && !serial.equals(str(d, "serial_no"))) throw new Fail(1, "序列号不符");
		d.addProperty("status", 2);
		return null;
	}

	boolean cgmBound(String uid) {
		for (JsonObject d : devices.values())
			if (uid.equals(str(d, "_owner")) && "1".equals(str(d, "status")) && "1".equals(str(d, "device_type_id"))) return true;
		return false;
	}

	// ---- medicines, voice results, daily schedule

	/** The discharge medicine record: the user's own medicines grouped by indication, and the notice they keep on it. */
	private JsonElement discharge(String uid) {
		JsonObject record = situation(uid);
		Map<String, JsonArray> groups = new LinkedHashMap<>();
		for (JsonObject m : of(uid, "medicine").values()) {
			String indication = str(m, "indication") != null ? str(m, "indication") : "";
			JsonObject one = new JsonObject();
			one.addProperty("generic_name", str(m, "generic_name") != null ? str(m, "generic_name") : str(m, "name"));
			one.addProperty("trade_name", str(m, "name"));
			one.addProperty("specifications", str(m, "strength"));
			one.addProperty("usage", str(m, "usage"));
			groups.computeIfAbsent(indication, k -> new JsonArray()).add(one);
		}
		JsonArray info = new JsonArray();
		for (Map.Entry<String, JsonArray> g : groups.entrySet()) {
			JsonObject item = new JsonObject();
			item.addProperty("indication", g.getKey());
			item.add("medicine", g.getValue());
			info.add(item);
		}
		JsonObject content = out(record);
		content.add("leave_medicine_info", info);
		return content;
	}

	private JsonObject situation(String uid) {
		return of(uid, "discharge").computeIfAbsent("record", k -> {
			JsonObject o = new JsonObject();
			o.addProperty("leave_medicine_records_id", uuid());
			o.addProperty("notice", "");
			return o;
		});
	}

	private JsonElement notice(Req r) {
		JsonObject c = r.c(), record = situation(r.uid);
		if (!need(c, "leave_medicine_records_id").equals(str(record, "leave_medicine_records_id"))) throw new Fail(1, "记录不存在");
		record.addProperty("notice", str(c, "notice") != null ? str(c, "notice") : "");
		return null;
	}

	private JsonElement analysis(Req r) {
		JsonObject a = obj(r.body, "analyze_msg");
		if (a == null) throw new Fail(400, "缺少 analyze_msg");
		a.addProperty("time", fmt(System.currentTimeMillis()));
		of(r.uid, "analysis").put(uuid(), a);
		return null;
	}

	private JsonElement schedule(Req r) {
		JsonArray list = new JsonArray();
		for (JsonObject d : s.catalog.schedule) {
			JsonObject mine = of(r.uid, "schedule").get(str(d, "timing"));
			list.add(out(mine != null ? mine : d));
		}
		return list;
	}

	private JsonElement setSchedule(Req r) {
		JsonObject c = r.c();
		String timing = need(c, "timing"), at = need(c, "do_time");
		if (!timing.matches("[1-4]")) throw new Fail(400, "timing 应为 1 到 4");
		if (!at.matches("([01]\\d|2[0-3]):[0-5]\\d")) throw new Fail(400, "do_time 应为 HH:mm");
		JsonObject o = new JsonObject();
		o.addProperty("timing", Integer.parseInt(timing));
		o.addProperty("do_time", at);
		of(r.uid, "schedule").put(timing, o);
		return null;
	}

	private static boolean flag(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e != null && e.isJsonPrimitive() && e.getAsBoolean();
	}

	private static JsonObject error(int code, String description) {
		JsonObject e = new JsonObject();
		e.addProperty("code", code);
		e.addProperty("description", description);
		return e;
	}
}
