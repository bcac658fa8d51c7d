/*
 * Loads event readings of one type within a time range away from the UI thread, then shapes them
 * into chart series or summaries. Each public method queues its work on one shared executor. The
 * chart loaders query EventContentDao and turn each reading into one nullable Double per series
 * plus one time label, then hand the result to answer, which posts it to the main thread.
 * getDataForTable builds four summaries through ChartUtil and calls back directly from the worker
 * thread.
 */
package com.elvarix.db;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.elvarix.config.Config;
import com.elvarix.model.db.EventZion;
import com.elvarix.utils.BloodTongji;
import com.elvarix.utils.ChartUtil;
import com.elvarix.utils.Tizhong;
import com.elvarix.utils.Tongji;
import com.elvarix.utils.XueTang;

import org.xclcharts.chart.BarData;
import org.xclcharts.chart.LineData;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DBManager {
	private static BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
	/**
	 * The queue is an unbounded LinkedBlockingQueue, so ThreadPoolExecutor never grows past its
	 * one core thread. Tasks therefore run one at a time, in the order they were submitted.
	 */
	private static ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 2, 1,
			TimeUnit.DAYS, queue);

	public static void getDataForTable(final Context context, final long start,
			final long end, final DBCallBackForTable callBack) {

		// The Thread is used only as a Runnable: the executor calls its run() on a pool thread,
		// and the Thread itself is never started.
		Thread thread = new Thread() {

			@Override
			public void run() {
				// event types: 22 blood pressure, 21 blood sugar, 25 weight, 23 HbA1c
				List<EventZion> list6 = EventContentDao
						.getEventContentByType(context,
								22, start, end);
				List<EventZion> list5 = EventContentDao
						.getEventContentByType(context,
								21, start, end);
				List<EventZion> list4 = EventContentDao
						.getEventContentByType(context, 25,
								start, end);
				List<EventZion> list3 = EventContentDao
						.getEventContentByType(context, 23,
								start, end);
				// The weight summary also takes the user's height from Config.
				Tizhong tz = ChartUtil.getTizhong(list4,
						Config.getUserInfo().getHeight());
				Tongji xh = ChartUtil.getTanghua(list3);

				XueTang xt = ChartUtil.getXuetang(list5);
				BloodTongji xy = ChartUtil.getBloodTongji(list6);
				// This callback runs on the executor thread, not the main thread, so callers that
				// touch views must switch threads themselves.
				callBack.callBack(xt, xy, xh, tz);
			}
		};
		executor.execute(thread);
	}

	/**
	 * Weight bars (type 25) from start to end, one per reading, labelled "MM-dd HH:mm". The
	 * answer comes on the main thread, since the chart screens draw in it.
	 */
	public static void getTizhong(final Context context,
			final DBCallBack<BarData> callBack, final int type,
			final long start, final long end) {
		Thread thread = new Thread() {

			@Override
			public void run() {
				List<EventZion> list = EventContentDao.getEventContentByType(
						context, type, start, end);
				List<Double> weights = new LinkedList<Double>();
				LinkedList<String> labels = new LinkedList<String>();
				for (EventZion e : list) {
					// A missing weight is kept as a null entry instead of being skipped, so the
					// value at each index still lines up with its label.
					weights.add(e.content.weight == null ? null
							: e.content.weight.doubleValue());
					labels.add(label(e));
				}
				LinkedList<BarData> bars = new LinkedList<BarData>();
				// The colour is packed ARGB; the leading ff makes it fully opaque.
				bars.add(new BarData("体重(kg)", weights, 0xff2e7d32));
				answer(callBack, bars, labels);
			}
		};
		executor.execute(thread);
	}

	/**
	 * The blood sugar line (type 21) from start to end, answered on the main thread.
	 */
	public static void getXueTangChartData(final Context context,
			final DBCallBack<LineData> callBack, final int type,
			final long start, final long end) {
		Thread thread = new Thread() {

			@Override
			public void run() {
				List<EventZion> list = EventContentDao.getEventContentByType(
						context, type, start, end);
				List<Double> values = new LinkedList<Double>();
				LinkedList<String> labels = new LinkedList<String>();
				for (EventZion e : list) {
					// A null glycemicIndex stays null, which keeps each value aligned with its
					// label.
					values.add(e.content.glycemicIndex == null ? null
							: e.content.glycemicIndex.doubleValue());
					labels.add(label(e));
				}
				LinkedList<LineData> lines = new LinkedList<LineData>();
				lines.add(new LineData("血糖", values, 0xff1976d2));
				answer(callBack, lines, labels);
			}
		};
		executor.execute(thread);
	}

	/**
	 * Systolic, diastolic and heart rate lines (type 22) from start to end, answered on the main
	 * thread.
	 */
	public static void getDataFromDb(final Context context,
			final DBCallBack<LineData> callBack, final int type,
			final long start, final long end) {
		Thread thread = new Thread() {

			@Override
			public void run() {
				List<EventZion> list = EventContentDao.getEventContentByType(
						context, type, start, end);
				List<Double> systolic = new LinkedList<Double>();
				List<Double> diastolic = new LinkedList<Double>();
				List<Double> heartRate = new LinkedList<Double>();
				LinkedList<String> labels = new LinkedList<String>();
				for (EventZion e : list) {
					// Each reading adds exactly one entry to each of the three series and one
					// label, so all four lists stay the same length.
					systolic.add(e.content.systolicPressure == null ? null
							: e.content.systolicPressure.doubleValue());
					diastolic.add(e.content.diastolicPressure == null ? null
							: e.content.diastolicPressure.doubleValue());
					heartRate.add(e.content.heartRate == null ? null
							: e.content.heartRate.doubleValue());
					labels.add(label(e));
				}
				LinkedList<LineData> lines = new LinkedList<LineData>();
				lines.add(new LineData("高压", systolic, 0xffd32f2f));
				lines.add(new LineData("低压", diastolic, 0xff1976d2));
				lines.add(new LineData("心率", heartRate, 0xff388e3c));
				answer(callBack, lines, labels);
			}
		};
		executor.execute(thread);
	}

	/** "MM-dd HH:mm" of the reading's done time. */
	private static String label(EventZion e) {
		String time = e.content.getDoneTime();
		// For a done time in "yyyy-MM-dd HH:mm:ss" form, substring(5, 16) keeps characters 5 to
		// 15, which are "MM-dd HH:mm". A null time, or one shorter than 16 characters, is returned
		// unchanged.
		return time != null && time.length() >= 16 ? time.substring(5, 16) : time;
	}

	private static <T> void answer(final DBCallBack<T> callBack,
			final LinkedList<T> list, final LinkedList<String> labels) {
		// Posting through a Handler on the main Looper runs the callback on the UI thread after
		// the worker has finished building the lists.
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				callBack.callBack(list, labels);
			}
		});
	}

}
