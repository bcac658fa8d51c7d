package com.elvarix.model.db;

import android.util.Log;

import com.google.gson.Gson;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.elvarix.config.Config;
import com.elvarix.orm.DatabaseOpenHelperZion;
import com.elvarix.utils.DuidUtil;

import java.util.List;

/**
 * One row per user, medicine, weekday, schedule slot and offset. The unique index spans those five
 * columns, and amount holds the sum over all plans.
 */
@DatabaseTable(tableName = "MedUseState_Table")
public class MedicineUseState {

	/**
	 * With useGetSet, ORMLite reads the id through getDuid, which recomputes it from the five key
	 * fields. Whatever setDuid stored is replaced on save.
	 */
	@DatabaseField(id = true, useGetSet = true)
	public String duid;

	@DatabaseField(canBeNull = false, uniqueCombo = true, uniqueIndexName = "user_medicine_mode")
	public String uid;

	@DatabaseField(canBeNull = false, uniqueCombo = true, uniqueIndexName = "user_medicine_mode")
	public String medicine_duid;
	
	@DatabaseField(canBeNull = false, uniqueCombo = true, uniqueIndexName = "user_medicine_mode")
	public int day_week;
	
	@DatabaseField(canBeNull = false, uniqueCombo = true, uniqueIndexName = "user_medicine_mode")
	public int daily_schedule;
	
	@DatabaseField(canBeNull = false, uniqueCombo = true, uniqueIndexName = "user_medicine_mode")
	public int time_offset;
	
	@DatabaseField
	public float amount;
	
	
	public MedicineUseState() {
		
	}
	
	/**
	 * uid is read from Config at construction. For example, uid "u1", medicine "m", day 3,
	 * schedule 2 and offset -30 give the seed "u1-m-3-2--30".
	 */
	public MedicineUseState(String medicine_duid, int day_week, int daily_schedule, int time_offset) {
		uid = Config.getUid();
		this.medicine_duid = medicine_duid;
		this.day_week = day_week;
		this.daily_schedule = daily_schedule;
		this.time_offset = time_offset;
		duid = DuidUtil.getUUIDFromSeed(uid + "-" + medicine_duid + "-" + day_week + "-" + daily_schedule + "-" + time_offset);
	}
	
	public MedicineUseState(String medicine_duid, int day_week, int daily_schedule, int time_offset, float amount) {
		uid = Config.getUid();
		this.medicine_duid = medicine_duid;
		this.day_week = day_week;
		this.daily_schedule = daily_schedule;
		this.time_offset = time_offset;
		duid = DuidUtil.getUUIDFromSeed(uid + "-" + medicine_duid + "-" + day_week + "-" + daily_schedule + "-" + time_offset);
		this.amount = amount;
	}
	
	public String getDuid() {
		return DuidUtil.getUUIDFromSeed(uid + "-" + medicine_duid + "-" + day_week + "-" + daily_schedule + "-" + time_offset);
	}
	
	public void setDuid(String duid) {
		this.duid = duid;
	}
	
