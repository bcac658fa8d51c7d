/*
 * Turns stored event records into chart data; each method fetches them with
 * EventContentDao.getEventContentByType for one type code between start and end. The first four
 * methods share one single-worker executor, so queries run one at a time in submission order, and
 * they deliver a typed object through DataCallBack.callBack on that worker thread. The NoThread
 * methods run on the caller's thread, put the points into BloodChartData along with the range
 * bounds, and deliver Gson JSON through callString; getDataNoThread chooses among those builds by
 * a view id. Out-of-range points carry redColor and the others an empty string.
 */
package com.elvarix.act.chart.fragment.helper;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.elvarix.R;
import com.elvarix.act.chart.callback.BaseData;
import com.elvarix.act.chart.callback.BloodChartData;
import com.elvarix.act.chart.callback.BloodData;
import com.elvarix.act.chart.callback.DataCallBack;
import com.elvarix.act.chart.callback.MyData;
import com.elvarix.act.chart.callback.TangHuaData;
import com.elvarix.act.chart.callback.TiZhongData;
import com.elvarix.act.chart.callback.XYChartData;
import com.elvarix.act.chart.callback.XueTangData;
import com.elvarix.act.chart.fragment.ChartData;
import com.elvarix.config.Config;
import com.elvarix.db.EventContentDao;
import com.elvarix.model.db.EventZion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ChartDataHelper {

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds in one day.
	 */
	public static Long oneDay = 24*60*60*1000l;
	private static BlockingQueue queue = new LinkedBlockingQueue();
	/**
	 * With one core thread, one maximum thread and an unbounded LinkedBlockingQueue, at most one
	 * task runs at a time; later submissions wait in the queue and are never rejected for lack of
	 * room.
	 */
	private static ThreadPoolExecutor executor = new ThreadPoolExecutor(1,1,1,TimeUnit.DAYS,queue);
	
	/**
	 * Out-of-range points get redColor, and in-range points get an empty string instead.
	 */
	public static String redColor = "#ff0000";
	public static String blueColor = "#0000ff";

	public static void getBloodData(int days,Context context,long start,long end,
			final DataCallBack<BloodData> callback){
		// The Thread is used only as a Runnable: execute calls its run on the pool worker, and
		// start is never called.
		Thread mThread = new Thread(){
			public void run() {
				List<EventZion> lst = EventContentDao.getEventContentByType(context, 22,
						start,end);
				List<Integer> gy = new ArrayList<Integer>();
				List<Integer> dy = new ArrayList<Integer>();
				List<Integer> xt = new ArrayList<Integer>();
				List<String> labels = new ArrayList<String >();
				// The lists stay parallel: index i in gy, dy, xt and labels all come from record
				// i, in the order the DAO returns the records. An empty range gives empty series.
				for(EventZion e: lst){
					gy.add(e.content.systolicPressure);
					dy.add(e.content.diastolicPressure);
					xt.add(e.content.heartRate);
					labels.add(e.content.getDoneTime());
				}
				BloodData bd = new BloodData();
				bd.getGy().setName("高压");
				bd.getGy().setData(gy);
				bd.getDy().setName("低压");
				bd.getDy().setData(dy);
				bd.getXt().setName("心跳");
				bd.getXt().setData(xt);
				// The label is built by LabelHelper from days and the raw done-time strings, which
				// line up with the series by index.
				bd.setLabel(LabelHelper.getLabel(days, labels));
				// This runs on the executor's worker thread, so a callback that touches Android
				// views must move that work to the main thread itself.
				callback.callBack(bd);
			}
		};
		executor.execute(mThread);
	}
	
	public static void getXueTangData(int days,Context context,long start,long end,
			final DataCallBack<XueTangData> callback){
		Thread mThread = new Thread(){
			public void run() {
				List<EventZion> lst = EventContentDao.getEventContentByType(context, 21,
						start,end);
				List<Float> xt = new ArrayList<Float>();
				List<String> labels = new ArrayList<String >();
				for(EventZion e: lst){
					// The values are kept in record order so they stay aligned with labels.
					xt.add(e.content.glycemicIndex);
					labels.add(e.content.getDoneTime());
				}
				XueTangData bd = new XueTangData();
				bd.getXt().setName("血糖");
				bd.getXt().setData(xt);
				bd.setLabel(LabelHelper.getLabel(days, labels));
				callback.callBack(bd);
			}
		};
		executor.execute(mThread);
	}
	
	public static void getTiZhongData(int days,Context context,long start,long end,
			final DataCallBack<TiZhongData> callback){
		Thread mThread = new Thread(){
			public void run() {
				List<EventZion> lst = EventContentDao.getEventContentByType(context, 25,
						start,end);
				List<Float> tz = new ArrayList<Float>();
				List<Float> bmi = new ArrayList<Float>();
				List<String> labels = new ArrayList<String >();
				// b is set again for every record; it is forced to 0 when the height is null or
				// zero, which keeps the division below from dividing by zero.
				Float b = 0.0f;
				for(EventZion e: lst){
					if(Config.getUserInfo().height==null|| Config.getUserInfo().height == 0){
						b = 0.0f;
					}else{
						// The height is in cm. Example: weight 70 and height 175 give
						// 700000 / 30625 ≈ 22.9.
						b = e.content.weight * 10000 / (Config.getUserInfo().height*Config.getUserInfo().height);
					}
					tz.add(e.content.weight);
					bmi.add(b);
					labels.add(e.content.getDoneTime());
				}
				TiZhongData bd = new TiZhongData();
				bd.getTz().setName("体重");
				bd.getTz().setData(tz);
				bd.getBmi().setName("BMI");
				bd.getBmi().setData(bmi);
				bd.setLabel(LabelHelper.getLabel(days, labels));
				callback.callBack(bd);
			}
		};
		executor.execute(mThread);
	}
	
	public static void getTangHuaData(int days,Context context,long start,long end,
			final DataCallBack<TangHuaData> callback){
		Thread mThread = new Thread(){
			public void run() {
				List<EventZion> lst = EventContentDao.getEventContentByType(context, 23,
						start,end);
				TangHuaData bd = new TangHuaData();
				// This first instance is replaced on the first pass; each record gets its own
				// fresh ChartData.
				ChartData<Integer> cd = new ChartData<Integer>();
				List<String> labels = new ArrayList<String >();
				for(int i =0;i<lst.size();i++){
					cd = new ChartData<Integer>();
					labels.add(lst.get(i).content.getDoneTime());
					// intValue truncates, so an HbA1c of 6.8 becomes 6; adding it twice gives the
					// series two equal points.
					cd.getData().add(lst.get(i).content.HbA1c.intValue());
					cd.getData().add(lst.get(i).content.HbA1c.intValue());
					cd.setName("");
					bd.getData().add(cd);
				}
				
				// shift each series right by its index so the points line up with the labels
				for(int i=0;i<bd.getData().size();i++){
					if(i>0){
						for(int j=0;j<i;j++){
							// Inserting at index 0 i times puts i nulls before the points. With
							// three records a, b and c, the series become [a,a], [null,b,b] and
							// [null,null,c,c], so series i covers positions i and i+1.
							bd.getData().get(i).getData().add(0,null);
						}
					}
				}
				bd.setLabel(LabelHelper.getLabel(days, labels));
				callback.callBack(bd);
			}
		};
		executor.execute(mThread);
	}
	
	public static void getBloodDataNoThread(int days,Context context,long start,long end,
			final DataCallBack<BloodData> callback){
		// The query runs synchronously on the caller's thread, and callString is called before
		// this method returns.
		List<EventZion> lst = EventContentDao.getEventContentByType(context, 22,
				start,end);
		BloodChartData bcd = new BloodChartData();
		bcd.setStartTimeLong(start);
		bcd.setEndTimeLong(end);
		List<XYChartData<Long>> gaoya = new ArrayList<XYChartData<Long>>();
		List<XYChartData<Long>> diya = new ArrayList<XYChartData<Long>>();
		List<XYChartData<Long>> xintiao = new ArrayList<XYChartData<Long>>();
		List<XYChartData<Long>> maiyacha = new ArrayList<XYChartData<Long>>();
		for(EventZion e: lst){
			Log.d("ChartDataHelper"," "+e+" "+e.content+" "+e.content.systolicPressure);
			// Multiplying by 1l widens the int readings to long to fit XYChartData<Long>; x is the
			// record's done time in milliseconds.
			gaoya.add(new XYChartData<Long>(e.content.getDoneTimeLong(), e.content.systolicPressure*1l,
					e.content.isGaoyaOk()?"":redColor));
			diya.add(new XYChartData<Long>(e.content.getDoneTimeLong(), e.content.diastolicPressure*1l,
					e.content.isDiyaOk()?"":redColor));
			xintiao.add(new XYChartData<Long>(e.content.getDoneTimeLong(), e.content.heartRate*1l,""));
			// This point carries both the diastolic and the systolic value, and is red when
			// isMaiyachaOk is false.
			maiyacha.add(new XYChartData<Long>(e.content.getDoneTimeLong(), e.content.diastolicPressure*1l,
					e.content.systolicPressure*1l,e.content.isMaiyachaOk()?"":redColor));
		}
		// One variable is reused for four MyData objects. Each setter has already stored its
		// reference before gy is reassigned, so the earlier series are unaffected.
		MyData<Long> gy = new MyData<Long>();
		gy.setName("高压");
		gy.setData(gaoya);
		bcd.setGy(gy);
		gy = new MyData<Long>();
		gy.setName("低压");
		gy.setData(diya);
		bcd.setDy(gy);
		gy = new MyData<Long>();
		gy.setName("心跳");
		gy.setData(xintiao);
		bcd.setXt(gy);
		gy = new MyData<Long>();
		gy.setName("脉压差");
		gy.setData(maiyacha);
		bcd.setMyc(gy);
		// The JSON holds all four series plus startTimeLong and endTimeLong.
		callback.callString(new Gson().toJson(bcd));
	}
	
	public static void getXueTangDataNoThread(int days,Context context,long start,long end,
			final DataCallBack<XueTangData> callback){
		List<EventZion> lst = EventContentDao.getEventContentByType(context, 21,
				start,end);
		BloodChartData bcd = new BloodChartData();
		bcd.setStartTimeLong(start);
		bcd.setEndTimeLong(end);
		List<XYChartData<Float>> xtang = new ArrayList<XYChartData<Float>>();
		for(EventZion e: lst){
			// The context string comes first, then the done time converted to float as x, then
			// glycemicIndex as y.
			xtang.add(new XYChartData<Float>(e.content.getContextString(), e.content.getDoneTimeLong()*1f
					,e.content.glycemicIndex,e.content.isGlycemicIndexOk()?"":redColor));
		}
		MyData<Float> gy = new MyData<Float>();
		gy.setName("血糖");
		gy.setData(xtang);
		bcd.setXt(gy);
		// Only xt and the time bounds are filled here; gy, dy and myc keep their default empty
		// MyData.
		callback.callString(new Gson().toJson(bcd));
	}
	
	
	public static void getTiZhongDataNoThread(int days,Context context,long start,long end,
			final DataCallBack<TiZhongData> callback){
		List<EventZion> lst = EventContentDao.getEventContentByType(context, 25,
				start,end);
		BloodChartData bcd = new BloodChartData();
		bcd.setStartTimeLong(start);
		bcd.setEndTimeLong(end);
		List<XYChartData<Float>> xtang = new ArrayList<XYChartData<Float>>();
		for(EventZion e: lst){
			// y is the BMI, not the raw weight: weight 60 and height 160 give 600000 / 25600 ≈
			// 23.4, and the value is 0 when the height is null or 0. The colour follows
			// isTizhongOk.
			xtang.add(new XYChartData<Float>( e.content.getDoneTimeLong()*1f, 
					(Config.getUserInfo().height==null|| Config.getUserInfo().height == 0) ? 0.0f : e.content.weight * 10000/ (Config.getUserInfo().getHeight()*Config.getUserInfo().getHeight()),
					e.content.isTizhongOk()?"":redColor));
		}
		MyData<Float> gy = new MyData<Float>();
		gy.setName("体重，BMI");
		gy.setData(xtang);
		bcd.setXt(gy);
		callback.callString(new Gson().toJson(bcd));
	}
	
	public static void getTangHuaDataNoThread(int days,Context context,long start,long end,
			final DataCallBack<TangHuaData> callback){
		List<EventZion> lst = EventContentDao.getEventContentByType(context, 23,
				start,end);
		BloodChartData bcd = new BloodChartData();
		bcd.setStartTimeLong(start);
		bcd.setEndTimeLong(end);
		List<XYChartData<Float>> xtang = new ArrayList<XYChartData<Float>>();
		for(EventZion e: lst){
			// HbA1c stays a float here, whereas getTangHuaData truncates it to int.
			xtang.add(new XYChartData<Float>( e.content.getDoneTimeLong()*1f, 
					e.content.HbA1c,
					e.content.isXuehongdanbaiOk()?"":redColor));
		}
		MyData<Float> gy = new MyData<Float>();
		gy.setName("糖化血红蛋白");
		gy.setData(xtang);
		bcd.setXt(gy);
		callback.callString(new Gson().toJson(bcd));
	}
	
	/**
	 * type is matched against four R.id values; any other id falls to default, and the JSON then
	 * carries only the time bounds and the default empty series. Only callString is used, with the
	 * same JSON layout as the matching NoThread method.
	 */
	public static void getDataNoThread(int type,int days,Context context,long start,long end,
			final DataCallBack<BaseData> callBack){
		BloodChartData bcd = new BloodChartData();
		bcd.setStartTimeLong(start);
		bcd.setEndTimeLong(end);
		List<XYChartData<Float>> xtang = new ArrayList<XYChartData<Float>>();
		// xtang and gy are shared by the three float branches; only one branch runs per call, so
		// they are filled at most once.
		MyData<Float> gy = new MyData<Float>();
		switch (type) {
			case R.id.data_ana_xuetang:{
				List<EventZion> lst = EventContentDao.getEventContentByType(context, 21,start,end);
				for(EventZion e: lst){
					xtang.add(new XYChartData<Float>(e.content.getContextString(), e.content.getDoneTimeLong()*1f
							,e.content.glycemicIndex,e.content.isGlycemicIndexOk()?"":redColor));
				}
				gy.setName("血糖");
				gy.setData(xtang);
				bcd.setXt(gy);
				break;
			}
			case R.id.data_ana_xueya:{
				List<EventZion> lst = EventContentDao.getEventContentByType(context, 22,
						start,end);
				// The blood branch needs its own Long lists and MyData<Long> (gyl), because the
				// shared xtang and gy are typed Float.
				List<XYChartData<Long>> gaoya = new ArrayList<XYChartData<Long>>();
				List<XYChartData<Long>> diya = new ArrayList<XYChartData<Long>>();
				List<XYChartData<Long>> xintiao = new ArrayList<XYChartData<Long>>();
				List<XYChartData<Long>> maiyacha = new ArrayList<XYChartData<Long>>();
				for(EventZion e: lst){
					Log.d("ChartDataHelper"," "+e+" "+e.content+" "+e.content.systolicPressure);
					gaoya.add(new XYChartData<Long>(e.content.getDoneTimeLong(), e.content.systolicPressure*1l,
							e.content.isGaoyaOk()?"":redColor));
					diya.add(new XYChartData<Long>(e.content.getDoneTimeLong(), e.content.diastolicPressure*1l,
							e.content.isDiyaOk()?"":redColor));
					xintiao.add(new XYChartData<Long>(e.content.getDoneTimeLong(), e.content.heartRate*1l,""));
					maiyacha.add(new XYChartData<Long>(e.content.getDoneTimeLong(), e.content.diastolicPressure*1l,
							e.content.systolicPressure*1l,e.content.isMaiyachaOk()?"":redColor));
				}
				MyData<Long> gyl = new MyData<Long>();
				gyl.setName("高压");
				gyl.setData(gaoya);
				bcd.setGy(gyl);
				gyl = new MyData<Long>();
				gyl.setName("低压");
				gyl.setData(diya);
				bcd.setDy(gyl);
				gyl = new MyData<Long>();
				gyl.setName("心跳");
				gyl.setData(xintiao);
				bcd.setXt(gyl);
				gyl = new MyData<Long>();
				gyl.setName("脉压差");
				gyl.setData(maiyacha);
				bcd.setMyc(gyl);
				gyl.setName("血压");
				break;
			}
			case R.id.data_ana_tanghua:
				{
					List<EventZion> lst = EventContentDao.getEventContentByType(context, 23,
							start,end);
					for(EventZion e: lst){
						xtang.add(new XYChartData<Float>( e.content.getDoneTimeLong()*1f, 
								e.content.HbA1c,
								e.content.isXuehongdanbaiOk()?"":redColor));
					}
					gy.setName("糖化血红蛋白");
					gy.setData(xtang);
					bcd.setXt(gy);
					break;
				}
			case R.id.data_ana_bmi:
				{
					List<EventZion> lst = EventContentDao.getEventContentByType(context, 25,
							start,end);
					for(EventZion e: lst){
						xtang.add(new XYChartData<Float>( e.content.getDoneTimeLong()*1f, 
								(Config.getUserInfo().height==null|| Config.getUserInfo().height == 0) ? 0.0f : e.content.weight * 10000/ (Config.getUserInfo().getHeight()*Config.getUserInfo().getHeight()),
								e.content.isTizhongOk()?"":redColor));
					}
					gy.setName("体重，BMI");
					gy.setData(xtang);
					bcd.setXt(gy);
					break;
				}
			default:
				break;
		}
		// Every branch, default included, ends here and delivers its JSON on the caller's thread.
		callBack.callString(new Gson().toJson(bcd));
	}

}
