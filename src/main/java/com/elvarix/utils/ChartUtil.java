/*
 * Turns lists of EventZion records into summary statistics for charts. Each public getter pulls
 * one measurement out of the events, skips missing values, and hands the list to getTongji with a
 * target range. The ranges come from goals read through RemindHelper once, when the class loads,
 * with built-in fallback bounds when a goal is null, so goal changes made later are not seen in
 * the same process. Weight ranges are derived from the BMI range and a height.
 */
package com.elvarix.utils;

import android.util.Log;

import com.elvarix.config.Config;
import com.elvarix.helper.RemindHelper;
import com.elvarix.model.db.EventZion;
import com.elvarix.model.db.ExamineGoal;

import java.util.ArrayList;
import java.util.List;

public class ChartUtil {

	private static ExamineGoal canqian;
	private static ExamineGoal canhou;
	private static ExamineGoal shuiqian;
	private static ExamineGoal shousuoya;
	private static ExamineGoal shuzhangya;
	private static ExamineGoal maiyacha;
	private static ExamineGoal xuehongdanbai;
	private static ExamineGoal bmi;
	static {
		canqian = RemindHelper.getCanqianGoal();
		canhou = RemindHelper.getCanhouGoal();
		shuiqian = RemindHelper.getShuiqianGoal();
		shousuoya = RemindHelper.getShousuoyaGoal();
		shuzhangya = RemindHelper.getShuzhangyaGoal();
		maiyacha = RemindHelper.getMaiyachaGoal();
		xuehongdanbai = RemindHelper.getXuehongdanbaiGoal();
		bmi = RemindHelper.getBMIGoal();
	}
	
	/**
	 * Each bound is taken from its goal's highest_value or lowest_value, or from the literal when
	 * that goal is null; getTongji treats a value as good when low <= value <= high.
	 */
	private static Float gao = shousuoya == null ? 130F : shousuoya.highest_value.floatValue();
	private static Float gaoD = shousuoya == null ? 120F : shousuoya.lowest_value.floatValue();
	private static Float di = shuzhangya == null ? 89F : shuzhangya.highest_value.floatValue();
	private static Float diD = shuzhangya == null ? 80F : shuzhangya.lowest_value.floatValue();
	private static Float delta = maiyacha == null ? 60F : maiyacha.highest_value.floatValue();
	private static Float deltaD = maiyacha == null ? 20F : maiyacha.lowest_value.floatValue();
	private static Float cqXtD = canqian == null ? 3.9F : canqian.lowest_value.floatValue();
	private static Float cqXtG = canqian == null ? 6.1F : canqian.highest_value.floatValue();
	private static Float chXtD = canhou == null ? 3.9F : canhou.lowest_value.floatValue();
	private static Float chXtG = canhou == null ? 7.8F : canhou.highest_value.floatValue();
	private static Float sqXtD = shuiqian == null ? 3.9F : shuiqian.lowest_value.floatValue();
	private static Float sqXtG = shuiqian == null ? 6.1F : shuiqian.highest_value.floatValue();
	private static Float tG = xuehongdanbai == null ? 6.5F : xuehongdanbai.highest_value.floatValue();
	private static Float tD = xuehongdanbai == null ? 0F : xuehongdanbai.lowest_value.floatValue();
	private static Float bmiH = bmi == null ? 25F : bmi.highest_value.floatValue();
	private static Float bmiL = bmi == null ? 18.5F : bmi.lowest_value.floatValue();
	/**
	 * Weight range derived from the BMI range with height in cm, e.g. 25 × 170 × 170 / 10000 =
	 * 72.25. Computed once at class load; getTizhong works the range out again from the current height.
	 */
	private static Float tzH =bmiH*Config.getUserInfo().getHeight()*Config.getUserInfo().getHeight()/10000F;
	private static Float tzL =bmiL*Config.getUserInfo().getHeight()*Config.getUserInfo().getHeight()/10000F;

