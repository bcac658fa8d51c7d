/*
 * Robolectric tests for the check-report screens, driven through the real activities. The first
 * opens the report list from the Mine tab, fills the lab check groups by running the upload
 * service, adds two lab reports through the Add tab, then checks their order, names and dates and
 * that a tap reopens the newer one for editing. The second saves a photo report with two picked
 * pictures, opens its detail screen and the picture viewer, pages between pictures and double-taps
 * to zoom in and out. Helpers write a solid-colour PNG for the picker result, read the image
 * matrix's x scale, send a double tap, and fill in a lab report through its group dialog and date
 * wheels.
 */
package com.elvarix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elvarix.AppRun;
import com.elvarix.R;
import com.elvarix.act.HomeActivity;
import com.elvarix.act.MyCheckReportActivity;
import com.elvarix.act.MyCheckReportDetailActivity;
import com.elvarix.act.PicReviewActivity;
import com.elvarix.act.card.AddPicReportActivity;
import com.elvarix.model.db.CheckPicReport;
import com.elvarix.act.card.AddLabReportActivity;
import com.elvarix.act.widget.ZoomImageView;
import com.elvarix.act.widget.pickerview.WheelView;
import com.elvarix.config.Config;
import com.elvarix.service.UploadDataCenterIntentService;
import com.elvarix.utils.TimeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Calendar;

import javax.imageio.ImageIO;

