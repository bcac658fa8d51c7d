/*
 * Robolectric tests that make each kind of record through the app's screens the way a user would,
 * then check that it reaches the server and comes back. tile() opens an Add-tab screen whose
 * fields are filled and saved. sync() drains the upload queue for the given type codes, and
 * pullEvent, pullExamine, pullSport and pullLab read back what the server holds, the first three
 * after deleting the local copy so that only the server's answer is seen. row() reopens a saved
 * record from the Data tab for update-and-save or for deletion through confirmDelete(). done() and
 * mine() filter the shared database by Config's current uid, and the remaining helpers drive
 * pickers, gestures, photos, dictation and the medicine catalogue.
 */
package com.elvarix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elvarix.AppRun;
import com.elvarix.R;
import com.elvarix.act.HomeActivity;
import com.elvarix.act.MedicineActivity;
import com.elvarix.act.MedicineTagListActivity;
import com.elvarix.act.VoiceInputActivity;
import com.elvarix.act.XueTangActivity;
import com.elvarix.act.XueYaActivity;
import com.elvarix.act.card.AddHbA1cActivity;
import com.elvarix.act.card.AddLabReportActivity;
import com.elvarix.act.card.AddPicReportActivity;
import com.elvarix.act.card.AddWHBMIActivity;
import com.elvarix.act.card.SportActivity;
import com.elvarix.act.widget.pickerview.WheelView;
import com.elvarix.config.Config;
import com.elvarix.helper.RemindHelper;
import com.elvarix.model.db.CheckPicReport;
import com.elvarix.model.db.DataUploadRecord;
import com.elvarix.model.db.EventZion;
import com.elvarix.model.db.FoodContent;
import com.elvarix.model.db.LabReport;
import com.elvarix.model.db.Meal;
import com.elvarix.model.db.Medicine;
import com.elvarix.model.db.MedicineDose;
import com.elvarix.net.DownloadExamineReportWork;
import com.elvarix.net.DownloadSportReportWork;
import com.elvarix.orm.DatabaseOpenHelperZion;
import com.elvarix.service.DownloadEventService;
import com.elvarix.service.UploadDataCenterIntentService;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.OnEventsChanged;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.Dao;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.Predicate;

