package com.elvarix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ViewFlipper;

import com.elvarix.act.HomeActivity;
import com.elvarix.act.LoginActivity;
import com.elvarix.act.PersonalInfoActivity;
import com.elvarix.act.RegisterActivity;
import com.elvarix.act.UserGuideActivity;
import com.elvarix.config.Config;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** The host's part for runs and tests: the stand-in server, the app pointed at it, and waiting on the main looper. */
public final class AppRun {
    private static StubServer server;
    private static int phones;
    private static int users;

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

    /** The app from its launcher: the guide's last page tapped, which leads to Login (or Home with a saved session). */
    public static Activity start() throws Exception {
        server();
        UserGuideActivity guide = Robolectric.buildActivity(UserGuideActivity.class).setup().get();
        ((ViewFlipper) guide.findViewById(R.id.welcome_flipper)).getChildAt(3).performClick();
        Intent intent = waitFor(() -> shadowOf(guide).getNextStartedActivity());
        System.out.println("screen: UserGuideActivity -> " + intent.getComponent().getShortClassName());
        return open((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    /** Registers a new account from the login screen as a user does (SMS code, verify, register, profile) and reaches Home. */
    public static HomeActivity signUp(LoginActivity login, String user) throws Exception {
        String phone = "139" + String.format("%08d", ++phones);
        click(login, R.id.login_register_button);
        RegisterActivity register = next(login, RegisterActivity.class);
        ((EditText) register.findViewById(R.id.register_telphone)).setText(phone);
        click(register, R.id.register_request);
        String code = waitFor(() -> server.lastCode(phone));
        ((EditText) register.findViewById(R.id.register_confirm_code)).setText(code);
        ((EditText) register.findViewById(R.id.register_confirm_username)).setText(user);
        ((EditText) register.findViewById(R.id.register_confirm_password)).setText("secret99");
        click(register, R.id.register_done);
        PersonalInfoActivity profile = next(register, PersonalInfoActivity.class);
        ((EditText) profile.findViewById(R.id.ev_real_name)).setText("Alice");
        click(profile, R.id.radio_person_female);
        click(profile, R.id.tv_people_bothday);
        PopupWindow picker = shadowOf(profile.getApplication()).getLatestPopupWindow();
        picker.getContentView().findViewById(R.id.btnSubmit).performClick();
        click(profile, R.id.cb_diabete_type_2);
        click(profile, R.id.bt_have_done);
        HomeActivity home = next(profile, HomeActivity.class);
        System.out.println("screens: RegisterActivity -> PersonalInfoActivity -> HomeActivity, as " + user);
        return home;
    }

    /** A new account signed in, on Home: the start, then sign-up. Each call makes another user. */
    public static HomeActivity home() throws Exception {
        return signUp((LoginActivity) start(), "user" + (++users));
    }

    /**
     * Runs the started services of these classes as Android would: intents started together reach one
     * running instance of their service, in order (an IntentService handles them one after the other).
     * Those of other classes are dropped.
     */
    @SafeVarargs
    public static void runServices(Class<? extends Service>... types) {
        Map<Class<?>, ServiceController<?>> running = new HashMap<>();
        int startId = 0;
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            for (Class<? extends Service> type : types) {
                if (type.getName().equals(i.getComponent().getClassName())) {
                    running.computeIfAbsent(type, t -> Robolectric.buildService(type).create()).withIntent(i).startCommand(0, ++startId);
                }
            }
        }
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