	/**
	 * Rebuilds the table from scratch. It covers the current patient's plans with execute_type 0
	 * or 2 and Medicine or Insulin details, and skips plan_duid. An exception is only printed, so
	 * a failure partway leaves a partly built table.
	 */
	public static void arrangeAllMediPlan(String plan_duid) {
		try {
			DatabaseOpenHelperZion helper = Config.getDatabaseHelper(Config.getApplicationContext());
			{// delete former context
				// queryForAll has no filter, so rows of every uid are removed.
				helper.getMedicineUseStateDao().delete(helper.getMedicineUseStateDao().queryForAll());
			}
			
			// construct plan dao
			Dao<MedicineUseState, String> medicineUseStateDao = helper.getMedicineUseStateDao();
			QueryBuilder<Plan_Whole, String> qb = helper.getPlanWholeDao().queryBuilder();
			Where<Plan_Whole, String> where = qb.where();
			where.eq("execute_type", 0).or().eq("execute_type", 2);
			where.and().eq("patient_uid", Config.getUid());
			// distinct keeps a plan from repeating once per matching detail row from the join.
			qb.distinct();

			QueryBuilder<Plan_Template, String> qb1 = helper.getPlanTemplateDao().queryBuilder();
			QueryBuilder<Plan_Detail, String> qb2 = helper.getPlanDetailDao().queryBuilder();
			Where<Plan_Detail, String> where2 = qb2.where();
			where2.eq("types", "Medicine").or().eq("types", "Insulin");

			// Only plans with at least one Medicine or Insulin detail come back. The loops below
			// then walk all details of the template.
			List<Plan_Whole> plans = qb.join(qb1.join(qb2)).query();
			
			// loop valid plans
			for (Plan_Whole plan : plans) {
				// skip the plan given by plan_duid
				if (plan_duid != null && plan.uid.equalsIgnoreCase(plan_duid))
					continue;
				
				// check plan_mode type
				if (plan.plan_template.plan_mode == 0) {
					
					// check plan interval
					if (plan.interval == 1) {// condition 1: every day of the week
						// loop every plan details
						for (Plan_Detail detail : plan.plan_template.details) {
							// loop every medicine of a plan detail
							for (MedicineDose md : detail.medicines) {
								// loop every day of a week
								for(int day_week=0; day_week<7; ++day_week) {
									// a valid medicine record
									MedicineUseState state =  new MedicineUseState(md.duid,day_week,detail.daily_schedule,detail.time_offset, md.amount);
									// The id is derived from the key fields, so a slot written by
									// an earlier plan in this pass is found here.
									MedicineUseState stateInDb = medicineUseStateDao.queryForId(state.getDuid());
									// if already exist, add up the amounts
									if(stateInDb != null){
										// Doses for the same slot from several plans add up, for
										// example 1.0 + 0.5 = 1.5.
										state.amount += stateInDb.amount;
									}
									// Replaces any existing row with the summed amount.
									medicineUseStateDao.createOrUpdate(state);
								}
							}
						}
					} else if (plan.interval == 2) {
					}
				} else {// condition 2: day of the week taken from each plan detail
					
					// loop every plan details
					for (Plan_Detail detail : plan.plan_template.details) {
						// loop every medicine of a plan detail
						for (MedicineDose md : detail.medicines) {
							// Here the weekday comes from the detail instead of expanding to all
							// seven days.
							MedicineUseState state =  new MedicineUseState(md.duid,detail.day_week,detail.daily_schedule,detail.time_offset, md.amount);
							MedicineUseState stateInDb = medicineUseStateDao.queryForId(state.getDuid());
							// if already exist, add up the amounts
							if(stateInDb != null){
								state.amount += stateInDb.amount;
							}
							medicineUseStateDao.createOrUpdate(state);
						}
					}
				}
			}
			Log.d("meduse", "总共服药记录 = " + new Gson().toJson(helper.getMedicineUseStateDao().queryForAll()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Checks that no record with the same medicine, day of week, schedule and offset exists yet.
	 * @param medicine_duid
	 * @param day_week
	 * @param daily_schedule
	 * @param time_offset
	 * @return true if no such record exists
	 */
	public static boolean isOkToInsert(String medicine_duid, int day_week, int daily_schedule, int time_offset) {
		// Stays false if any exception occurs, so a database error reads as a conflict.
		boolean okToInsert = false;
		try {
			// Only the id is checked, so no amount is needed.
			MedicineUseState state =  new MedicineUseState(medicine_duid,day_week,daily_schedule,time_offset);
			DatabaseOpenHelperZion helper = Config.getDatabaseHelper(Config.getApplicationContext());
			Dao<MedicineUseState, String> medicineUseStateDao = helper.getMedicineUseStateDao();
			if(!medicineUseStateDao.idExists(state.getDuid())){
				okToInsert = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return okToInsert; 
	}

	/**
	 * check if a medicine plan is valid
	 * 
	 * @param plan
	 * @return null if plan is valid, else return warning text
	 */
	public static String isMedicinePlanValid(Plan_Whole plan) {
		// Compares against the table as it stands now and reports only the first conflict.
		// Checking is skipped when the first detail has daily_schedule 0. For plan_mode 0, only
		// interval 1 is checked, on every weekday 0 to 6.
		String ret = null;
		// 1. plans whose first detail has daily_schedule 0 are not checked
		if (plan.plan_template.details == null || plan.plan_template.details.size() <= 0 || plan.plan_template.details.toArray(new Plan_Detail[1])[0].daily_schedule != 0 ) {
			// 2. plan_mode check
			if (plan.plan_template.plan_mode != 0) {
				// loop every plan details
				for (Plan_Detail detail : plan.plan_template.details) {
					// loop every medicine of a plan detail
					for (MedicineDose md : detail.medicines) {
						if(!isOkToInsert(md.duid, detail.day_week, detail.daily_schedule, detail.time_offset) ) {
							return formString(md.name, detail.day_week, detail.daily_schedule, detail.time_offset);
						}
					}
				}
			} else {
				// check plan interval
				if (plan.interval == 1) {// every day of the week
					// This flag breaks out of all three loops after the first conflict.
					boolean planValid = true;
					// loop every plan details
					for (Plan_Detail detail : plan.plan_template.details) {
						// loop every medicine of a plan detail
						for (MedicineDose md : detail.medicines) {
							// loop every day of a week
							for(int day_week=0; day_week<7; ++day_week) {
								if(!isOkToInsert(md.duid, day_week, detail.daily_schedule, detail.time_offset) ) {
									planValid = false;
									ret = formString(md.name, day_week, detail.daily_schedule, detail.time_offset);
									break;
								}
							}
							if(!planValid) {
								break;
							}
						}
						if(!planValid) {
							break;
						}
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * Day 0 prints as 日. Offset -30 prints 前30 and offset 15 prints 后15, each followed by 分钟.
	 */
	private static String formString(String medicine_name, int day_week, int daily_schedule, int time_offset){
		StringBuilder sb = new StringBuilder();
		sb.append("已经存在一条与\"");
		sb.append("周").append(day_week==0?"日":day_week).append(" ");
		sb.append(TimePoint.getDaily_ScheduleString(daily_schedule));
		sb.append(time_offset==0?"时":(time_offset<0?"前"+(-time_offset):"后"+time_offset)).append("分钟");
		sb.append("使用").append(medicine_name);
		sb.append("\"相同的记录。请查看");
		return sb.toString();
	}
}
