package com.elvarix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.elvarix.config.Config;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import stubserver.StubServer;

/** The host's part for runs and tests: the stand-in server, the app pointed at it, and waiting on the main looper. */
public final class AppRun {
    private static StubServer server;

    private AppRun() {
    }

    /** The stand-in server of this JVM, with the app pointed at it through its custom-server setting. */
    public static StubServer server() throws Exception {
        if (server == null) {
            server = StubServer.start(0, 8081);
        }
        Config.LOCAL_DEV_M = server.getUrl();
        Config.changeToReleaseServer(false, 3);
        return server;
    }

    /** Runs the main looper until the condition holds, as the app's network answers arrive. */
    public static <T> T waitFor(Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Starts the activity the given one asked for, as Android would. */
    public static <A extends Activity> A next(Activity from, Class<A> type) throws Exception {
        Intent intent = waitFor(() -> shadowOf(from).getNextStartedActivity());
        if (!intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName());
        }
        return open(type, intent);
    }

    public static <A extends Activity> A open(Class<A> type, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
