package com.elvarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ViewFlipper;

import com.elvarix.act.HomeActivity;
import com.elvarix.act.LoginActivity;
import com.elvarix.act.frag.HomeAddFrag;
import com.elvarix.act.frag.HomeDataFrag;
import com.elvarix.act.frag.HomeDoctorFrag;
import com.elvarix.act.frag.HomeKnowledgeFrag;
import com.elvarix.act.frag.HomeMeFrag;
import com.elvarix.config.Config;
import com.elvarix.act.PersonalInfoActivity;
import com.elvarix.act.RegisterActivity;
import com.elvarix.act.UserGuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The start: the guide, then register, log in and reach Home; started again, the saved session goes straight Home. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void guideRegisterLoginHomeThenStraightHome() throws Exception {
        StubServer server = AppRun.server();
        UserGuideActivity guide = Robolectric.buildActivity(UserGuideActivity.class).setup().get();
        ViewFlipper flipper = guide.findViewById(R.id.welcome_flipper);
        System.out.println("screen: UserGuideActivity, " + flipper.getChildCount() + " pages");
        flipper.getChildAt(3).performClick();
        LoginActivity login = AppRun.next(guide, LoginActivity.class);
        System.out.println("screen: LoginActivity");
        AppRun.click(login, R.id.login_register_button);
        RegisterActivity register = AppRun.next(login, RegisterActivity.class);
        System.out.println("screen: RegisterActivity");
        ((EditText) register.findViewById(R.id.register_telphone)).setText("13800138000");
        AppRun.click(register, R.id.register_request);
        String code = AppRun.waitFor(() -> server.lastCode("13800138000"));
        ((EditText) register.findViewById(R.id.register_confirm_code)).setText(code);
        ((EditText) register.findViewById(R.id.register_confirm_username)).setText("alice01");
        ((EditText) register.findViewById(R.id.register_confirm_password)).setText("secret99");
        AppRun.click(register, R.id.register_done);
        PersonalInfoActivity profile = AppRun.next(register, PersonalInfoActivity.class);
        System.out.println("screen: PersonalInfoActivity");
        ((EditText) profile.findViewById(R.id.ev_real_name)).setText("Alice");
        AppRun.click(profile, R.id.radio_person_female);
        AppRun.click(profile, R.id.tv_people_bothday);
        PopupWindow picker = org.robolectric.Shadows.shadowOf(profile.getApplication()).getLatestPopupWindow();
        picker.getContentView().findViewById(R.id.btnSubmit).performClick();
        AppRun.click(profile, R.id.cb_diabete_type_2);
        AppRun.click(profile, R.id.bt_have_done);
        HomeActivity home = AppRun.next(profile, HomeActivity.class);
        System.out.println("screen: HomeActivity, signed in as " + Config.getUserName());
        int[] tabs = {R.id.home_tab_data, R.id.home_tab_doctor, R.id.home_tab_find, R.id.home_tab_mine, R.id.home_tab_add};
        Class<?>[] frags = {HomeDataFrag.class, HomeDoctorFrag.class, HomeKnowledgeFrag.class, HomeMeFrag.class, HomeAddFrag.class};
        for (int i = 0; i < tabs.length; i++) {
            AppRun.click(home, tabs[i]);
            Fragment shown = home.getFragmentManager().findFragmentByTag(String.valueOf(tabs[i]));
            assertTrue(frags[i].isInstance(shown) && shown.isVisible());
            System.out.println("tab: " + frags[i].getSimpleName());
        }
        assertEquals("alice01", Config.getUserName());

        // Started again: the saved session goes from the guide straight to Home.
        UserGuideActivity again = Robolectric.buildActivity(UserGuideActivity.class).setup().get();
        ((ViewFlipper) again.findViewById(R.id.welcome_flipper)).getChildAt(3).performClick();
        AppRun.next(again, HomeActivity.class);
        System.out.println("started again: HomeActivity straight from the guide");
    }
}
