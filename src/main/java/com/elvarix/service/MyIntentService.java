/*
 * Handles each intent on an IntentService worker thread by requesting events for a fixed date
 * window, with itself as the callback, and only logs the reply. showNotification depends on mNM,
 * which onCreate sets up.
 */
package com.elvarix.service;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.elvarix.R;
import com.elvarix.config.Config;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.OnReceivedDataFromHttpUtil;

public class MyIntentService extends IntentService implements
		OnReceivedDataFromHttpUtil {
	private NotificationManager mNM;

	public MyIntentService() {
		// Names the worker thread that runs onHandleIntent.
		super("MyIntentService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d("intentservice", "onHandleIntent()");
		// The window comes from the two literal strings, not from the intent or the selected date.
		DataExchangeUtil.downloadEvent(this, Config.getVersion(),
				Config.getToken(), "2015-06-15 00:00:00",
				"2015-07-15 00:00:00", true);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void showNotification() {
		Notification notification = new Notification.Builder(
				MyIntentService.this)
				.setContentTitle("我的通知").setContentText("这是我的通知的主体内容")
				.setSmallIcon(R.drawable.ic_launcher).build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.defaults = Notification.DEFAULT_SOUND
				| Notification.DEFAULT_LIGHTS;
		notification.ledARGB = 0xFFFF0000;
		notification.ledOnMS = 3000;
		// Id 0 makes each call replace the previous notification.
		mNM.notify(0, notification);

	}

	@Override
	public void OnReceivedData(String result) {
		// The reply is only logged; nothing is parsed or stored.
		Log.d("intentservice", result);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("intentservice", "onDestroy");
	}
}
