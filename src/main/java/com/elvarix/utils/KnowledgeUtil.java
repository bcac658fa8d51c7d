/*
 * Utility methods that read the local ORMLite database for the current user (Config.getUid()): the
 * latest time of an examination, the most used medicine doses, and daily energy figures. Medicine
 * lookups go through one static cache, mNameToMedicines, that maps names, generic names, duids and
 * legacy names to Medicine rows. The cache is built by initNameMedicineMap, or lazily on first use
 * by putMedicineToCache and getMedicineFromName. getMostUsedMedicineDose uses the cache to fill in
 * missing duid and unit fields and saves those changes. addMedicineDuidToAllMedicineDose needs the
 * cache to be built before it is called.
 */
package com.elvarix.utils;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.elvarix.config.Config;
import com.elvarix.model.db.CheckPicReport;
import com.elvarix.model.db.EventContent;
import com.elvarix.model.db.EventZion;
import com.elvarix.model.db.Meal;
import com.elvarix.model.db.Medicine;
import com.elvarix.model.db.MedicineDose;
import com.elvarix.model.db.Plan_Detail;
import com.elvarix.model.db.Plan_Template;
import com.elvarix.model.db.Plan_Whole;
import com.elvarix.model.db.ValueUnit;
import com.elvarix.model.db.ZionUnit;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class KnowledgeUtil {
	public static final int COMMONUSEMEDIDOSENUM = 7;

	/**
	 * Keyed by generic_name, name, duid and the legacy names below. A legacy name whose duid has
	 * no row maps to null, so a null result can mean either "unknown" or "legacy name without
	 * row".
	 */
	private static Map<String, Medicine> mNameToMedicines;
	/**
	 * Index-aligned with newMediDuids; the loop in initNameMedicineMap bounds by this array's
	 * length, so both arrays must stay the same size.
	 */
	private static String[] oldMediNames = {"二甲双胍", "甘舒霖N", "优泌林R", "优泌林N", "优泌林30R", "诺和锐30R", "亚莫利"};
	private static String[] newMediDuids = {"7e8c39d2-fbae-45e3-99b3-44afb35adf3d", "02ac78d4-3fee-4107-88ca-470e287c2f1d", "61d9a111-db0c-4896-90ef-017bab9b9e87", "b92a24e5-748c-4def-a06b-c6f394dc9b9c", "e85a7c0a-4993-415e-a8c0-c7252fdd33b4", "a0b711cb-6557-48e2-b1b9-b36b52b11125", "5e9d4e94-74a0-4880-979a-2a9abf631861"};

	/**
	 * The four vital-sign tags are looked up in done events, and every other tag in report
	 * pictures. Returns null when nothing matches; a report date that cannot be parsed yields 0
	 * instead.
	 */
	public static Long getLatestExamineTime(Context context, String examineTag) {
		Long time = null;
		switch (examineTag){
			case "BloodGlucose":
			case "BloodPressure":
			case "Weight":
			case "GlycatedHemoglobins":
				try{
					QueryBuilder<EventZion, String> qb = Config.getDatabaseHelper(context).getEventZionDao().queryBuilder();
					qb.where().eq("uid", Config.getUid()).and().eq("type", EventZion.getTypeFromTag(examineTag));
					QueryBuilder<EventContent, Integer> qb1 = Config.getDatabaseHelper(context).getEventContentDao().queryBuilder();
					qb1.where().eq("isDone", true);
					qb1.orderBy("doneTimeLong", false);
					// The join keeps only events whose content is done, and the descending
					// doneTimeLong order makes the first row the newest.
					EventZion event = qb.join(qb1).queryForFirst();
					if(event != null){
						time = event.content.getDoneTimeLong();
					}
				}catch (SQLException e){
					e.printStackTrace();
				}
				break;
			default:
				try {
					QueryBuilder<CheckPicReport, Integer> qb = Config.getDatabaseHelper(context).getCheckPicReportDao().queryBuilder();
					qb.where().eq("uid", Config.getUid()).and().eq("checkTag", examineTag);
					qb.orderBy("checkDate", false);
					CheckPicReport checkPicReport = qb.queryForFirst();
					if (checkPicReport != null) {
						time = TimeUtil.StringYMDToLong(checkPicReport.checkDate);
					}
				}catch (SQLException e){
					e.printStackTrace();
				}
		}
		return time;
	}

	public static void initNameMedicineMap(Context context){
		// The map is assigned before anything is cached, so the putMedicineToCache calls below see
		// a non-null map and do not re-enter this method.
		mNameToMedicines = new HashMap<>();
		try{
			Dao<Medicine,Integer> medicineDao = Config.getDatabaseHelper(context).getMedicineDao();
			Collection<Medicine> ms = medicineDao.queryForAll();
			for(Medicine m : ms){
				putMedicineToCache(m);
			}
			Collection<Medicine> ms1;
			for(int i = 0; i < oldMediNames.length; i++){
				ms1 = medicineDao.queryForEq("duid", newMediDuids[i]);
				if(ms1.size() > 0) {
					putMedicineToCache(ms1.toArray(new Medicine[1])[0]);
					mNameToMedicines.put(oldMediNames[i], ms1.toArray(new Medicine[1])[0]);
				}else{
					mNameToMedicines.put(oldMediNames[i], null);
				}
			}
		}catch(SQLException e){
			e.printStackTrace();
		}
	}
	public static void putMedicineToCache(Medicine medicine){
		if(mNameToMedicines == null){
			initNameMedicineMap(Config.getApplicationContext());
		}
		// Later puts overwrite earlier ones, so when two medicines share a name the key ends up
		// pointing at the last one processed.
		if(medicine.generic_name != null) mNameToMedicines.put(medicine.generic_name,medicine);
		if(medicine.name != null) mNameToMedicines.put(medicine.name,medicine);
		mNameToMedicines.put(medicine.duid,medicine);
	}
	public static Medicine getMedicineFromName(String name){
		if(mNameToMedicines == null){
			initNameMedicineMap(Config.getApplicationContext());
		}
		return mNameToMedicines.get(name);
	}

	/**
	 * Returns up to COMMONUSEMEDIDOSENUM doses. Doses from active plans come first, then doses
	 * from done medication events ordered by how often their name occurs. Missing fields are
	 * completed and written back.
	 */
	public static List<MedicineDose> getMostUsedMedicineDose(Context context){
		List<MedicineDose> mds = new LinkedList<MedicineDose>();
		try{
			if(mNameToMedicines == null){
				initNameMedicineMap(context);
			}
			QueryBuilder<Plan_Whole, String> qbPW = Config.getDatabaseHelper(context).getPlanWholeDao().queryBuilder();
			qbPW.where().eq("patient_uid",Config.getUid()).and().in("execute_type",0,2);
			QueryBuilder<Plan_Template, String> qbPT = Config.getDatabaseHelper(context).getPlanTemplateDao().queryBuilder();
			QueryBuilder<Plan_Detail, String> qbPD = Config.getDatabaseHelper(context).getPlanDetailDao().queryBuilder();
			qbPD.where().in("types","Insulin","Medicine");
			QueryBuilder<MedicineDose, Integer> qbMD = Config.getDatabaseHelper(context).getMedicineDoseDao().queryBuilder();
			qbMD.groupBy("name");
			qbMD.distinct();
			// Join chain: dose → plan detail of Insulin/Medicine type → template → the patient's
			// plans with execute_type 0 or 2.
			mds = qbMD.join(qbPD.join(qbPT.join(qbPW))).query();
			List<MedicineDose> ts = new LinkedList<>();
			// Deduplicates by duid or name, ignoring case; the first occurrence is kept.
			for(MedicineDose md : mds){
				if(!isThisMDInList(md,ts)){
					ts.add(md);
				}
			}
			mds = ts;

			if(mds.size() >= COMMONUSEMEDIDOSENUM){
				while(mds.size() > COMMONUSEMEDIDOSENUM){
					mds.remove(COMMONUSEMEDIDOSENUM);
				}
			}else{
				// Only reached with fewer than seven plan doses. For example, with 4 plan doses,
				// at most 3 event doses whose duid or name is new are appended.
				QueryBuilder<EventZion, String> qb1 = Config.getDatabaseHelper(context).getEventZionDao().queryBuilder();
				qb1.where().eq("isDeleted", false).and().eq("uid",Config.getUid()).and().in("type",32,31); //用药
				QueryBuilder<EventContent, Integer> qb2 = Config.getDatabaseHelper(context).getEventContentDao().queryBuilder();
				qb2.where().eq("isDone",true);
				qb2.orderBy("doneTimeLong", false);
				QueryBuilder<MedicineDose, Integer> qb = Config.getDatabaseHelper(context).getMedicineDoseDao().queryBuilder();
				qb.groupBy("name");
				qb.orderByRaw("count(name) DESC");// 同名药品根据出现次数排序
				qb.distinct();
				List<MedicineDose> tmds = qb.join(qb2.join(qb1)).query();
				for(MedicineDose md : tmds){
					if(!isThisMDInList(md,mds) && mds.size() < COMMONUSEMEDIDOSENUM ){
						mds.add(md);
					}
				}
			}
			List<String> duidsOfDetailToBePulled = new LinkedList<>();
			for(int i = 0; i < mds.size(); i++) {
				MedicineDose md = mds.get(i);
				// A dose with no recorded amountTaken falls back to its planned amount.
				if(md.amountTaken == null){
					md.amountTaken = md.amount;
				}
				// A medicine without a generic name triggers a detail pull for its duid alone; the
				// list is cleared so each call carries exactly one duid.
				if(mNameToMedicines.get(md.name)!=null && !mNameToMedicines.get(md.name).isHaveGeneric_name()) {
					duidsOfDetailToBePulled.clear();
					duidsOfDetailToBePulled.add(mNameToMedicines.get(md.name).duid);
					DataExchangeUtil.pullMedicineDetailFromCenter(duidsOfDetailToBePulled);
				}
				boolean isToUpdate = false;
				if(md.unit == null){
					// Medicines of type 1 get unit 0; all others, including names missing from the
					// cache, get unit 2.
					md.unit = mNameToMedicines.get(md.name) != null && mNameToMedicines.get(md.name).type == 1 ? 0 : 2;
					isToUpdate = true;
				}
				if(md.duid == null){
					Medicine m = mNameToMedicines.get(md.name);
					if(m!=null) {
						md.duid = m.duid;
						isToUpdate = true;
					}else {
						// A dose that has no duid and no cached medicine is dropped; i-- keeps the
						// loop from skipping the element that shifts into slot i.
						mds.remove(i);
						i--;
					}
				}
				if(isToUpdate){
					Config.getDatabaseHelper(context).getMedicineDoseDao().update(md);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return mds;
	}

	/**
	 * Two doses match when both duids are non-null and equal ignoring case, or both names are
	 * non-null and equal ignoring case.
	 */
	private static boolean isThisMDInList(MedicineDose medicineDose, List<MedicineDose> mds ){
		for(MedicineDose md : mds){
			if(md.duid!=null && medicineDose.duid!=null && md.duid.equalsIgnoreCase(medicineDose.duid)
					|| (md.name!=null && medicineDose.name!=null && md.name.equalsIgnoreCase(medicineDose.name))){
				return true;
			}
		}
		return false;
	}

	/**
	 * Subtracts the energy of the day's meals from the daily target and can go below zero.
	 * Example: a target of 1800 with meals of 600 and 700 leaves 500.
	 */
	public static ValueUnit getRemainBMR(Context context, long time){
		ValueUnit bmr = getBMR();
		List<Meal> meals = AlarmUtil.getMealFromDB(context,Config.getUid(),time);
		float consumed = 0;
		for(Meal meal : meals){
			consumed += meal.energy.value;
		}
		bmr.value -= consumed;
		return bmr;
	}

	public static ValueUnit getBMR(){
		ValueUnit result = new ValueUnit(0.f,ZionUnit.getUniversalEnergyUnit());
		// The stored EER is converted from the user's energy unit into the universal energy unit;
		// without an EER the local estimate is used.
		if(Config.getUserInfo() != null && Config.getUserInfo().energy_EER != null){
			result.value = Config.getUserInfo().energy_EER * ZionUnit.getScale(ZionUnit.getUnitFromName(Config.getUserInfo().energy_unit).id ,
					ZionUnit.getUniversalEnergyUnit());
		}else{
			result = getBMR_Local();
		}
		return result;
	}

	public static ValueUnit getBMR_Local(){
		ValueUnit result = new ValueUnit(0.f,ZionUnit.getUniversalEnergyUnit());
		// Fallbacks: 1500 with no user info or no sex, 1700 for sex code 1 and 1400 otherwise when
		// the birthday or weight is missing.
		if(Config.getUserInfo() == null){
			result.value = 1500f;
		}else {

			float weight = getWeight();
			float value = 0;
			if (Config.getUserInfo().sex != null) {
				if (Config.getUserInfo().sex == 1) {
					// A weight within 0.1 of zero counts as missing, which covers getWeight
					// returning 0. Example: sex 1, age 25, 70 kg gives 680 + 70 × 15.2 = 1744.
					if (Config.getUserInfo().birthday != null && !(Math.abs(weight) < 0.1f)) {
						int age = getAge(Config.getUserInfo().birthday);
						if (age < 30) {
							value = 680 + weight * 15.2f;
						} else if (age < 60) {
							value = 830 + weight * 11.5f;
						} else {
							value = 490 + (float) weight * 13.4f;
						}
					} else {
						value = 1700;
					}
				} else {
					if (Config.getUserInfo().birthday != null && !(Math.abs(weight) < 0.1f)) {
						int age = getAge(Config.getUserInfo().birthday);
						if (age < 30) {
							value = 450 + weight * 14.6f;
						} else if (age < 60) {
							value = 830 + weight * 8.6f;
						} else {
							value = 600 + (float) weight * 10.4f;
						}
					} else {
						value = 1400;
					}
				}
			}else{
				value = 1500;
			}
			result.value = value;
		}
		return result;
	}
	/**
	 * Reads the weight of the newest undeleted type-25 event; ties on doneTimeLong are broken by
	 * the higher id.
	 */
	public static float getWeight(){
		float w = 0;
		try {
			QueryBuilder<EventZion, String> qb = Config.getDatabaseHelper(Config.getApplicationContext()).getEventZionDao().queryBuilder();
			qb.where().eq("type", 25).and().eq("uid",Config.getUid()).and().eq("isDeleted",false);
			QueryBuilder<EventContent, Integer> qb1 = Config.getDatabaseHelper(Config.getApplicationContext()).getEventContentDao().queryBuilder();
			qb1.orderBy("doneTimeLong", false).orderBy("id",false);
			EventZion eventZion = qb.join(qb1).queryForFirst();
			// When no event matches, the dereference throws, the exception is swallowed and 0 is
			// returned.
			w = eventZion.content.weight;
		} catch (Exception e) {
		}
		return w;
	}
	private static int getAge(String birthday){
		int i = 0;
		Calendar instance = Calendar.getInstance();
		try {
			// Age is the difference in years only, ignoring month and day. A birthday shorter than
			// four characters or not numeric yields 0, which falls into the under-30 bracket.
			i = instance.get(Calendar.YEAR) - Integer.parseInt(birthday.substring(0,4));
		} catch (Exception e) {
		}
		return i;
	}


	/**
	 * Fills in a missing duid from the cache for every stored dose whose name is cached. If
	 * mNameToMedicines has not been built yet, the lookup throws and is only printed.
	 */
	public static void addMedicineDuidToAllMedicineDose(Context context){
		try {
			List<MedicineDose> mds = Config.getDatabaseHelper(context).getMedicineDoseDao().queryForAll();
			List<MedicineDose> todoLists = new LinkedList<>();
			for (MedicineDose md : mds) {
				if (md.duid == null && mNameToMedicines.get(md.name) != null) {
					md.duid = mNameToMedicines.get(md.name).duid;
					todoLists.add(md);
					Config.getDatabaseHelper(context).getMedicineDoseDao().createOrUpdate(md);
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
}