/**
 * C1-C6, C12-C14: measurements, medicine, sport, lab and photo reports and spoken records, as a user makes them from
 * Home, edited and deleted from the day list; each kind goes up through the upload queue and comes back on a pull.
 * The helpers here serve MealTest too.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {

    /** Each context button gives its measure-time code; the first value is set by dragging the ruler. */
    @Test
    public void glucoseInEachContextTypedAndByRuler() throws Exception {
        HomeActivity home = AppRun.home();
        // A fresh glucose screen is opened for each of the ten context buttons, so the loop saves
        // ten records.
        int[] contexts = {R.id.zaocanqian, R.id.zaocanhou, R.id.wucanqian, R.id.wucanhou, R.id.wancanqian,
                R.id.wancanhou, R.id.shuiqian, R.id.yejian, R.id.yundonghou, R.id.suiji};
        for (int i = 0; i < contexts.length; i++) {
            XueTangActivity add = tile(home, 0, XueTangActivity.class);
            EditText value = (EditText) add.findViewById(R.id.xuetang_value);
            // Only the first record uses the ruler. Starting from 6.5, a leftward drag of twelve
            // 6.3 dp steps must show 7.7, that is 0.1 per step (6.5 + 12 × 0.1).
            if (i == 0) {
                value.setText("6.5");
                // The sad button sets the emotion that is checked as NotGood at the end.
                AppRun.click(add, R.id.sad);
                drag(add.findViewById(R.id.xuetang_ruler), -dp(add, 6.3f) * 12);
                assertEquals("7.7", value.getText().toString());
            } else {
                value.setText("5." + i);
            }
            AppRun.click(add, contexts[i]);
            // After each context click, exactly the clicked radio button is checked and the other
            // nine are not.
            for (int other : contexts) assertEquals(other == contexts[i], ((RadioButton) add.findViewById(other)).isChecked());
            AppRun.click(add, R.id.save);
            assertTrue(add.isFinishing());
        }
        List<EventZion> done = done(21);
        assertEquals(10, done.size());
        // The codes are matched as a multiset, each expected code being removed once from those
        // seen. Order therefore does not matter, and the two zeros need two records that store 0.
        int[] codes = {2, 3, 4, 5, 6, 7, 8, 9, 0, 0};
        List<Integer> seen = new ArrayList<>();
        for (EventZion e : done) seen.add(e.content.measure_time);
        // The cast to Integer selects List.remove(Object); remove(int) would remove by index
        // instead.
        for (int i = 0; i < 10; i++) assertTrue(seen.remove((Integer) codes[i]));
        // The ruler record is the one whose value is within 0.01 of 7.7.
        EventZion byRuler = find(done, e -> Math.abs(e.content.glycemicIndex - 7.7f) < 0.01f);
        assertEquals("NotGood", byRuler.content.emotion.status);
    }

    /** An empty value and a future time are refused; a high reading gets the goals' feedback; edit and delete from the day list reach the server. */
    @Test
    public void glucoseFeedbackEditDelete() throws Exception {
        HomeActivity home = AppRun.home();
        XueTangActivity add = tile(home, 0, XueTangActivity.class);
        EditText value = (EditText) add.findViewById(R.id.xuetang_value);
        // An empty value is refused with a toast and the screen stays open.
        value.setText("");
        AppRun.click(add, R.id.save);
        assertFalse(add.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("血糖值输入无效"));
        // A lone point, the start of a value like ".5", is taken as typed.
        value.setText(".");
        assertEquals(".", value.getText().toString());

        TextView time = (TextView) add.findViewById(R.id.time);
        String shown = time.getText().toString();
        // Moving the year wheel one item forward gives a future date, which is refused with a
        // toast while the shown time stays as it was.
        PopupWindow picker = timePicker(add, R.id.time);
        wheel(picker, R.id.year, 1);
        picker.getContentView().findViewById(R.id.btnSubmit).performClick();
        assertEquals("不要选择将来的时间", ShadowToast.getTextOfLatestToast());
        assertEquals(shown, time.getText().toString());
        // With the hour and minute wheels at item 0 the time becomes 00:00 of the day, which is
        // checked after the save.
        picker = timePicker(add, R.id.time);
        ((WheelView) picker.getContentView().findViewById(R.id.hour)).setCurrentItem(0);
        ((WheelView) picker.getContentView().findViewById(R.id.min)).setCurrentItem(0);
        picker.getContentView().findViewById(R.id.btnSubmit).performClick();

        value.setText("15.5");
        AppRun.click(add, R.id.wancanhou);
        AppRun.click(add, R.id.save);
        EventZion saved = find(done(21), e -> true);
        // The toast shown after the save must be the text RemindHelper gives for the stored
        // reading of 15.5.
        String feedback = RemindHelper.getRemind(saved);
        assertNotNull(feedback);
        assertEquals(feedback, ShadowToast.getTextOfLatestToast());
        Calendar midnight = Calendar.getInstance();
        midnight.setTimeInMillis(saved.content.getDoneTimeLong());
        // Hour × 60 + minute equals 0 only at 00:00.
        assertEquals(0, midnight.get(Calendar.HOUR_OF_DAY) * 60 + midnight.get(Calendar.MINUTE));
        sync(21);
        assertEquals(15.5f, pullEvent(saved.duid).content.glycemicIndex, 0.001f);

        // Edit from the day list: the feedback shows, update unlocks the fields, save sends the change.
        XueTangActivity view = row(home, saved.duid, XueTangActivity.class);
        TextView fankui = (TextView) view.findViewById(R.id.xuetang_fankui);
        assertEquals(View.VISIBLE, fankui.getVisibility());
        assertEquals(feedback, fankui.getText().toString());
        // A record opened from the day list is read-only until update is clicked.
        assertFalse(view.findViewById(R.id.xuetang_value).isEnabled());
        AppRun.click(view, R.id.update);
        ((EditText) view.findViewById(R.id.xuetang_value)).setText("6.1");
        AppRun.click(view, R.id.save);
        sync(21);
        assertEquals(6.1f, pullEvent(saved.duid).content.glycemicIndex, 0.001f);

        // Delete from the day list, confirmed in the dialog.
        view = row(home, saved.duid, XueTangActivity.class);
        AppRun.click(view, R.id.delete);
        confirmDelete();
        assertTrue(view.isFinishing());
        sync(21);
        // A deleted event still comes back from the event pull, flagged isDeleted, whereas the
        // examine and sport pulls below return null for one.
        assertTrue(pullEvent(saved.duid).isDeleted);
    }

    /** Blood pressure: a missing heart rate is refused; the reading with its time point, edited and deleted from the day list. */
    @Test
    public void bloodPressureRecordEditDelete() throws Exception {
        HomeActivity home = AppRun.home();
        XueYaActivity add = tile(home, 1, XueYaActivity.class);
        ((EditText) add.findViewById(R.id.xueya_shousuoya_edittext)).setText("150");
        ((EditText) add.findViewById(R.id.xueya_shuzhangya_edittext)).setText("95");
        // Systolic and diastolic values alone are refused while the heart-rate field is empty.
        AppRun.click(add, R.id.save);
        assertFalse(add.isFinishing());
        ((EditText) add.findViewById(R.id.xueya_xinlv_edittext)).setText("72");
        AppRun.click(add, R.id.xueya_type_before_lunch);
        AppRun.click(add, R.id.sad);
        AppRun.click(add, R.id.save);
        assertTrue(add.isFinishing());
        EventZion saved = find(done(22), e -> true);
        // The before-lunch button is expected to store measure_time 2.
        assertEquals(2, (int) saved.content.measure_time);
        assertEquals("NotGood", saved.content.emotion.status);
        assertEquals(RemindHelper.getRemind(saved), ShadowToast.getTextOfLatestToast());
        sync(22);
        EventZion pulled = pullEvent(saved.duid);
        assertEquals(150, (int) pulled.content.systolicPressure);
        assertEquals(72, (int) pulled.content.heartRate);

        XueYaActivity view = row(home, saved.duid, XueYaActivity.class);
        assertEquals("150", ((EditText) view.findViewById(R.id.xueya_shousuoya_edittext)).getText().toString());
        AppRun.click(view, R.id.update);
        ((EditText) view.findViewById(R.id.xueya_shousuoya_edittext)).setText("120");
        AppRun.click(view, R.id.save);
        sync(22);
        assertEquals(120, (int) pullEvent(saved.duid).content.systolicPressure);

        view = row(home, saved.duid, XueYaActivity.class);
        AppRun.click(view, R.id.delete);
        confirmDelete();
        sync(22);
        assertTrue(pullEvent(saved.duid).isDeleted);
    }

    /** HbA1c: zero and two decimals are refused; saved, edited and deleted as an examine report on the server. */
    @Test
    public void hba1cRecordEditDelete() throws Exception {
        HomeActivity home = AppRun.home();
        AddHbA1cActivity add = tile(home, 2, AddHbA1cActivity.class);
        EditText value = (EditText) add.findViewById(R.id.add_hba1c_value);
        // The field starts at 0.0, and saving that value is refused.
        assertEquals("0.0", value.getText().toString());
        AppRun.click(add, R.id.save);
        assertEquals("请输入有效糖化血红蛋白值", ShadowToast.getTextOfLatestToast());
        // A value with two decimals is refused with a different toast.
        value.setText("7.25");
        AppRun.click(add, R.id.save);
        assertEquals("请输入整数或1位小数", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        // Taken at 00:00, not now: an edit keeps that time.
        PopupWindow picker = timePicker(add, R.id.time);
        ((WheelView) picker.getContentView().findViewById(R.id.hour)).setCurrentItem(0);
        ((WheelView) picker.getContentView().findViewById(R.id.min)).setCurrentItem(0);
        picker.getContentView().findViewById(R.id.btnSubmit).performClick();
        value.setText("7.2");
        AppRun.click(add, R.id.save);
        assertTrue(add.isFinishing());
        EventZion saved = find(done(23), e -> true);
        assertEquals(7.2f, saved.content.HbA1c, 0.001f);
        sync(23);
        assertEquals(7.2f, pullExamine(saved.duid).content.HbA1c, 0.001f);

        AddHbA1cActivity view = row(home, saved.duid, AddHbA1cActivity.class);
        AppRun.click(view, R.id.update);
        ((EditText) view.findViewById(R.id.add_hba1c_value)).setText("6.8");
        AppRun.click(view, R.id.save);
        // An edit must keep the 00:00 time taken at creation and not reset it to the time of the
        // edit.
        assertEquals(saved.content.getDoneTimeDisplay(), db().getEventZionDao().queryForId(saved.duid).content.getDoneTimeDisplay());
        sync(23);
        assertEquals(6.8f, pullExamine(saved.duid).content.HbA1c, 0.001f);

        view = row(home, saved.duid, AddHbA1cActivity.class);
        AppRun.click(view, R.id.delete);
        confirmDelete();
        // Locally the event is kept with isDeleted set; after the sync the examine pull returns
        // null for it.
        assertTrue(db().getEventZionDao().queryForId(saved.duid).isDeleted);
        sync(23);
        assertNull(pullExamine(saved.duid));
    }

    /** The first-day "measure HbA1c" task in the day list opens with dictation: the spoken value fills the field and saving completes the task. */
    @Test
    public void hba1cTaskByDictation() throws Exception {
        HomeActivity home = AppRun.home();
        // This user's type-23 event that is not yet done is the first-day task, and opened from
        // its row the screen shows the dictation button.
        EventZion task = find(db().getEventZionDao().queryForEq("type", 23), e -> Config.getUid().equals(e.uid) && !e.content.isDone);
        AddHbA1cActivity add = row(home, task.duid, AddHbA1cActivity.class);
        assertEquals(View.VISIBLE, add.findViewById(R.id.yuyin_start).getVisibility());
        // The system property sets the words the recognizer hands back; the wait then polls until
        // the value field shows 6.2.
        System.setProperty("iflytek.standin.heard", "糖化血红蛋白6.2");
        AppRun.click(add, R.id.yuyin_start);
        EditText value = add.findViewById(R.id.add_hba1c_value);
        AppRun.waitFor(() -> "6.2".equals(value.getText().toString()));
        AppRun.click(add, R.id.save);
        assertTrue(add.isFinishing());
        EventZion done = db().getEventZionDao().queryForId(task.duid);
        assertTrue(done.content.isDone);
        assertEquals(6.2f, done.content.HbA1c, 0.01f);
        // Completing the task turns Config's HbA1c state off.
        assertFalse(Config.getHba1cState());
    }

    /** Height and weight show the BMI; bad input is refused; the weight goes up as an examine report, the height to the profile. */
    @Test
    public void heightWeightBmiRecordEditDelete() throws Exception {
        HomeActivity home = AppRun.home();
        AddWHBMIActivity add = tile(home, 8, AddWHBMIActivity.class);
        EditText height = (EditText) add.findViewById(R.id.add_bmi_height), weight = (EditText) add.findViewById(R.id.add_bmi_weight);
        height.setText("");
        AppRun.click(add, R.id.save);
        assertEquals("请输入有效身高", ShadowToast.getTextOfLatestToast());
        height.setText("170");
        // With the height given, the over-precise weight draws the weight's own toast.
        weight.setText("65.25");
        AppRun.click(add, R.id.save);
        assertEquals("体重请输入整数或1位小数", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        weight.setText("65");
        // The BMI shown is 65 / 1.70² = 65 / 2.89 ≈ 22.49, rounded to one decimal as 22.5.
        assertEquals("22.5", ((TextView) add.findViewById(R.id.add_bmi_value)).getText().toString());
        // Weighed at 00:00, not now: opening the record again keeps that time.
        PopupWindow picker = timePicker(add, R.id.time);
        ((WheelView) picker.getContentView().findViewById(R.id.hour)).setCurrentItem(0);
        ((WheelView) picker.getContentView().findViewById(R.id.min)).setCurrentItem(0);
        picker.getContentView().findViewById(R.id.btnSubmit).performClick();
        AppRun.click(add, R.id.save);
        assertTrue(add.isFinishing());
        EventZion saved = find(done(25), e -> true);
        assertEquals(65f, saved.content.weight, 0.001f);
        // Saving also writes the height into the profile that Config holds.
        assertEquals(170f, Config.getUserInfo().getHeight(), 0.001f);
        AddWHBMIActivity view = row(home, saved.duid, AddWHBMIActivity.class);
        AppRun.click(view, R.id.update);
        // Update then save with no change must leave the 00:00 done time untouched.
        AppRun.click(view, R.id.save);
        assertEquals(saved.content.getDoneTime(), find(done(25), e -> true).content.getDoneTime());
        sync(25);
        assertEquals(65f, pullExamine(saved.duid).content.weight, 0.001f);

        view = row(home, saved.duid, AddWHBMIActivity.class);
        assertEquals("22.5", ((TextView) view.findViewById(R.id.add_bmi_value)).getText().toString());
        AppRun.click(view, R.id.update);
        ((EditText) view.findViewById(R.id.add_bmi_weight)).setText("70.5");
        AppRun.click(view, R.id.save);
        sync(25);
        assertEquals(70.5f, pullExamine(saved.duid).content.weight, 0.001f);

        view = row(home, saved.duid, AddWHBMIActivity.class);
        AppRun.click(view, R.id.delete);
        confirmDelete();
        sync(25);
        assertNull(pullExamine(saved.duid));
    }

    /** Medicine: two picked from the catalogue with doses set; insulin from the insulin tag only; the shortcut offers what was taken. */
    @Test
    public void medicineAndInsulinFromCatalogue() throws Exception {
        HomeActivity home = AppRun.home();
        MedicineActivity med = tile(home, 3, MedicineActivity.class);
        PopupWindow picker = timePicker(med, R.id.time);
        wheel(picker, R.id.year, 1);
        picker.getContentView().findViewById(R.id.btnSubmit).performClick();
        assertEquals("不要选择将来的时间", ShadowToast.getTextOfLatestToast());
        // pickMedicine returns the duid of the item picked, here the first and then the second
        // under the tag.
        assertEquals("M0001", pickMedicine(med, "口服降糖药", 0));
        assertEquals("M0002", pickMedicine(med, "口服降糖药", 1));
        ViewGroup doses = (ViewGroup) med.findViewById(R.id.medicine_dose_area);
        assertEquals(2, doses.getChildCount());
        // One tap on + for the first dose gives the 1.5 that the pulled record shows.
        doses.getChildAt(0).findViewById(R.id.medicine_inc).performClick();
        EditText second = (EditText) doses.getChildAt(1).findViewById(R.id.medicine_dose);
        // A third decimal is cut off as it is typed, leaving 2.34.
        second.setText("2.345");
        assertEquals("2.34", second.getText().toString());
        AppRun.click(med, R.id.save);
        assertTrue(med.isFinishing());
        EventZion taken = find(done(31), e -> true);
        sync(31);
        List<MedicineDose> pulled = new ArrayList<>(pullEvent(taken.duid).content.medicine);
        assertEquals(2, pulled.size());
        assertEquals(1.5f, find(pulled, d -> "M0001".equals(d.duid)).amountTaken, 0.001f);
        assertEquals(2.34f, find(pulled, d -> "M0002".equals(d.duid)).amountTaken, 0.001f);

        MedicineActivity insulin = tile(home, 4, MedicineActivity.class);
        // pickMedicine also asserts that the insulin tag list has only two rows.
        assertEquals("M0004", pickMedicine(insulin, "胰岛素", 0));
        ((ViewGroup) insulin.findViewById(R.id.medicine_dose_area)).getChildAt(0).findViewById(R.id.medicine_inc).performClick();
        AppRun.click(insulin, R.id.save);
        EventZion shot = find(done(32), e -> true);
        // One tap on + gives an insulin dose of 2.
        assertEquals(2f, shot.content.medicine.iterator().next().amountTaken, 0.001f);
        sync(32);
        assertEquals("M0004", pullEvent(shot.duid).content.medicine.iterator().next().duid);

        // The next time, what was taken before is offered as a shortcut.
        MedicineActivity again = tile(home, 3, MedicineActivity.class);
        ViewGroup common = (ViewGroup) again.findViewById(R.id.medicine_common_use_medi_dose);
        assertTrue(common.getChildCount() > 0);
        // Tapping the first shortcut adds a single dose row; the wait allows that row to appear
        // later.
        common.getChildAt(0).performClick();
        ViewGroup area = (ViewGroup) again.findViewById(R.id.medicine_dose_area);
        AppRun.waitFor(() -> area.getChildCount() == 1);
    }

    /** Sport: a future start is refused; intensity and a picked duration are saved, edited and deleted through the sport API. */
    @Test
    public void sportRecordEditDelete() throws Exception {
        HomeActivity home = AppRun.home();
        SportActivity add = tile(home, 7, SportActivity.class);
        PopupWindow picker = timePicker(add, R.id.time);
        wheel(picker, R.id.year, 1);
        picker.getContentView().findViewById(R.id.btnSubmit).performClick();
        assertEquals("不要选择将来的时间", ShadowToast.getTextOfLatestToast());
        // Heavy is expected to be stored as intensity 2, and light (below) as 0.
        AppRun.click(add, R.id.sport_heavy);
        // The anytime button opens the duration picker; the wheel positions set below are expected
        // to give the 80 minutes asserted after the save, with no fixed-duration radio checked.
        AppRun.click(add, R.id.sport_anytime);
        PopupWindow duration = shadowOf(add.getApplication()).getLatestPopupWindow();
        ((WheelView) duration.getContentView().findViewById(R.id.options1)).setCurrentItem(1);
        ((WheelView) duration.getContentView().findViewById(R.id.options2)).setCurrentItem(20);
        duration.getContentView().findViewById(R.id.btnSubmit).performClick();
        assertFalse(((RadioButton) add.findViewById(R.id.sport_30m)).isChecked());
        AppRun.click(add, R.id.save);
        assertTrue(add.isFinishing());
        EventZion saved = find(done(40), e -> true);
        assertEquals(80, (int) saved.content.sport_duration);
        assertEquals(2, (int) saved.content.sport_intencity);
        sync(40);
        assertEquals(80, (int) pullSport(saved.duid).content.sport_duration);

        SportActivity view = row(home, saved.duid, SportActivity.class);
        assertTrue(((RadioButton) view.findViewById(R.id.sport_anytime)).isChecked());
        // Only the intensity changed: the picked 80 minutes stay.
        AppRun.click(view, R.id.update);
        AppRun.click(view, R.id.sport_medium);
        AppRun.click(view, R.id.save);
        assertEquals(80, (int) find(done(40), e -> true).content.sport_duration);

        view = row(home, saved.duid, SportActivity.class);
        AppRun.click(view, R.id.update);
        // Choosing 45 minutes and light replaces both the picked duration and the intensity.
        AppRun.click(view, R.id.sport_45m);
        AppRun.click(view, R.id.sport_light);
        AppRun.click(view, R.id.save);
        sync(40);
        EventZion edited = pullSport(saved.duid);
        assertEquals(45, (int) edited.content.sport_duration);
        assertEquals(0, (int) edited.content.sport_intencity);

        view = row(home, saved.duid, SportActivity.class);
        AppRun.click(view, R.id.delete);
        confirmDelete();
        sync(40);
        assertNull(pullSport(saved.duid));
    }

    /** Speaking: nothing understood adds nothing; then each kind the voice screen takes, accepted (one rejected), synced, Home on the Data tab. */
    @Test
    public void voiceRecordsOfEachKind() throws Exception {
        HomeActivity home = AppRun.home();
        // Words that match no record kind give a hint toast and no result rows, and going back
        // then returns RESULT_CANCELED.
        VoiceInputActivity idle = speak(home, "今天天气不错");
        assertEquals("请您按照上面所示的例子来说", ShadowToast.getTextOfLatestToast());
        assertEquals(0, heard(idle).getCount());
        idle.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(idle).getResultCode());

        VoiceInputActivity voice = speak(home, "早餐后血糖7.8，感觉挺好");
        String[] more = {"血压130/85，心率72", "糖化血红蛋白6.5", "身高1米75，体重70公斤", "服用二甲双胍500毫克",
                "打了门冬胰岛素8单位", "慢跑30分钟", "血糖9.9"};
        for (String words : more) speakAgain(voice, words);
        // The first utterance plus seven more make eight result rows.
        assertEquals(8, heard(voice).getCount());
        // The bare glucose reading at row 7 is cancelled. Each accept removes its row, so tapping
        // ok on row 0 seven times accepts the other seven, leaving a single type-21 record.
        tap(voice, 7, R.id.item_voice_cancel);
        for (int i = 0; i < 7; i++) tap(voice, 0, R.id.item_voice_ok);
        speakAgain(voice, "午餐吃了米饭200克和鸡蛋100克");
        // Once the list is empty, a new utterance brings it back to exactly one row.
        AppRun.waitFor(() -> heard(voice).getCount() == 1);
        tap(voice, 0, R.id.item_voice_ok);
        // An evening hour without a meal word is dinner.
        speakAgain(voice, "18点吃了米饭200克");
        AppRun.waitFor(() -> heard(voice).getCount() == 1);
        assertEquals(Meal.TYPE_SUPPER, ((Meal) heard(voice).getItem(0)).type);
        tap(voice, 0, R.id.item_voice_cancel);
        // A meal said with a reading: each shows once.
        speakAgain(voice, "午餐吃了米饭200克，血糖6.1");
        // The wait ends when the last row is a Meal, and the same utterance must then give exactly
        // two rows. They are cancelled last one first so that index 0 stays valid.
        AppRun.waitFor(() -> heard(voice).getCount() > 0 && heard(voice).getItem(heard(voice).getCount() - 1) instanceof Meal);
        assertEquals(2, heard(voice).getCount());
        tap(voice, 1, R.id.item_voice_cancel);
        tap(voice, 0, R.id.item_voice_cancel);
        voice.onBackPressed();
        // Leaving after at least one accept returns RESULT_OK; passed back to Home, it shows the
        // Data tab.
        assertEquals(Activity.RESULT_OK, shadowOf(voice).getResultCode());
        shadowOf(home).receiveResult(voice.getIntent(), Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.getFragmentManager().findFragmentByTag(String.valueOf(R.id.home_tab_data)).isVisible());

        EventZion glucose = find(done(21), e -> true);
        // measure_time 3 and the Great emotion both come from the words of the first utterance.
        assertEquals(3, (int) glucose.content.measure_time);
        assertEquals("Great", glucose.content.emotion.status);
        assertEquals(1, done(21).size());
        assertEquals(85, (int) find(done(22), e -> true).content.diastolicPressure);
        assertEquals(6.5f, find(done(23), e -> true).content.HbA1c, 0.01f);
        EventZion body = find(done(25), e -> true);
        assertEquals(70f, body.content.weight, 0.01f);
        assertEquals(175f, body.content.height, 0.01f);
        assertEquals("二甲双胍", find(done(31), e -> true).content.medicine.iterator().next().name);
        assertEquals(8f, find(done(32), e -> true).content.medicine.iterator().next().amountTaken, 0.01f);
        assertEquals(30, (int) find(done(40), e -> true).content.sport_duration);
        Meal meal = AppRun.waitFor(() -> mine(db().getMealDao()));
        assertEquals(Meal.TYPE_LUNCH, meal.type);
        assertEquals(2, meal.getFood().size());
        // The sync covers every type code that the accepted records queue, including 94 and 700.
        sync(21, 22, 23, 25, 31, 32, 40, 94, 700);
        assertEquals(7.8f, pullEvent(glucose.duid).content.glycemicIndex, 0.01f);
        assertEquals(6.5f, pullExamine(find(done(23), e -> true).duid).content.HbA1c, 0.01f);
        assertEquals(30, (int) pullSport(find(done(40), e -> true).duid).content.sport_duration);
    }

    /** Lab report: nothing chosen, then an empty result, is refused; two groups with their items, a photo, edited and deleted from the day list. */
    @Test
    public void labReportWithGroupsItemsAndPhoto() throws Exception {
        HomeActivity home = AppRun.home();
        sync(103);
        AddLabReportActivity add = tile(home, 5, AddLabReportActivity.class);
        // Saving with no group chosen is refused.
        AppRun.click(add, R.id.save);
        assertEquals("请将信息补充完整后再试。", ShadowToast.getTextOfLatestToast());
        AppRun.click(add, R.id.add_lab_group);
        AlertDialog groups = (AlertDialog) ShadowDialog.getLatestDialog();
        // Choosing the first two groups in the dialog gives a title joined by "; " and seven item
        // rows.
        groups.getListView().performItemClick(null, 0, 0);
        groups.getListView().performItemClick(null, 1, 1);
        groups.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("血常规; 尿常规", add.<TextView>findViewById(R.id.add_lab_group_title).getText().toString());
        ViewGroup rows = add.findViewById(R.id.act_add_lab_content_area);
        assertEquals(7, rows.getChildCount());
        // The first six rows get 5.0 to 5.3 and then two text results, leaving the seventh empty
        // so that saving is refused. Row 2 holds 5.2, which the pull finds under item_id 103.
        for (int i = 0; i < 6; i++) ((EditText) rows.getChildAt(i).findViewById(R.id.value)).setText(i < 4 ? "5." + i : "阴性");
        AppRun.click(add, R.id.save);
        assertFalse(add.isFinishing());
        ((EditText) rows.getChildAt(6).findViewById(R.id.value)).setText("阴性");
        PopupWindow picker = timePicker(add, R.id.time);
        wheel(picker, R.id.year, 1);
        picker.getContentView().findViewById(R.id.btnSubmit).performClick();
        assertEquals("不要选择将来的时间", ShadowToast.getTextOfLatestToast());
        // A camera photo goes into the first slot, and the pulled report must carry that one
        // image.
        photo(add, R.id.view_add_pic_01, 0);
        AppRun.click(add, R.id.save);
        assertTrue(add.isFinishing());
        // mine yields null until the user has exactly one lab report, so the wait returns it once
        // it is saved.
        LabReport saved = AppRun.waitFor(() -> mine(db().getLabReportDao()));
        sync(104);
        LabReport pulled = pullLab(saved.duid);
        assertEquals(2, pulled.getGroups().size());
        assertEquals(7, pulled.items.size());
        assertEquals(1, pulled.images.size());
        assertEquals("5.2", find(new ArrayList<>(pulled.items), i -> "103".equals(i.item_id)).value);

        AddLabReportActivity view = row(home, saved.duid, AddLabReportActivity.class);
        ViewGroup shown = view.findViewById(R.id.act_add_lab_content_area);
        // Row 2 shows the 5.2 typed earlier, and it is edited to 140.
        assertEquals("5.2", ((EditText) shown.getChildAt(2).findViewById(R.id.value)).getText().toString());
        AppRun.click(view, R.id.update);
        ((EditText) shown.getChildAt(2).findViewById(R.id.value)).setText("140");
        AppRun.click(view, R.id.save);
        assertTrue(view.isFinishing());
        sync(104);
        assertEquals("140", find(new ArrayList<>(pullLab(saved.duid).items), i -> "103".equals(i.item_id)).value);

        view = row(home, saved.duid, AddLabReportActivity.class);
        AppRun.click(view, R.id.delete);
        confirmDelete();
        assertTrue(view.isFinishing());
        sync(104);
        assertNull(pullLab(saved.duid));
    }

    /** The photo-only check report, started directly: an item but no photo is refused; with two photos it goes up and comes back as a picture report. */
    @Test
    public void photoCheckReport() throws Exception {
        // The screen opens its own DB helper on this run's files; Config's static one may still be an earlier test's.
        Config.releaseDatabaseHelper();
        AppRun.home();
        // The screen is opened by a direct intent rather than through a tile.
        AddPicReportActivity add = AppRun.open(AddPicReportActivity.class, new Intent(RuntimeEnvironment.getApplication(), AddPicReportActivity.class));
        AppRun.click(add, R.id.cb_exam_xuechanggui);
        AppRun.click(add, R.id.cb_exam_gangongneng);
        // Clicking the second check box unchecks the first, so only the liver-function check
        // remains; it is stored as the checkTag LiverFunction.
        assertFalse(add.<CheckBox>findViewById(R.id.cb_exam_xuechanggui).isChecked());
        AppRun.click(add, R.id.bt_save);
        // The toast is awaited rather than read at once, since the refusal may be shown later.
        AppRun.waitFor(() -> "请将信息补充完整后再试。".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(add.isFinishing());
        photo(add, R.id.view_add_pic_01, 0);
        photo(add, R.id.view_add_pic_02, 1);
        AppRun.click(add, R.id.bt_save);
        AppRun.waitFor(add::isFinishing);
        CheckPicReport saved = mine(db().getCheckPicReportDao());
        assertEquals("LiverFunction", saved.checkTag);
        sync(60);
        db().getCheckPicReportDao().delete(saved);
        // The id none matches no event. The call only runs the examine pull, which is expected to
        // restore the deleted picture report as well.
        pullExamine("none");
        CheckPicReport pulled = db().getCheckPicReportDao().queryForEq("unique_identifier", saved.unique_identifier).get(0);
        assertEquals("LiverFunction", pulled.checkTag);
        // picUrl holds the photo URLs joined by '#', so two photos give two parts.
        assertEquals(2, pulled.picUrl.split("#").length);
    }

    // ---- helpers

    static DatabaseOpenHelperZion db() {
        return Config.getDatabaseHelper(RuntimeEnvironment.getApplication());
    }

    /** Taps tile n of the Add tab's grid and opens the screen it starts. */
    static <A extends Activity> A tile(HomeActivity home, int n, Class<A> type) throws Exception {
        AppRun.click(home, R.id.home_tab_add);
        // The Add tab's fragment is found by a tag equal to the tab id written as a string.
        // AppRun.next returns the activity of the given type that was started from Home.
        Fragment add = home.getFragmentManager().findFragmentByTag(String.valueOf(R.id.home_tab_add));
        GridView grid = (GridView) add.getView().findViewById(R.id.add_grid_view);
        grid.performItemClick(null, n, n);
        return AppRun.next(home, type);
    }

    /** Taps the Data tab's row of the record with this id and opens the screen it starts. */
    static <A extends Activity> A row(HomeActivity home, String duid, Class<A> type) throws Exception {
        AppRun.click(home, R.id.home_tab_data);
        Fragment data = home.getFragmentManager().findFragmentByTag(String.valueOf(R.id.home_tab_data));
        ListView list = (ListView) data.getView().findViewById(R.id.data_list);
        int at = AppRun.waitFor(() -> {
            // A pull may land between the day's read and its notice: the day is read again, as the next notice does.
            ((OnEventsChanged) data).onEventsChanged();
            // The wait returns the index of the first row whose id matches. EventZion, LabReport
            // and Meal rows are matched by duid and FoodContent rows by uid, and null keeps the
            // wait going.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof EventZion && duid.equals(((EventZion) item).duid)
                        || item instanceof LabReport && duid.equals(((LabReport) item).duid)
                        || item instanceof Meal && duid.equals(((Meal) item).duid)
                        || item instanceof FoodContent && duid.equals(((FoodContent) item).uid)) return i;
            }
            return null;
        });
        list.performItemClick(null, at, at);
        return AppRun.next(data.getActivity(), type);
    }

    /** Long-press on the Add tab opens the voice screen, which listens at once; the stand-in hears the words. */
    static VoiceInputActivity speak(HomeActivity home, String words) throws Exception {
        // The property is set before the long press because the screen starts listening as soon as
        // it opens.
        System.setProperty("iflytek.standin.heard", words);
        home.findViewById(R.id.home_tab_add).performLongClick();
        VoiceInputActivity voice = AppRun.next(home, VoiceInputActivity.class);
        AppRun.waitFor(() -> words.equals(voice.<TextView>findViewById(R.id.voice_in_result_txt).getText().toString()));
        return voice;
    }

    /** Holds the microphone and lets go, the stand-in hearing the words. */
    static void speakAgain(VoiceInputActivity voice, String words) throws Exception {
        System.setProperty("iflytek.standin.heard", words);
        View mic = voice.findViewById(R.id.voice_in_mic);
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point, 500 ms apart, make a press and release on the microphone.
        mic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        mic.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 5, 5, 0));
        AppRun.waitFor(() -> words.equals(voice.<TextView>findViewById(R.id.voice_in_result_txt).getText().toString()));
    }

    static Adapter heard(VoiceInputActivity voice) {
        // The rows of this adapter are the records recognized from speech.
        return voice.<ListView>findViewById(R.id.voice_in_result_list).getAdapter();
    }

    /** Taps a button on the result row at n. */
    static void tap(VoiceInputActivity voice, int n, int button) {
        ListView list = voice.findViewById(R.id.voice_in_result_list);
        // getView builds a fresh row view for position n, and the click goes to its button. Idling
        // then runs the updates the click posts.
        list.getAdapter().getView(n, null, list).findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the photo slot, chooses camera (0) or gallery (1), and hands back a picture as that app would. */
    static void photo(Activity activity, int slot, int way) throws Exception {
        AppRun.click(activity, slot);
        ListView ways = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_select_photo_listview);
        ways.performItemClick(null, way, way);
        // getNextStartedActivity removes and returns the intent that the chosen way started.
        Intent asked = shadowOf(activity).getNextStartedActivity();
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // Each way gets its own fill colour, so the two pictures differ.
        picture.eraseColor(way == 0 ? 0xff2ed3c8 : 0xfff16c95);
        if (way == 0) {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.getAction());
            // The camera way writes the picture to the EXTRA_OUTPUT path and returns no data. The
            // gallery way returns the URI of a temporary file that holds the picture.
            Uri out = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            write(picture, new File(out.getPath()));
            shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);
        } else {
            assertEquals(Intent.ACTION_PICK, asked.getAction());
            File chosen = File.createTempFile("gallery", ".jpg");
            write(picture, chosen);
            shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void write(Bitmap picture, File file) throws Exception {
        // The parent folders are created first, since the camera's output path may not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** The screen that was opened for a result finished; its result goes back to the one that opened it. */
    static void back(Activity caller, Activity opened) {
        assertTrue(opened.isFinishing());
        // The result code and intent the opened screen set are handed back to the caller, as
        // Android does when a screen started for a result finishes.
        shadowOf(caller).receiveResult(opened.getIntent(), shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** From the medicine screen, opens the catalogue, taps the tag, then the medicine at n, and hands the choice back; its duid. */
    static String pickMedicine(MedicineActivity med, String tag, int n) throws Exception {
        AppRun.click(med, R.id.medicine_add_more);
        MedicineTagListActivity list = AppRun.next(med, MedicineTagListActivity.class);
        ListView rows = (ListView) list.findViewById(R.id.food_list);
        AppRun.waitFor(() -> rows.getAdapter().getCount() > 1);
        int at = -1;
        // The tag row is searched in every row except the last; the last match wins, and at stays
        // -1 when no row matches.
        for (int i = 0; i < rows.getAdapter().getCount() - 1; i++)
            if (tag.equals(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.text_name_item_medicine)).getText().toString())) at = i;
        if (tag.equals("胰岛素")) assertEquals(2, rows.getAdapter().getCount());
        rows.performItemClick(null, at, at);
        // After the tag tap the list's rows become Medicine items, and position n is then picked.
        AppRun.waitFor(() -> rows.getAdapter().getItem(0) instanceof Medicine);
        Medicine chosen = (Medicine) rows.getAdapter().getItem(n);
        rows.performItemClick(null, n, n);
        back(med, list);
        return chosen.duid;
    }

    static PopupWindow timePicker(Activity activity, int id) {
        AppRun.click(activity, id);
        // The time field's click opens a popup, which is taken as the application's latest popup
        // window.
        return shadowOf(activity.getApplication()).getLatestPopupWindow();
    }

    static void wheel(PopupWindow picker, int id, int by) {
        WheelView w = (WheelView) picker.getContentView().findViewById(id);
        // Moves the wheel by the given number of items; on the year wheel, +1 gives next year.
        w.setCurrentItem(w.getCurrentItem() + by);
    }

    static void confirmDelete() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.button_ok_dialog_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int dp(Activity a, float dp) {
        // Converts dp to pixels, rounding by truncation after adding 0.5: at density 2, 6.3 dp
        // gives 12.6 + 0.5 = 13.1, that is 13 px, so the ruler drag moves -156 px.
        return (int) (dp * a.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** A finger drag by dx pixels across the view. */
    static void drag(View view, float dx) {
        long t = SystemClock.uptimeMillis();
        // Down at x = 200, y = 10, then a move and an up at 200 + dx, each 10 ms apart, so a
        // negative dx drags left.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200 + dx, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200 + dx, 10, 0));
    }

    /** The signed-in user's one record of this table (earlier tests' users share the DB); null unless exactly one. */
    static <T> T mine(Dao<T, ?> dao) throws Exception {
        // The database also holds rows of earlier tests' users, so the rows are filtered by the
        // current uid, and anything other than exactly one yields null.
        List<T> list = dao.queryForEq("uid", Config.getUid());
        return list.size() == 1 ? list.get(0) : null;
    }

    /** The signed-in user's done, not deleted events of a type. */
    static List<EventZion> done(int type) throws Exception {
        List<EventZion> out = new ArrayList<>();
        for (EventZion e : db().getEventZionDao().queryForEq("type", type))
            if (Config.getUid().equals(e.uid) && !e.isDeleted && e.content != null && e.content.isDone) out.add(e);
        return out;
    }

    static <T> T find(List<T> list, Predicate<T> p) {
        // Throws AssertionError so that the test fails at the lookup itself.
        for (T t : list) if (p.test(t)) return t;
        throw new AssertionError("not found");
    }

    /** Runs the upload queue as Android runs the started IntentService, until no record of these types is left. */
    static void sync(int... types) throws Exception {
        // onStartCommand is called with a null intent, as for a sticky restart. The wait then
        // holds until the user has no queued record of any listed type, so an empty list of types
        // returns at once.
        Robolectric.buildIntentService(UploadDataCenterIntentService.class).create().get().onStartCommand(null, 0, 1);
        AppRun.waitFor(() -> {
            for (DataUploadRecord up : db().getDataUploadRecordDao().queryForEq("uid", Config.getUid()))
                for (int type : types) if (up.type == type) return false;
            return true;
        });
    }

    /** Forgets the local copy and pulls the examine reports back through DownloadExamineReportWork; null when the server has none. */
    static EventZion pullExamine(String duid) throws Exception {
        // The local copy is deleted first, so queryForId can only return what the pull stores. The
        // window starts one day ago.
        db().getEventZionDao().deleteById(duid);
        boolean[] done = {false};
        new DownloadExamineReportWork(RuntimeEnvironment.getApplication()) {
            @Override
            public void OnReceivedData(String result) {
                // handleResult stores the reply before the flag is raised, so the read after the
                // wait sees the rows.
                handleResult(result);
                done[0] = true;
            }
        }.go(System.currentTimeMillis() - 86400000L, -1);
        AppRun.waitFor(() -> done[0]);
        return db().getEventZionDao().queryForId(duid);
    }

    /** Asks the server for the lab reports changed since long ago (the app's lab report query); null when it has none with this duid. */
    static LabReport pullLab(String duid) throws Exception {
        String[] reply = {null};
        // Asks for every lab report changed since a fixed early timestamp and parses the reply's
        // content field as a list of LabReport objects.
        DataExchangeUtil.queryLabReport(result -> reply[0] = result, Config.getVersion(), DuidUtil.getPid(), Config.getToken(), "2000-01-01 00:00:00");
        List<LabReport> reports = new Gson().fromJson(new JSONObject(AppRun.waitFor(() -> reply[0])).getString("content"),
                new TypeToken<List<LabReport>>() {
                }.getType());
        for (LabReport r : reports) if (duid.equals(r.duid)) return r;
        return null;
    }

    /** Forgets the local copy and pulls the sport records back through DownloadSportReportWork; null when the server has none. */
    static EventZion pullSport(String duid) throws Exception {
        db().getEventZionDao().deleteById(duid);
        boolean[] done = {false};
        new DownloadSportReportWork(RuntimeEnvironment.getApplication()) {
            @Override
            public void OnReceivedData(String result) {
                handleResult(result);
                done[0] = true;
            }
        }.go(-1, -1);
        AppRun.waitFor(() -> done[0]);
        return db().getEventZionDao().queryForId(duid);
    }

    /** Forgets the local copy and pulls the day's events back through DownloadEventService. */
    static EventZion pullEvent(String duid) throws Exception {
        db().getEventZionDao().deleteById(duid);
        // DownloadEventService is started with an empty intent. The wait holds until the row
        // exists, so unlike the other pulls this one does not return null.
        Robolectric.buildService(DownloadEventService.class, new Intent()).create().startCommand(0, 1);
        return AppRun.waitFor(() -> db().getEventZionDao().queryForId(duid));
    }
}
