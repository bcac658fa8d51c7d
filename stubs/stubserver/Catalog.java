/*
 * Stand-in for the app's server (see StubServer), for runs and tests here: the server's own data, read from
 * stubs/stubserver/data/ and searched on request. Units, the food dictionary (by keyword and page, with the
 * user's own foods), a meal built from spoken food names, medicine tags and medicines, lab-check items,
 * equipment types, doctors with their prices and visiting hours, the user's doctor, articles and their types.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubserver.StubServer.Fail;
import static stubserver.StubServer.Req;
import static stubserver.StubServer.arr;
import static stubserver.StubServer.need;
import static stubserver.StubServer.num;
import static stubserver.StubServer.obj;
import static stubserver.StubServer.out;
import static stubserver.StubServer.page;
import static stubserver.StubServer.read;
import static stubserver.StubServer.str;
import static stubserver.StubServer.time;
import static stubserver.StubServer.fmt;
import static stubserver.StubServer.uuid;

final class Catalog {

	final JsonObject helper;
	final JsonObject goals;
	final List<JsonObject> schedule;
	private final List<JsonObject> units, foods, medicines, labGroups, equipment, doctors, prices, visits, types;
	private final StubServer s;

	Catalog(StubServer s) {
		this.s = s;
		JsonObject d = read("doctors.json").getAsJsonObject();
		helper = d.getAsJsonObject("helper");
		doctors = list(d.get("doctors"));
		prices = list(d.get("prices"));
		visits = list(d.get("visits"));
		goals = read("goals.json").getAsJsonObject();
		schedule = list(read("schedule.json"));
		units = list(read("units.json"));
		foods = list(read("foods.json"));
		medicines = list(read("medicines.json"));
		labGroups = list(read("lab_items.json"));
		equipment = list(read("equipment.json"));
		types = list(read("articles.json"));
		s.on("/api/pull/dic/", true, r -> all(units));
		s.on("/diet/api/pull_food_dic/", true, this::foodSearch);
		s.on("/diet/api/pull_food_info/", true, this::foodDetail);
		s.on("/diet/api/voice/put", true, this::spokenMeal);
		s.on("/medicine/api/get/", true, this::medicine);
		s.on("/medicine/api/get/taglist/", true, this::medicineTags);
		s.on("/medicine/api/get/medicine_list/", true, this::medicineSearch);
		s.on("/examine/api/item/download", true, r -> all(labGroups));
		s.on("/device_service/api/device/manufacture/info/get", true, r -> all(equipment));
		s.on("/doctors/recommend/", true, r -> all(doctors));
		s.on("/doctors/pricing/", true, r -> ofDoctor(r, prices));
		s.on("/doctors/visits/", true, r -> ofDoctor(r, visits));
		s.on("/doctors/api/info/", true, r -> out(doctor(r.acc.doctor)));
		s.on("/article/api/get/class", true, this::articleTypes);
		s.on("/article/api/get/list", true, this::articles);
	}

	JsonObject doctor(String doctor) {
		if (doctor != null && doctor.equals(str(helper, "doctor"))) return helper;
		return find(doctors, "doctor", doctor);
	}

	JsonObject price(String duid) {
		return find(prices, "duid", duid);
	}

	JsonObject equipmentType(String id) {
		return find(equipment, "device_type_id", id);
	}

	JsonArray defaultGoals(String tag) {
		JsonArray a = arr(goals, tag);
		return a == null ? new JsonArray() : a.deepCopy();
	}

	byte[] articlePage(String id) {
		for (JsonObject t : types)
			for (JsonElement a : arr(t, "articles"))
				if (id.equals(str(a.getAsJsonObject(), "id"))) return StubServer.page(str(a.getAsJsonObject(), "title"), str(a.getAsJsonObject(), "body"));
		return null;
	}

	private JsonElement foodSearch(Req r) {
		JsonObject c = r.c();
		String key = str(c, "key_word");
		List<JsonObject> hits = new ArrayList<>();
		for (JsonObject f : s.records.of(r.uid, "food").values()) if (matches(f, key)) hits.add(f);
		for (JsonObject f : foods) if (matches(f, key)) hits.add(f);
		return page(hits, arr(c, "pageItems"));
	}

	private static boolean matches(JsonObject f, String key) {
		if (key == null || key.trim().isEmpty()) return true;
		String k = key.trim().toLowerCase(), name = str(f, "name"), py = str(f, "pycode");
		return name != null && name.toLowerCase().contains(k) || py != null && py.toLowerCase().startsWith(k);
	}

	private JsonElement foodDetail(Req r) {
		JsonElement asked = r.body.get("content");
		if (asked == null || !asked.isJsonArray()) throw new Fail(400, "content 应为食物 duid 的数组");
		JsonArray found = new JsonArray();
		for (JsonElement e : asked.getAsJsonArray()) {
			JsonObject f = e.isJsonPrimitive() ? food(r.uid, e.getAsString()) : null;
			if (f != null) found.add(out(f));
		}
		return found;
	}

	private JsonObject food(String uid, String duid) {
		JsonObject own = s.records.of(uid, "food").get(duid);
		return own != null ? own : find(foods, "duid", duid);
	}

	/** The meal a spoken sentence names: each food found by name, its energy and nutrients scaled to the amount (g). */
	private JsonElement spokenMeal(Req r) {
		JsonObject c = r.c();
		long at = time(need(c, "eat_time"));
		Double type = num(c, "type");
		if (at < 0) throw new Fail(400, "eat_time 应为 yyyy-MM-dd HH:mm:ss");
		if (type == null || type < 0 || type > 4) throw new Fail(400, "type 应为 0 到 4");
		JsonArray asked = arr(c, "food");
		if (asked == null || asked.size() == 0) throw new Fail(1, "没有听到食物");
		String[] nutrients = {"carb", "fiber", "protein", "fat"};
		double energy = 0;
		double[] sums = new double[nutrients.length];
		JsonArray items = new JsonArray();
		for (JsonElement e : asked) {
			JsonObject want = e.getAsJsonObject();
			String name = need(want, "food_name");
			Double amount = num(obj(want, "food_amount"), "value");
			if (amount == null || amount <= 0) throw new Fail(1, name + "的份量不清楚");
			JsonObject f = byName(r.uid, name);
			if (f == null) throw new Fail(1, "食物库里没有“" + name + "”");
			double base = value(f, "food_base_amount");
			double k = amount / (base > 0 ? base : 100);
			String unit = str(obj(f, "food_energy"), "unit");
			double kcal = value(f, "food_energy") * k / ("kj".equalsIgnoreCase(unit) || "6".equals(unit) ? 4.1868 : 1);
			energy += kcal;
			for (int i = 0; i < nutrients.length; i++) sums[i] += value(f, nutrients[i]) * k;
			JsonObject item = new JsonObject();
			item.addProperty("food_duid", str(f, "duid"));
			item.addProperty("food_name", str(f, "name"));
			item.add("food_amount", amount(amount, 1));
			item.add("food_energy", amount(kcal, 5));
			items.add(item);
		}
		JsonObject meal = new JsonObject();
		meal.addProperty("duid", uuid());
		meal.addProperty("uid", r.uid);
		meal.addProperty("type", type.intValue());
		meal.addProperty("eat_time", fmt(at));
		meal.addProperty("eat_time_long", at);
		meal.addProperty("remark", "");
		meal.addProperty("isDeleted", false);
		meal.add("images", new JsonArray());
		meal.add("food", items);
		meal.add("energy", amount(energy, 5));
		for (int i = 0; i < nutrients.length; i++) meal.add(nutrients[i], amount(sums[i], 1));
		return meal;
	}

	private JsonObject byName(String uid, String name) {
		List<JsonObject> all = new ArrayList<>(s.records.of(uid, "food").values());
		all.addAll(foods);
		for (JsonObject f : all) if (name.equals(str(f, "name"))) return f;
		for (JsonObject f : all) {
			String n = str(f, "name");
			if (n != null && (n.contains(name) || name.contains(n))) return f;
		}
		return null;
	}

	private static double value(JsonObject f, String key) {
		Double v = num(obj(f, key), "value");
		return v == null ? 0 : v;
	}

	private static JsonObject amount(double value, int unit) {
		JsonObject o = new JsonObject();
		o.addProperty("value", Math.round(value * 10) / 10.0);
		o.addProperty("unit", unit);
		return o;
	}

	private JsonElement medicine(Req r) {
		JsonElement asked = r.body.get("content");
		String duid = null;
		if (asked != null && asked.isJsonArray() && asked.getAsJsonArray().size() > 0 && asked.getAsJsonArray().get(0).isJsonObject())
			duid = str(asked.getAsJsonArray().get(0).getAsJsonObject(), "duid");
		if (duid == null) throw new Fail(400, "缺少药品 duid");
		JsonObject m = find(medicines, "duid", duid);
		if (m == null) m = s.records.of(r.uid, "medicine").get(duid);
		if (m == null) throw new Fail(1, "没有这种药品");
		return out(m);
	}

	private JsonElement medicineTags(Req r) {
		Map<String, Integer> counts = new LinkedHashMap<>();
		for (JsonObject m : medicines)
			for (String tag : tags(m)) counts.put(tag, counts.containsKey(tag) ? counts.get(tag) + 1 : 1);
		List<JsonObject> list = new ArrayList<>();
		for (Map.Entry<String, Integer> e : counts.entrySet()) {
			JsonObject t = new JsonObject();
			t.addProperty("tag", e.getKey());
			t.addProperty("count", e.getValue());
			list.add(t);
		}
		list.sort((a, b) -> b.get("count").getAsInt() - a.get("count").getAsInt());
		return page(list, arr(r.c(), "page_items"));
	}

	private JsonElement medicineSearch(Req r) {
		JsonObject c = r.c();
		String tag = str(c, "tag"), key = str(c, "key_word");
		List<JsonObject> hits = new ArrayList<>();
		for (JsonObject m : medicines) {
			if (tag != null && !tag.isEmpty() && !tags(m).contains(tag)) continue;
			if (key != null && !key.trim().isEmpty()) {
				String k = key.trim().toLowerCase(), name = str(m, "name"), generic = str(m, "generic_name"), py = str(m, "Pycode");
				if (!(name != null && name.contains(k) || generic != null && generic.contains(k) || py != null && py.toLowerCase().startsWith(k))) continue;
			}
			hits.add(m);
		}
		return page(hits, arr(c, "page_items"));
	}

	private static List<String> tags(JsonObject m) {
		List<String> t = new ArrayList<>();
		for (int i = 1; i <= 5; i++) {
			String tag = str(m, "tag" + i);
			if (tag != null && !tag.isEmpty()) t.add(tag);
		}
		return t;
	}

	private JsonElement ofDoctor(Req r, List<JsonObject> list) {
		String doctor = need(r.c(), "doctor_duid");
		if (doctor(doctor) == null) throw new Fail(1, "没有这位医生");
		JsonArray a = new JsonArray();
		for (JsonObject o : list) if (doctor.equals(str(o, "doctor"))) a.add(out(o));
		return a;
	}

	private JsonElement articleTypes(Req r) {
		JsonArray a = new JsonArray();
		for (JsonObject t : types) {
			JsonObject o = out(t);
			o.remove("articles");
			a.add(o);
		}
		return a;
	}

	private JsonElement articles(Req r) {
		String id = need(r.c(), "class_id");
		JsonObject type = find(types, "id", id);
		if (type == null) throw new Fail(1, "没有这个分类");
		JsonArray list = new JsonArray();
		for (JsonElement e : arr(type, "articles")) {
			JsonObject a = out(e.getAsJsonObject());
			a.remove("body");
			a.addProperty("url", StubServer.MEDIA + "article/" + str(a, "id") + ".html");
			list.add(a);
		}
		JsonObject group = new JsonObject();
		group.add("article_list", list);
		JsonArray content = new JsonArray();
		content.add(group);
		return content;
	}

	private static JsonArray all(List<JsonObject> list) {
		JsonArray a = new JsonArray();
		for (JsonObject o : list) a.add(out(o));
		return a;
	}

	private static JsonObject find(List<JsonObject> list, String key, String value) {
		if (value == null) return null;
		for (JsonObject o : list) if (value.equals(str(o, key))) return o;
		return null;
	}

	private static List<JsonObject> list(JsonElement e) {
		List<JsonObject> l = new ArrayList<>();
		for (JsonElement x : e.getAsJsonArray()) l.add(x.getAsJsonObject());
		return l;
	}
}
