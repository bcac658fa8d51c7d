package com.elvarix.service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class ScheduleService extends Service {

	private NotificationManager mNM;
	private AlarmManager mAM;

	/** Notification Service */
	private NotificationService mNotificationService;

	/**
	 * Set once the bind request is made, so a second bind with this connection is never issued.
	 */
	private boolean isNotificationBind = false;
	/**
	 * Binding is asynchronous, so mNotificationService stays null after bindService returns until
	 * onServiceConnected runs, and is null again if the connection drops.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established; the binder is cast to the local binder class to
			// obtain the service instance.
			mNotificationService = ((NotificationService.LocalBinder) service)
					.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// lost.
			mNotificationService = null;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients can only start this service, never bind to it.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		System.out.println("!!!ScheduleService.onCreate()");

		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mAM = (AlarmManager) getSystemService(ALARM_SERVICE);

		// Bind notification service
		if (!isNotificationBind) {
			Intent intent = new Intent(this, NotificationService.class);
			// BIND_AUTO_CREATE creates NotificationService if needed and keeps it alive while this
			// binding holds.
			bindService(intent, mConnection, Service.BIND_AUTO_CREATE);
			isNotificationBind = true;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		System.out.println("!!!ScheduleService.onStartCommand()");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		System.out.println("!!!ScheduleService.onDestroy()");
		super.onDestroy();
	}
}
