package com.elvarix.db;

import android.content.Context;

import com.elvarix.config.Config;
import com.elvarix.model.db.EventZion;
import com.elvarix.utils.BloodTongji;
import com.elvarix.utils.ChartUtil;
import com.elvarix.utils.Tizhong;
import com.elvarix.utils.Tongji;
import com.elvarix.utils.XueTang;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DBManager {
	private static BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
	/**
	 * With an unbounded queue the pool never grows past one thread, so tasks run one at a time in
	 * submission order.
	 */
	private static ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 2, 1,
			TimeUnit.DAYS, queue);

	public static void getDataForTable(final Context context, final long start,
			final long end, final DBCallBackForTable callBack) {

		// Only used as a Runnable: the pool thread runs it and it is never started itself.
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
				// Needs the current user's height from Config.
				Tizhong tz = ChartUtil.getTizhong(list4,
						Config.getUserInfo().getHeight());
				Tongji xh = ChartUtil.getTanghua(list3);

				XueTang xt = ChartUtil.getXuetang(list5);
				BloodTongji xy = ChartUtil.getBloodTongji(list6);
				// Runs on the pool thread, so view updates must be posted to the main thread.
				callBack.callBack(xt, xy, xh, tz);
			}
		};
		executor.execute(thread);
	}

}
