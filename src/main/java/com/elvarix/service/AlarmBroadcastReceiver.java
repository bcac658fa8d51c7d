/*
 * Receives alarm broadcasts and routes each one by its action string. onReceive first stores the
 * context and notification manager in fields, and showNotification reads them, so it only works
 * once onReceive has set them. For an alarm broadcast it always shows a notification that opens
 * HomeActivity. When the alarm's interval is -2 or -3 it also starts UpdateAlarmService with the
 * alarm's uniqueId. A random-plan broadcast is passed on to UpdateRandomPlanService with its plan
 * id and uniqueId.
 */
package com.elvarix.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.elvarix.R;
import com.elvarix.act.HomeActivity;

/**
 * Handles three broadcast actions: "com.elvarix.ZionAlarm" posts a notification,
 * "com.elvarix.UpdateRandomPlan" passes the plan id to UpdateRandomPlanService, and
 * "com.elvarix.ZionGenerateEvent" calls generateEventsToday.
 */
public class AlarmBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Set again on every onReceive and read by showNotification, which has no other way to reach a
	 * context or manager.
	 */
	NotificationManager mNM;
	Context mContext;
	int receiverCount;
	@Override
	public void onReceive(Context context, Intent intent) {
		mNM = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mContext = context;
		if (intent.getAction().equals("com.elvarix.ZionAlarm")) {
			String title = intent.getExtras().getString("title");
			intent.getExtras().getString("planId","");
			int uniqueId = intent.getIntExtra("uniqueId", 0);
			// A missing interval reads as -1, which fails the -2/-3 test below, so only the
			// notification is shown.
			long interval = intent.getLongExtra("interval", -1);
			String contentText = intent.getExtras().getString("contentText");
			Log.d("alarm", "!!!receiver= " + receiverCount +  " at "
					 + System.currentTimeMillis() + " uniqueId = "
					+ uniqueId+" "+contentText);
			showNotification(title, contentText);
			// Only -2 and -3 start UpdateAlarmService, and the alarm's uniqueId goes with it;
			// every other interval stops after the notification.
			if (-2 == interval || -3 == interval) {
				Log.d("alarm", "唤起更新提醒服务");
				Intent serviceIntent = new Intent(context,
						UpdateAlarmService.class);
				serviceIntent.putExtra("uniqueId", uniqueId);
				context.startService(serviceIntent);
			}
		} else if (intent.getAction().equals("com.elvarix.UpdateRandomPlan")) {
			int uniqueId = intent.getIntExtra("uniqueId", 0);
			// Absent extras give an empty planId and a uniqueId of 0, and both are still forwarded
			// to the service.
			String planId=intent.getExtras().getString("planId","");
			Intent serviceIntent = new Intent(context,UpdateRandomPlanService.class);
			serviceIntent.putExtra("planId", planId);
			serviceIntent.putExtra("uniqueId", uniqueId);
			context.startService(serviceIntent);
		}
		else if(intent.getAction().equals("com.elvarix.ZionGenerateEvent")){
			generateEventsToday();
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void showNotification(String title, String contentText) {
		Notification.Builder builder = new Notification.Builder(
				mContext);
		Notification notification = builder
				.setContentTitle(title)
				.setContentText(contentText)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentIntent(
						PendingIntent.getActivity(mContext, 0, new Intent(
								mContext, HomeActivity.class), 0)).build();
		// Auto-cancel removes the notification when tapped; the lights flag, with ledARGB opaque
		// red and ledOnMS 3000, makes the LED glow red for three seconds per cycle.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.defaults = Notification.DEFAULT_SOUND
				| Notification.DEFAULT_LIGHTS;
		notification.ledARGB = 0xFFFF0000;
		notification.ledOnMS = 3000;
		// Every notification uses id 0, so a new alarm replaces one still showing instead of
		// adding another.
		mNM.notify(0, notification);
	}

	private void generateEventsToday() {
		
	}

}
