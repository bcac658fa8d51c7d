/*
 * Queries the ORMLite event tables for one type. It joins EventZion rows of that type that belong
 * to the current uid and are not deleted with EventContent rows marked done whose doneTimeLong
 * falls between start and end, sorted in ascending time order. If the query fails, it returns an
 * empty list.
 */
package com.elvarix.db;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.stmt.QueryBuilder;
import com.elvarix.config.Config;
import com.elvarix.model.db.EventContent;
import com.elvarix.model.db.EventZion;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventContentDao {
	/**
	 * This shared formatter is used only to build the start and stop strings that are written to
	 * the log.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");

	public static List<EventZion> getEventContentByType(Context context,
			int type, long start, long end) {
		Config.getDatabaseHelper(context);
		List<EventZion> list = new ArrayList<EventZion>();
		try {
			QueryBuilder<EventZion, String> qb = Config.getDatabaseHelper(
					context).getEventZionDao().queryBuilder();
			Date date = new Date();
			date.setTime(start);
			String startTime = sdf.format(date);
			date.setTime(end);
			String stopTime = sdf.format(date);
			qb.where().eq("type", type).and().eq("uid", Config.getUid()).and()
					.eq("isDeleted", false);

			QueryBuilder<EventContent, Integer> qb1 = Config.getDatabaseHelper(
					context).getEventContentDao().queryBuilder();
			// SQL BETWEEN includes both ends, so readings stamped exactly at start or end are
			// included. Both bounds are in the same milliseconds as the start and end arguments.
			qb1.where().between("doneTimeLong", start, end).and()
					.eq("isDone", true);
			qb1.orderBy("doneTimeLong", true);

			// Only rows that meet both builders' conditions are returned, ordered by the
			// EventContent builder's doneTimeLong.
			list = qb.join(qb1).query();
			Log.d("kevin", "type" + type);
			Log.d("kevin", "startTime " + startTime);
			Log.d("kevin", "stopTime " + stopTime);
			Log.d("kevin", "list " + list.size());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

}