/** G: my check reports, newest first; a photo report and its pictures zoomed. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    /** G1: with none saved the list says so; two lab reports saved list newest first, and a tap opens the report. */
    @Test
    public void checkReportsNewestFirst() throws Exception {
        // The two clicks go to the Mine tab and then its check-report row, and AppRun.next must
        // find MyCheckReportActivity started from home.
        HomeActivity home = AppRun.home();
        AppRun.click(home, R.id.home_tab_mine);
        AppRun.click(home, R.id.me_my_check_report_line);
        MyCheckReportActivity list = AppRun.next(home, MyCheckReportActivity.class);
        // Before any report is saved, the list adapter must be empty and the latest toast must
        // carry the empty-list message.
        assertEquals(0, ((ListView) list.findViewById(R.id.my_check_report_list)).getAdapter().getCount());
        assertEquals("还没有图片报告记录！", ShadowToast.getTextOfLatestToast());

        // Android runs the upload service the app started at sign-up; it pulls the lab check groups (queue type 103)
        Robolectric.buildIntentService(UploadDataCenterIntentService.class).create().get().onStartCommand(null, 0, 1);
        // addLabReport picks groups by their position in a dialog, so the group table must hold
        // rows before the first report is added. The wait checks the DAO count until it is above
        // zero.
        AppRun.waitFor(() -> Config.getDatabaseHelper(RuntimeEnvironment.getApplication()).getLabCheckGroupDao().countOf() > 0);
        // Five days back and one day back give the two reports a known order. The newer one is
        // saved second but must still head the list.
        Calendar older = Calendar.getInstance();
        older.add(Calendar.DATE, -5);
        Calendar newer = Calendar.getInstance();
        newer.add(Calendar.DATE, -1);
        // Group index 0 gets the older date and value 5.1, and group index 2 gets the newer date
        // and value 30. The expected titles below are those two groups' names, newest first.
        addLabReport(home, 0, older, "5.1");
        addLabReport(home, 2, newer, "30");

        AppRun.click(home, R.id.me_my_check_report_line);
        list = AppRun.next(home, MyCheckReportActivity.class);
        ListView rows = list.findViewById(R.id.my_check_report_list);
        assertEquals(2, rows.getAdapter().getCount());
        // Only the first 10 characters, the year-month-day part, are compared. The date wheels set
        // year, month and day but not the time of day, so the hour and minute can differ from the
        // Calendar's.
        String[][] expected = {{"肝功全部", TimeUtil.getYYYY_MM_DDHHmm(newer.getTimeInMillis())}, {"血常规", TimeUtil.getYYYY_MM_DDHHmm(older.getTimeInMillis())}};
        for (int i = 0; i < expected.length; i++) {
            // getView with a null convertView builds each row afresh from the adapter's data, so
            // the texts can be read without the ListView being laid out.
            View row = rows.getAdapter().getView(i, null, rows);
            assertEquals(expected[i][0], ((TextView) row.findViewById(R.id.check_name)).getText().toString());
            assertEquals(expected[i][1].substring(0, 10), ((TextView) row.findViewById(R.id.check_date)).getText().toString().substring(0, 10));
        }
        // Position 0 is the newer report. Clicking it must open the lab report editor with the
        // update button shown and the saved group and value filled in.
        rows.performItemClick(null, 0, 0);
        AddLabReportActivity opened = AppRun.next(list, AddLabReportActivity.class);
        assertEquals("肝功全部", ((TextView) opened.findViewById(R.id.add_lab_group_title)).getText().toString());
        assertEquals(View.VISIBLE, opened.findViewById(R.id.update).getVisibility());
        // Value 30 was typed into every item of that group, so the first item row's value field
        // must read it back.
        assertEquals("30", ((EditText) ((ViewGroup) opened.findViewById(R.id.act_add_lab_content_area)).getChildAt(0).findViewById(R.id.value)).getText().toString());
    }

    /** G2: a photo report with two pictures (from the gallery) shows them; a tap opens the viewer at that picture, which pages and zooms; an unknown report closes. */
    @Test
    public void photoReportPicturesZoomed() throws Exception {
        HomeActivity home = AppRun.home();
        // AppRun.open starts the photo report screen straight from an intent, without going
        // through a home screen tile.
        AddPicReportActivity add = AppRun.open(AddPicReportActivity.class, new Intent(home, AddPicReportActivity.class));
        // This exam box sets the report's type. The detail screen later checks the matching title
        // under check_report_name.
        add.findViewById(R.id.cb_exam_xindiantu).performClick();
        int[] slots = {R.id.view_add_pic_01, R.id.view_add_pic_02};
        for (int i = 0; i < slots.length; i++) {
            // Each slot click opens the photo-source dialog. Item 1 is the gallery choice, which
            // starts an activity for result, and the test answers it with RESULT_OK and a file URI
            // so that the slot takes the picture.
            add.findViewById(slots[i]).performClick();
            ListView ways = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_select_photo_listview);
            ways.performItemClick(null, 1, 1);
            ShadowActivity.IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
            // The two files are named ecg0.png and ecg1.png. Their colours differ, because the
            // second adds 0x40 to the red byte of the first.
            shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("ecg" + i + ".png", 0x2e7d32 + i * 0x400000))));
        }
        AppRun.click(add, R.id.bt_save);
        // Saving finishes the screen once the report is stored. Waiting on isFinishing keeps the
        // query below from reading before the save is done.
        AppRun.waitFor(add::isFinishing);
        // thumbPicFiles holds the thumbnail paths joined by '#'. Two pictures must give two
        // entries, and the viewer later shows their file names in this order.
        CheckPicReport report = Config.getDatabaseHelper(add).getCheckPicReportDao().queryForEq("uid", Config.getUid()).get(0);
        String[] files = report.thumbPicFiles.split("#");
        assertEquals(2, files.length);

        // The detail screen looks the report up by unique_identifier. The same intent is reused at
        // the end with an id that matches nothing.
        Intent show = new Intent(home, MyCheckReportDetailActivity.class).putExtra("unique_identifier", report.unique_identifier);
        MyCheckReportDetailActivity detail = AppRun.open(MyCheckReportDetailActivity.class, show);
        assertEquals("心电图", ((TextView) detail.findViewById(R.id.check_report_name)).getText().toString());
        // The report was saved today, so the shown date must equal the first 10 characters of
        // today's date in the getYYYYMMDDHHmmss format.
        assertEquals(TimeUtil.getYYYYMMDDHHmmss(System.currentTimeMillis()).substring(0, 10), ((TextView) detail.findViewById(R.id.check_report_date)).getText().toString());
        // Slot 02 holds the second picture, so its background must be a bitmap. Slot 03 has no
        // picture, so it must not.
        assertTrue(detail.findViewById(R.id.view_report_pic_02).getBackground() instanceof BitmapDrawable);
        assertFalse(detail.findViewById(R.id.view_report_pic_03).getBackground() instanceof BitmapDrawable);
        AppRun.click(detail, R.id.view_report_pic_02);
        PicReviewActivity review = AppRun.next(detail, PicReviewActivity.class);
        TextView count = review.findViewById(R.id.review_count), name = review.findViewById(R.id.review_file);
        // The counter shows position and total separated by a backslash. Opening from slot 02 puts
        // the viewer on the second picture, so the counter reads 2\2 and the name is that of
        // files[1].
        assertEquals("2\\2", count.getText().toString());
        assertEquals(new File(files[1]).getName(), name.getText().toString());
        ViewPager pager = review.findViewById(R.id.view_pager);
        // Setting the pager to item 0 in code must update both the counter and the file name,
        // giving 1\2 and the name of files[0].
        pager.setCurrentItem(0);
        assertEquals("1\\2", count.getText().toString());
        assertEquals(new File(files[0]).getName(), name.getText().toString());

        // a double tap zooms the picture in, a second one back out
        ZoomImageView page = (ZoomImageView) pager.getChildAt(0);
        assertNotNull(page.getDrawable());
        // fitted is the image matrix's x scale for the picture as first shown. One double tap must
        // double it and a second must bring it back, each within 0.01.
        float fitted = scale(page);
        doubleTap(page);
        assertEquals(2 * fitted, scale(page), 0.01f);
        doubleTap(page);
        assertEquals(fitted, scale(page), 0.01f);

        // a report that isn't there closes the screen
        show.putExtra("unique_identifier", "none");
        // With an id that matches no report, the detail activity must already be finishing right
        // after it opens.
        assertTrue(AppRun.open(MyCheckReportDetailActivity.class, show).isFinishing());
    }

    /**
     * Reads the zoom factor from the view's image matrix. getValues fills the nine values of the
     * 3x3 matrix in row order, and MSCALE_X picks the top-left one, the x scale.
     */
    private static float scale(ZoomImageView view) {
        float[] m = new float[9];
        view.getImageMatrix().getValues(m);
        return m[Matrix.MSCALE_X];
    }

    /**
     * Sends down, up, down, up at the view's centre. The first pair has down time t and the second
     * t + 100, and the event times step by 50 ms (t, t + 50, t + 100, t + 150), so the second
     * press starts 100 ms after the first. Idling the main looper then runs any work the view
     * posted before the caller reads the matrix.
     */
    private static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(i < 2 ? t : t + 100, t + 50 * i, actions[i], x, y, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A small PNG in the app's files, as a gallery would hand one back. */
    private static File picture(String name, int rgb) throws Exception {
        // A 64x48 RGB image is filled pixel by pixel with the one colour and written as PNG into
        // the app's files directory, so the picker result can point at a real file.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        // The file goes into the application's files directory, and the returned File is turned
        // into the URI the screen reads.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        ImageIO.write(image, "png", file);
        return file;
    }

    /** Adds a lab report from the Add tile: one check group, every item given the value, the check date picked. */
    private static void addLabReport(HomeActivity home, int group, Calendar when, String value) throws Exception {
        // The Add tab shows a grid, and item 5 is the lab report entry. AppRun.next then expects
        // AddLabReportActivity.
        AppRun.click(home, R.id.home_tab_add);
        ((GridView) home.findViewById(R.id.add_grid_view)).performItemClick(null, 5, 5);
        AddLabReportActivity add = AppRun.next(home, AddLabReportActivity.class);
        AppRun.click(add, R.id.add_lab_group);
        // The group dialog is an AlertDialog list. Clicking item `group` selects that group and
        // the positive button confirms it. Idling the looper lets the screen build one row per
        // check item of the group before the rows are filled.
        AlertDialog groups = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(groups).clickOnItem(group);
        groups.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup items = add.findViewById(R.id.act_add_lab_content_area);
        // Every row's value field gets the same text, so each item of the chosen group carries the
        // given value.
        for (int i = 0; i < items.getChildCount(); i++) {
            ((EditText) items.getChildAt(i).findViewById(R.id.value)).setText(value);
        }
        // The time button opens a PopupWindow of date wheels, which is taken from the
        // application's shadow as the latest one shown.
        AppRun.click(add, R.id.time);
        PopupWindow popup = shadowOf(add.getApplication()).getLatestPopupWindow();
        View v = popup.getContentView();
        ((WheelView) v.findViewById(R.id.year)).setCurrentItem(when.get(Calendar.YEAR) - 1900);
        ((WheelView) v.findViewById(R.id.month)).setCurrentItem(when.get(Calendar.MONTH));
        ((WheelView) v.findViewById(R.id.day)).setCurrentItem(when.get(Calendar.DATE) - 1);
        // Confirming the picker writes the chosen date to the report. The save click must then
        // finish the activity, and the assert stops the test here if the save failed.
        v.findViewById(R.id.btnSubmit).performClick();
        AppRun.click(add, R.id.save);
        assertTrue(add.isFinishing());
    }
}
