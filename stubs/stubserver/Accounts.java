/*
 * Stand-in for the app's server (see StubServer), for runs and tests here: accounts. SMS codes (kept, never
 * sent: StubServer.lastCode reads them), register, log in with a token and uid, trial and third-party
 * accounts, password change and reset, username for trial and third-party accounts, and the profile
 * (/a/android/user/ types 63 and 64) with energy_EER computed from sex, age, height, weight and activity level.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.security.SecureRandom;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static stubserver.StubServer.Fail;
import static stubserver.StubServer.Req;
import static stubserver.StubServer.need;
import static stubserver.StubServer.str;
import static stubserver.StubServer.time;
import static stubserver.StubServer.uuid;

final class Accounts {

	static final int NORMAL = 1, TRIAL = 2, THIRD = 3;

	static final class Account {
		String uid, username, password, phone, doctor;
		int kind;
		boolean renamed;
		final JsonObject profile = new JsonObject();
	}

	/** Activity factors for pal_level PAL_0..PAL_5 (sedentary, light, moderate, active, very active, heavy labour). */
	private static final double[] PAL = {1.2, 1.375, 1.55, 1.725, 1.9, 2.2};

	final Map<String, String> codes = new HashMap<>();
	private final Set<String> verified = new HashSet<>();
	private final Map<String, Account> byUid = new HashMap<>(), byName = new HashMap<>();
	private final Map<String, String> tokens = new HashMap<>(), thirdParty = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private final StubServer s;

	Accounts(StubServer s) {
		this.s = s;
		s.on("/examine/send/sms", false, this::sms);
		s.on("/examine/verify/code", false, this::verify);
		s.on("/a/android/user/", false, this::user);
		s.on("/user/trial/", false, this::trial);
		s.on("/user/third/", false, this::third);
		s.on("/patient/update/password", true, this::changePassword);
		s.on("/patient/get/phone", false, this::phone);
		s.on("/patient/reset/password", false, this::resetPassword);
		s.on("/patient/update/third/account/", false, this::setUsername);
	}

	Account byToken(String token) {
		String uid = token == null ? null : tokens.get(token);
		return uid == null ? null : byUid.get(uid);
	}

	Account get(String uid) {
		Account a = byUid.get(uid);
		if (a == null) throw new IllegalArgumentException("no account " + uid);
		return a;
	}

	private JsonElement sms(Req r) {
		JsonObject c = r.c();
		String phone = str(c, "phone", "cellPhoneNumber");
		if (phone == null || !phone.matches("1\\d{10}")) throw new Fail(1, "请输入正确的手机号");
		boolean used = byPhone(phone) != null;
		if ("register".equals(str(c, "operate")) && used) throw new Fail(1, "该手机号已被使用");
		if (!"register".equals(str(c, "operate")) && !used) throw new Fail(1, "该手机号没有对应的帐号");
		codes.put(phone, String.format("%06d", random.nextInt(1000000)));
		verified.remove(phone);
		return null;
	}

	private JsonElement verify(Req r) {
		JsonObject c = r.c();
		String phone = str(c, "phone", "cellPhoneNumber"), code = str(c, "code", "authCode");
		if (phone == null || code == null || !code.equals(codes.get(phone))) throw new Fail(1, "验证码不正确");
		verified.add(phone);
		return null;
	}

	private JsonElement user(Req r) {
		String type = str(r.body, "type");
		if ("60".equals(type)) return register(r);
		if ("61".equals(type)) return login(r);
		s.auth(r);
		if ("63".equals(type)) return upload(r);
		if ("64".equals(type)) return profile(r.acc);
		if ("70".equals(type)) return doctorCard(r.acc);
		throw new Fail(400, "不支持的操作类型 " + type);
	}

	/** The old doctor pull (type 70, service/DownloadDoctorInfoService): the account's doctor under the names its request lists. */
	private JsonElement doctorCard(Account a) {
		JsonObject d = s.catalog.doctor(a.doctor), card = StubServer.out(d), c = new JsonObject();
		card.add("name", d.get("doctorname"));
		card.add("department", d.get("office"));
		c.add("doctor", card);
		c.addProperty("doctor_uid", a.doctor);
		return c;
	}

	private JsonElement register(Req r) {
		JsonObject c = r.c();
		String name = lower(str(c, "username", "userName", "user_name"));
		String password = str(c, "password", "pwd", "passWord");
		String phone = str(c, "cellphone", "cellPhoneNumber", "cellphoneNumber", "phone");
		if (name == null || name.isEmpty() || password == null || password.isEmpty()) throw new Fail(1, "用户名和密码不能为空");
		if (byName.containsKey(name)) throw new Fail(1, "用户名已存在");
		if (phone != null && !phone.isEmpty()) {
			if (byPhone(phone) != null) throw new Fail(1, "该手机号已被使用");
			if (!used(phone)) throw new Fail(1, "手机号尚未验证");
		}
		Account a = create(name, password, NORMAL);
		if (phone != null && !phone.isEmpty()) {
			a.phone = phone;
			a.profile.addProperty("cellPhoneNumber", phone);
		}
		JsonObject content = new JsonObject();
		content.addProperty("uid", a.uid);
		content.addProperty("doctor_duid", a.doctor);
		return content;
	}

	private JsonElement login(Req r) {
		JsonObject c = r.c();
		Account a = byName.get(lower(str(c, "username", "userName", "user_name")));
		String password = str(c, "password", "pwd", "passWord");
		if (a == null || !a.password.equals(password)) throw new Fail(1, "用户名或密码错误");
		String token = uuid();
		tokens.values().removeIf(a.uid::equals); // a sign-in ends the account's session elsewhere
		tokens.put(token, a.uid);
		r.reply.addProperty("token", token);
		JsonObject content = profile(a);
		content.addProperty("doctor_duid", a.doctor);
		return content;
	}

	private JsonElement trial(Req r) {
		Account a = create("trial_" + uuid().substring(0, 8), secret(), TRIAL);
		return credentials(a);
	}

	private JsonElement third(Req r) {
		JsonObject c = r.c();
		String platform = need(c, "platformName"), usid = str(c, "usid", "unionId");
		if (usid == null || usid.isEmpty()) throw new Fail(400, "缺少 usid");
		String key = platform + ":" + usid;
		Account a = thirdParty.containsKey(key) ? byUid.get(thirdParty.get(key)) : null;
		if (a == null) {
			a = create(platform + "_" + uuid().substring(0, 8), secret(), THIRD);
			thirdParty.put(key, a.uid);
			String name = str(c, "name");
			if (name != null && !name.isEmpty()) a.profile.addProperty("name", name);
		}
		JsonObject content = credentials(a);
		content.addProperty("is_updated_account_third", a.renamed ? 1 : 0);
		return content;
	}

	private JsonElement changePassword(Req r) {
		JsonObject c = r.c();
		if (!r.acc.password.equals(str(c, "old_pwd"))) throw new Fail(1, "原密码不正确");
		r.acc.password = need(c, "new_pwd");
		return null;
	}

	private JsonElement phone(Req r) {
		Account a = byName.get(lower(need(r.c(), "username")));
		if (a == null) throw new Fail(1, "用户不存在");
		if (a.phone == null) throw new Fail(1, "该用户没有绑定手机号");
		JsonObject content = new JsonObject();
		content.addProperty("phone", a.phone);
		return content;
	}

	private JsonElement resetPassword(Req r) {
		JsonObject c = r.c();
		String phone = need(c, "phone"), name = lower(str(c, "username"));
		Account a = byPhone(phone);
		if (a == null || (name != null && !name.equals(a.username))) throw new Fail(1, "该手机号没有对应的帐号");
		String password = need(c, "password");
		if (!used(phone)) throw new Fail(1, "手机号尚未验证");
		a.password = password;
		return null;
	}

	private JsonElement setUsername(Req r) {
		JsonObject c = r.c();
		Account a = byUid.get(need(c, "uid"));
		String name = lower(need(c, "new_username")), password = need(c, "new_pwd");
		if (a == null || a.kind == NORMAL) throw new Fail(1, "只有试用和第三方帐号需要设置用户名");
		Account other = byName.get(name);
		if (other != null && other != a) throw new Fail(1, "用户名已存在");
		byName.remove(a.username);
		a.username = name;
		a.password = password;
		a.renamed = true;
		if (a.kind == TRIAL) a.kind = NORMAL;
		String phone = str(a.profile, "cellPhoneNumber");
		if (a.phone == null && phone != null && byPhone(phone) == null && used(phone)) a.phone = phone;
		byName.put(name, a);
		return null;
	}

	private JsonElement upload(Req r) {
		for (Map.Entry<String, JsonElement> m : r.c().entrySet()) {
			String key = m.getKey();
			if (key.equals("uid")) continue;
			JsonElement v = norm(key, m.getValue());
			if (v == null) r.acc.profile.remove(key);
			else r.acc.profile.add(key, v);
			if (key.equals("cellPhoneNumber") && v != null && used(v.getAsString())) r.acc.phone = v.getAsString();
		}
		return null;
	}

	/** The stored profile with uid, weight (latest weight record), energy_EER (kcal) and the CGM binding. */
	JsonObject profile(Account a) {
		JsonObject p = a.profile.deepCopy();
		p.addProperty("uid", a.uid);
		if (!p.has("cellPhoneNumber") && a.phone != null) p.addProperty("cellPhoneNumber", a.phone);
		Double weight = s.records.latestWeight(a.uid);
		if (weight != null) p.addProperty("weight", weight);
		p.addProperty("energy_EER", eer(p));
		p.addProperty("energy_unit", "kcal");
		p.addProperty("is_SMTC_binded", s.records.cgmBound(a.uid));
		return p;
	}

	/** Mifflin-St Jeor resting energy times the activity factor; 0 until sex, birthday, height and weight are known. */
	private static long eer(JsonObject p) {
		Double sex = StubServer.num(p, "sex"), height = StubServer.num(p, "height"), weight = StubServer.num(p, "weight");
		long born = time(str(p, "birthday"));
		if (sex == null || height == null || weight == null || born < 0 || height <= 0 || weight <= 0) return 0;
		Calendar b = Calendar.getInstance(), now = Calendar.getInstance();
		b.setTimeInMillis(born);
		int age = now.get(Calendar.YEAR) - b.get(Calendar.YEAR);
		if (now.get(Calendar.MONTH) * 100 + now.get(Calendar.DAY_OF_MONTH) < b.get(Calendar.MONTH) * 100 + b.get(Calendar.DAY_OF_MONTH)) age--;
		double rest = 10 * weight + 6.25 * height - 5 * Math.max(age, 0) + (sex.intValue() == 1 ? 5 : -161);
		String pal = str(p, "pal_level");
		int level = pal != null && pal.matches("PAL_[0-5]") ? pal.charAt(4) - '0' : 0;
		return Math.round(rest * PAL[level]);
	}

	/** Keeps profile values in the types the app reads back (sex int, sizes numbers, flags booleans, complications a list). */
	private static JsonElement norm(String key, JsonElement v) {
		if (v == null || v.isJsonNull()) return null;
		if (key.equals("complications")) {
			JsonArray list = new JsonArray();
			if (v.isJsonArray()) {
				for (JsonElement e : v.getAsJsonArray()) if (e.isJsonPrimitive() && !e.getAsString().trim().isEmpty()) list.add(e.getAsString().trim());
			} else {
				for (String t : v.getAsString().split("[,，\\n]")) if (!t.trim().isEmpty()) list.add(t.trim());
			}
			return list;
		}
		if (!v.isJsonPrimitive()) return v;
		String t = v.getAsString().trim();
		if (t.isEmpty()) return null;
		switch (key) {
			case "sex":
				return new JsonPrimitive(t.equals("女") || t.equals("0") ? 0 : 1);
			case "height":
			case "weight":
			case "waistLine":
				try {
					return new JsonPrimitive(Double.valueOf(t));
				} catch (NumberFormatException e) {
					throw new Fail(1, key + " 应为数字");
				}
			case "isHyperlipemia":
			case "isHypertension":
				return new JsonPrimitive(t.equals("1") || t.equalsIgnoreCase("true") || t.equals("是"));
			default:
				return v;
		}
	}

	private Account create(String name, String password, int kind) {
		Account a = new Account();
		a.uid = uuid();
		a.username = name;
		a.password = password;
		a.kind = kind;
		a.doctor = str(s.catalog.helper, "doctor");
		byUid.put(a.uid, a);
		byName.put(name, a);
		return a;
	}

	/** Takes up the phone's verification (a verified code serves one registration, reset or binding). */
	private boolean used(String phone) {
		if (!verified.remove(phone)) return false;
		codes.remove(phone);
		return true;
	}

	private Account byPhone(String phone) {
		for (Account a : byUid.values()) if (phone.equals(a.phone)) return a;
		return null;
	}

	private static JsonObject credentials(Account a) {
		JsonObject content = new JsonObject();
		content.addProperty("username", a.username);
		content.addProperty("password", a.password);
		return content;
	}

	private String secret() {
		return Long.toString(Math.abs(random.nextLong()), 36);
	}

	private static String lower(String s) {
		return s == null ? null : s.trim().toLowerCase();
	}
}
