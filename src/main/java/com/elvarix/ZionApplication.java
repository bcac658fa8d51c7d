/*
 * Runs once at process start to fill the shared Config state before any screen reads it. It
 * records the display size and a width scale, binds preferences and the context, and picks the
 * server from saved flags. It then starts push, stores a non-empty registration id, records the
 * installed version, and sets up speech recognition and alarms. Static helpers give activities a
 * translucent status bar and a weak-reference list of opened activities that exitApplication
 * finishes together.
 */
package com.elvarix;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import cn.jpush.android.api.JPushInterface;

import com.elvarix.act.help.IatHelper;
import com.elvarix.config.Config;
import com.elvarix.utils.AlarmUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ZionApplication extends Application{

    /**
     * Ratio of the real screen pixel width to UI_DESIGN_WIDTH. For example, a 1080-pixel-wide
     * display gives 1080 / 640 = 1.6875. It stays 1 until onCreate runs.
     */
    public static float screenWidthScale = 1;//屏幕宽度缩放比例

    public static final float UI_DESIGN_WIDTH = 640f;

    private static final String XUN_FEI_APPID = "YOUR_XUNFEI_APPID";
    private static final String YOUR_APPLICATION_ID = "YOUR_APPLICATION_ID";
    private static final String YOUR_CLIENT_KEY = "YOUR_CLIENT_KEY";

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("login", "ZionApplication().oncreate() 1");

        WindowManager wm = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        width = wm.getDefaultDisplay().getWidth();
        height = wm.getDefaultDisplay().getHeight();

        //以下初始化一些全局变量
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidthScale = dm.widthPixels / UI_DESIGN_WIDTH;
        // Preferences must be bound before Config.getSP() is read two lines below. With nothing
        // stored, the server choice defaults to true for release and -1 for the local server.
        Config.setSharedPreferences(getApplicationContext());
        Config.setApplicationContext(getApplicationContext());
        Config.changeToReleaseServer(Config.getSP().getBoolean("is_Release_Server", true), Config.getSP().getInt("Local_Server", -1));

        jpushInit();
        Log.d("jpush", "极光推送返回 ：JPushInterface.getRegistrationID(this) =  " + JPushInterface.getRegistrationID(this));
        // The id is stored only when non-empty, because registration may not have produced one yet
        // right after init.
        if(JPushInterface.getRegistrationID(this).length()>0){
            Config.setDeviceToken(JPushInterface.getRegistrationID(this));
            Config.getSP().edit().putString("deviceToken_tag", Config.getDeviceToken()).commit();
        }

        try {
            String pName = this.getPackageName();
            PackageInfo pinfo = getPackageManager().getPackageInfo(pName, PackageManager.GET_CONFIGURATIONS);
            String versionName = pinfo.versionName;
            Config.setVersion(versionName);
            Config.setVersionCode(pinfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, a fixed fallback version and code are recorded so
            // Config still holds a version.
            Config.setVersion("0.62.01");
            Config.setVersionCode(6);
        }
        // 初始化语音识别
        IatHelper.config(this, XUN_FEI_APPID);
        Log.d("login", "ZionApplication().oncreate() 2");
        AlarmUtil.updateDb(this);

        // Writes the flag on the first launch only; later launches find it true and write nothing.
        if (!Config.SP.getBoolean("is_default_medicine_writen", false)) {
            Config.SP.edit().putBoolean("is_default_medicine_writen", true).commit();
        }

        Log.d("login", "ZionApplication().oncreate() end");
    }

    private void jpushInit() {
        JPushInterface.init(this);
    }
// 设置透明状态栏和导航栏(仅对4.4以上版本有效)
    public static void initStatusBar(Activity activity) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = activity.getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    // 下面的Activity管理
    private static List<WeakReference<Activity>> list = new ArrayList<WeakReference<Activity>>();

    /**
     * Entries are held weakly, so a registered activity can still be garbage collected. In this
     * class, entries leave the list only through exitApplication.
     */
    public static void addActivity(Activity activity) {
        list.add(new WeakReference<Activity>(activity));
    }

    public static void exitApplication() {
        // Skips references whose activity has already been collected, then clears the list so a
        // later call starts empty.
        for (WeakReference<Activity> ref : list) {
            Activity activity = ref.get();
            if (activity != null)
                activity.finish();
        }
        list.clear();
    }

    /**
     * Filled in onCreate from the default display; both read 0 before that.
     */
    private static double width = 0, height = 0;

    public static double getWidth() {
        return width;
    }

    public static double getHeight() {
        return height;
    }
}
