/*
 * Drives the time and options popup pickers inside a Robolectric activity and checks what reaches
 * their listeners. Each test builds a popup through a helper that wires the listener to write into
 * a field. It then turns wheels found by id in the popup's content view, clicks the submit or
 * cancel button and asserts on that field. The fields picked and options are shared by every test
 * in the class, so a test sets them to null before it checks that cancel reports nothing.
 */
package com.elvarix.act.widget.pickerview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;

import com.elvarix.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/** The popup pickers hand what their wheels show to the listener when confirmed, and nothing when cancelled. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PickerPopupTest {
    /**
     * Host activity for the popups, rebuilt before each test.
     */
    private Activity activity;
    /**
     * Last calendar handed to the time listener; stays null when nothing was reported.
     */
    private Calendar picked;
    /**
     * Last three option indices handed to the options listener, in wheel order.
     */
    private int[] options;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Builds a time popup of the given type preset to the year, zero-based month m0, day, hour and
     * minute. Calendar.set leaves the seconds as getInstance found them, which ymdhm ignores. The
     * range 1900 to 2100 covers every year these tests set.
     */
    private TimePopupWindow timePopup(TimePopupWindow.Type type, int y, int m0, int d, int h, int min) {
        TimePopupWindow pw = new TimePopupWindow(activity, type);
        Calendar c = Calendar.getInstance();
        c.set(y, m0, d, h, min);
        pw.setTime(c);
        pw.setRange(1900, 2100);
        pw.setOnTimeSelectListener(new TimePopupWindow.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Calendar cal) {
                picked = cal;
            }
        });
        return pw;
    }

    /**
     * Looks a wheel up by id in the popup's content view; both popup kinds pass through here
     * because the calls hand them over as PopupWindow.
     */
    private static WheelView wheel(android.widget.PopupWindow pw, int id) {
        return (WheelView) pw.getContentView().findViewById(id);
    }

    private static void confirm(android.widget.PopupWindow pw) {
        pw.getContentView().findViewById(R.id.btnSubmit).performClick();
    }

    /**
     * Adds 1 to the month because Calendar months are zero-based, so m0 = 2 prints as 03.
     */
    private static String ymdhm(Calendar c) {
        return String.format("%d-%02d-%02d %02d:%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    @Test
    public void timePopupReportsTheWheelsTime() {
        // Month index 2 is March, so the untouched preset 1950, 2, 7, 9, 5 must come back as
        // 1950-03-07 09:05.
        TimePopupWindow pw = timePopup(TimePopupWindow.Type.ALL, 1950, 2, 7, 9, 5);
        confirm(pw);
        assertEquals("1950-03-07 09:05", ymdhm(picked));

        // turning wheels changes what is reported; the day follows the month (2024 is a leap year)
        pw = timePopup(TimePopupWindow.Type.ALL, 2024, 0, 31, 9, 5);
        // Starting from January 31, month index 1 (February) is expected to report day 29. Hour
        // index 21 reports hour 21, so hour items count from 0.
        wheel(pw, R.id.month).setCurrentItem(1);
        wheel(pw, R.id.hour).setCurrentItem(21);
        confirm(pw);
        assertEquals("2024-02-29 21:05", ymdhm(picked));
    }

    @Test
    public void timePopupTypesShowTheirWheelsAndKeepTheRest() {
        // HOURS_MINS hides the year wheel, yet the reported date keeps the preset 2024-06-01;
        // minute index 45 reports minute 45.
        TimePopupWindow pw = timePopup(TimePopupWindow.Type.HOURS_MINS, 2024, 5, 1, 7, 30);
        assertEquals(View.GONE, wheel(pw, R.id.year).getVisibility());
        wheel(pw, R.id.min).setCurrentItem(45);
        confirm(pw);
        assertEquals("2024-06-01 07:45", ymdhm(picked));

        // YEAR_MONTH_DAY hides the hour wheel, and the expected 00:00 shows the time part comes
        // back zeroed rather than as the preset 07:30.
        pw = timePopup(TimePopupWindow.Type.YEAR_MONTH_DAY, 2024, 5, 1, 7, 30);
        assertEquals(View.GONE, wheel(pw, R.id.hour).getVisibility());
        confirm(pw);
        assertEquals("2024-06-01 00:00", ymdhm(picked));

        // Cleared first so the value from the confirm above cannot satisfy assertNull.
        picked = null;
        pw.getContentView().findViewById(R.id.btnCancel).performClick();
        assertNull(picked);
    }

    /**
     * Builds an options popup whose listener packs the three reported indices into options.
     */
    private OptionsPopupWindow optionsPopup() {
        OptionsPopupWindow pw = new OptionsPopupWindow(activity);
        pw.setOnoptionsSelectListener(new OptionsPopupWindow.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                options = new int[]{options1, option2, options3};
            }
        });
        return pw;
    }

    @Test
    public void optionsPopupReportsLinkedChoices() {
        OptionsPopupWindow pw = optionsPopup();
        // Two first-column items, each with its own second list, and for each second item its own
        // third list: a1 has units 片 and 克, a2 has 粒, and b1 has U.
        pw.setPicker(new ArrayList<String>(Arrays.asList("片剂", "胰岛素")),
                new ArrayList<ArrayList<String>>(Arrays.asList(
                        new ArrayList<String>(Arrays.asList("a1", "a2")),
                        new ArrayList<String>(Arrays.asList("b1")))),
                new ArrayList<ArrayList<ArrayList<String>>>(Arrays.asList(
                        new ArrayList<ArrayList<String>>(Arrays.asList(
                                new ArrayList<String>(Arrays.asList("片", "克")),
                                new ArrayList<String>(Arrays.asList("粒")))),
                        new ArrayList<ArrayList<String>>(Arrays.asList(
                                new ArrayList<String>(Arrays.asList("U")))))),
                true);
        // Index 1 in the third wheel is 克 under a1; confirm reports indices, not strings.
        pw.setSelectOptions(0, 0, 1);
        confirm(pw);
        assertEquals("[0, 0, 1]", Arrays.toString(options));

        // the second and third wheels follow the first
        wheel(pw, R.id.options1).setCurrentItem(1);
        // Once the first wheel moves to 1, the second wheel's first item is b1 and the third's is
        // U. Confirming then reports [1, 0, 0], so the lower wheels restart at index 0.
        assertEquals("b1", wheel(pw, R.id.options2).getAdapter().getItem(0));
        assertEquals("U", wheel(pw, R.id.options3).getAdapter().getItem(0));
        confirm(pw);
        assertEquals("[1, 0, 0]", Arrays.toString(options));

        // one column
        pw = optionsPopup();
        // The one-list overload gives a single column, so the second wheel is hidden and only
        // options[0] is checked.
        pw.setPicker(new ArrayList<String>(Arrays.asList("a", "b", "c")));
        pw.setSelectOptions(2);
        assertEquals(View.GONE, wheel(pw, R.id.options2).getVisibility());
        confirm(pw);
        assertEquals(2, options[0]);

        // Reset so a stale [2, …] cannot pass the cancel check.
        options = null;
        pw.getContentView().findViewById(R.id.btnCancel).performClick();
        assertNull(options);
    }
}
