/*
 * Drives the whole app under Robolectric through AppRun against the stub server: the guide leads
 * to login, a user signs up, the stored name is checked, and each Home tab is opened in turn. A
 * second start then checks that the saved session skips login.
 */
package com.elvarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;

import com.elvarix.act.HomeActivity;
import com.elvarix.act.LoginActivity;
import com.elvarix.act.frag.HomeAddFrag;
import com.elvarix.act.frag.HomeDataFrag;
import com.elvarix.act.frag.HomeDoctorFrag;
import com.elvarix.act.frag.HomeKnowledgeFrag;
import com.elvarix.act.frag.HomeMeFrag;
import com.elvarix.config.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: the guide, then register, log in and reach Home; started again, the saved session goes straight Home. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void guideRegisterLoginHomeThenStraightHome() throws Exception {
        // The cast fails if the guide leads anywhere other than Login.
        LoginActivity login = (LoginActivity) AppRun.start();
        HomeActivity home = AppRun.signUp(login, "alice01");
        assertEquals("alice01", Config.getUserName());
        int[] tabs = {R.id.home_tab_data, R.id.home_tab_doctor, R.id.home_tab_find, R.id.home_tab_mine, R.id.home_tab_add};
        Class<?>[] frags = {HomeDataFrag.class, HomeDoctorFrag.class, HomeKnowledgeFrag.class, HomeMeFrag.class, HomeAddFrag.class};
        for (int i = 0; i < tabs.length; i++) {
            AppRun.click(home, tabs[i]);
            // Home tags each tab's fragment with its button id as text.
            Fragment shown = home.getFragmentManager().findFragmentByTag(String.valueOf(tabs[i]));
            // isVisible also requires the fragment to be added and not hidden, so this checks that
            // the tab is actually showing.
            assertTrue(frags[i].isInstance(shown) && shown.isVisible());
            System.out.println("tab: " + frags[i].getSimpleName());
        }

        // Started again: the saved session goes from the guide straight to Home.
        assertTrue(AppRun.start() instanceof HomeActivity);
    }
}
