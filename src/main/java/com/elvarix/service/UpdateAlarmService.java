/*
 * Runs when a repeating reminder fires. It loads the AlarmItem named by the "uniqueId" extra and
 * then that item's plan. It moves the item's time forward by the plan's interval, counted in
 * months or years, saves the item and registers the alarm again through AlarmUtil. If either row
 * is missing, nothing is rescheduled.
 */
package com.elvarix.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.elvarix.config.Config;
import com.elvarix.model.db.AlarmItem;
import com.elvarix.model.db.Plan_Whole;
import com.elvarix.utils.AlarmUtil;

import java.sql.SQLException;
import java.util.Calendar;

/**
 * 循环闹钟提醒时间到，触发方法
 */
public class UpdateAlarmService extends Service {

    private NotificationManager mNM;
    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.d("alarm", "更新提醒设置");
        // With no extra present, id 0 is looked up.
        int uniqueId = intent.getIntExtra("uniqueId", 0);
        try {
            AlarmItem alarmItem = Config.getDatabaseHelper(this).getAlarmItemDao().queryForId(uniqueId);
            // The plan is only queried when the alarm row exists, so a null plan covers both
            // missing cases.
            Plan_Whole plan = alarmItem == null ? null : Config.getDatabaseHelper(this).getPlanWholeDao().queryForId(alarmItem.planId);
            if (plan == null) {
                Log.d("alarm", "updateAlarmService(), 找不到该提醒的计划");
            } else {
                int interval;
                // A null or non-positive interval is treated as 1, so an interval of 0 still moves
                // a monthly alarm one month ahead.
                if (plan.interval == null || plan.interval <= 0)
                    interval = 1;
                else
                    interval = plan.interval;
                if (alarmItem != null) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(alarmItem.time);
                    // -2 advances by months and -3 by years. Any other value leaves the time
                    // unchanged, and the alarm is saved and set again for the same moment.
                    // Calendar.add clamps the day: with interval 1, an alarm on January 31 monthly
                    // moves to the last day of February.
                    if (-2L == alarmItem.interval)     //一个月一次
                        calendar.add(Calendar.MONTH, interval);
                    else if (-3L == alarmItem.interval) //一年一次
                        calendar.add(Calendar.YEAR, interval);
                    alarmItem.time = calendar.getTimeInMillis();
                    // The millisecond value is printed directly against the year, and
                    // Calendar.MONTH counts from 0.
                    Log.d("alarm", "更新提醒后时间=" + alarmItem.time + calendar.get(Calendar.YEAR) + " " + calendar.get(Calendar.MONTH) + " " + calendar.get(Calendar.DAY_OF_MONTH));
                    // The row is saved before setAlarm, so the stored time matches the time that
                    // was scheduled.
                    Config.getDatabaseHelper(this).getAlarmItemDao().update(alarmItem);
                    AlarmUtil.setAlarm(this, alarmItem);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return START_REDELIVER_INTENT;
    }

    public class LocalBinder extends Binder {
        UpdateAlarmService getService() {
            return UpdateAlarmService.this;
        }
    }


}