	public static BloodTongji getBloodTongji(List<EventZion> list){
		BloodTongji btj = new BloodTongji();
		List<Float> ls = new ArrayList<Float>();
		for (EventZion e : list) {
			if (e.content.systolicPressure != null) {
				// Pressures are truncated to whole numbers by intValue before becoming floats.
				ls.add(e.content.systolicPressure.intValue()*1F);
			}
		}
		btj.setGaoya(getTongji(ls,gao,gaoD));
		ls = new ArrayList<Float>();
		for (EventZion e : list) {
			if (e.content.diastolicPressure != null) {
				ls.add(e.content.diastolicPressure.intValue()*1F);
			}
		}
		btj.setDiya(getTongji(ls,di,diD));
		ls = new ArrayList<Float>();
		for (EventZion e : list) {
			// The difference is only taken when both pressures exist, e.g. 135 and 85 give 50,
			// which is checked against deltaD..delta.
			if (e.content.diastolicPressure != null && e.content.systolicPressure !=null) {
				ls.add((e.content.systolicPressure.intValue() - e.content.diastolicPressure.intValue())*1F);
			}
		}
		btj.setChazhi(getTongji(ls,delta,deltaD));
		return btj;
	}
	/**
	 * Splits glucose readings by the event's before-meal, after-meal and before-sleep flags, and
	 * checks each group against its own goal range.
	 */
	public static XueTang getXuetang(List<EventZion> list){
		XueTang btj = new XueTang();
		List<Float> ls = new ArrayList<Float>();
		for (EventZion e : list) {
			Log.d("dev","EventZion"+e.toString());
			if (e.isBeforMeal()) {
				ls.add(e.content.glycemicIndex.floatValue()*1F);
			}
		}
		btj.setFanqian(getTongji(ls,cqXtG,cqXtD));
		ls = new ArrayList<Float>();
		for (EventZion e : list) {
			if (e.isAfterMeal()) {
				ls.add(e.content.glycemicIndex.floatValue()*1F);
			}
		}
		btj.setFanhou(getTongji(ls,chXtG,chXtD));
		ls = new ArrayList<Float>();
		for (EventZion e : list) {
			if (e.isBeforeSleep()) {
				ls.add(e.content.glycemicIndex.floatValue()*1F);
			}
		}
		btj.setShiuqian(getTongji(ls,sqXtG,sqXtD));
		
		return btj;
	}
	
	public static Tongji getTanghua(List<EventZion> list){
		Tongji btj = new Tongji();
		List<Float> ls = new ArrayList<Float>();
		for (EventZion e : list) {
			if (e.content.HbA1c != null) {
				ls.add(e.content.HbA1c.floatValue()*1F);
			}
		}
		// The Tongji created above is replaced by this result.
		btj=getTongji(ls,tG,tD);
		return btj;
	}
	/**
	 * Counts, averages and bounds the values in one pass. An empty list gives all zeros. Otherwise
	 * good is the percentage of values within [low, high] inclusive, e.g. 118, 125 and 132 with
	 * range 120..130 give avg 125, good 33.3, high 132, low 118, num 3.
	 */
	public static Tongji getTongji(List<Float> list,Float high,Float low){
		Tongji btj = new Tongji();
		float num = list.size()*1F;
		Log.d("dev","getTongji "+list.size());
		if(num==0){
			btj.setAvg(0);
			btj.setGood(0);
			btj.setHigh(0);
			btj.setLow(0);
			btj.setNum(0);
		}else{

			Float big = 0F;
			// small starts at Float.MAX_VALUE so the first value replaces it.
			Float small =Float.MAX_VALUE;
			Float good =0F;
			Float avg =0F;
			for (Float d : list) {
				if(d>=low&&d<=high){
					good++;
				}
				avg+=d;
				if(big<d){
					big=d;
				}
				if(small>d){
					small=d;
				}
			}
			btj.setAvg(avg*1.0/num);
			btj.setGood(good*100.0/num);
			btj.setHigh(big*1F);
			btj.setLow(small*1F);
			btj.setNum(num*1F);
		}
		return btj;
	}
	public static Tizhong getTizhong(List<EventZion> list,Float height){
		Tizhong tizhong = new Tizhong();
		List<Float> ls = new ArrayList<Float>();
		for (EventZion e : list) {
			if (e.content.weight != null) {
				ls.add(e.content.weight.floatValue()*1F);
			}
		}
		// A null or zero height falls back to the stored user height; with 170 and the BMI range
		// 18.5..25 the weight range is 53.465..72.25.
		Float wH = (height != null && height != 0) ? bmiH*height*height/10000F
				: bmiH*Config.getUserInfo().getHeight()*Config.getUserInfo().getHeight()/10000F;
		Float wL = (height != null && height != 0) ? bmiL*height*height/10000F
				: bmiL*Config.getUserInfo().getHeight()*Config.getUserInfo().getHeight()/10000F;
		tizhong.setWeight(getTongji(ls,wH,wL));
		ls = new ArrayList<Float>();
		// Without a usable height no BMI can be computed, so its statistics are zeroed and only
		// the weight statistics are filled.
		if(height==null||height==0){
			tizhong.getBmi().setAvg(0);
			tizhong.getBmi().setGood(0);
			tizhong.getBmi().setHigh(0);
			tizhong.getBmi().setLow(0);
			tizhong.getBmi().setNum(0);
			return tizhong;
		}
		for (EventZion e : list) {
			if (e.content.weight != null) {
				// BMI = weight × 10000 / height², e.g. 70 at height 170 gives 700000 / 28900 ≈
				// 24.22.
				ls.add(e.content.weight.floatValue()*10000F/(height*height));
			}
		}
		tizhong.setBmi(getTongji(ls,bmiH,bmiL));
		return tizhong;
	}
}
