/*
 * A service that can be both started and bound. Each start command re-arms every alarm through
 * AlarmUtil.resetAllAlarm and asks the system to redeliver the intent. Clients that bind get the
 * instance through LocalBinder. showNotification posts a fixed notification using the manager
 * fetched in onCreate, so it relies on onCreate having run.
 */
package com.elvarix.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.elvarix.R;
import com.elvarix.utils.AlarmUtil;

public class NotificationService extends Service{
    private NotificationManager mNM;
    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        AlarmUtil.resetAllAlarm(this);
        // If the process is killed, START_REDELIVER_INTENT makes the system restart the service
        // and redeliver the last intent, so the alarms are reset again.
        return START_REDELIVER_INTENT;
    }

    public class LocalBinder extends Binder {
        NotificationService getService() {
            return NotificationService.this;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void showNotification(){
        Notification n  = new Notification.Builder(this)
                .setContentTitle("我的通知")
                .setContentText("这是我的通知的主体内容")
                .setSmallIcon(R.drawable.ic_launcher).build();
        // The notification is cancelled when tapped and asks for lights, together with default
        // lights and sound.
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        n.flags |= Notification.FLAG_SHOW_LIGHTS;
        n.defaults = Notification.DEFAULT_LIGHTS
                | Notification.DEFAULT_SOUND;
        // The LED is red and stays on for 3000 ms. The notification is posted with id 0, so a
        // later call replaces the earlier one.
        n.ledARGB = Color.RED;
        n.ledOnMS = 3000;
        // Send the notification.
        mNM.notify(0, n);
    }

}
