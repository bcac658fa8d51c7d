/*
 * Robolectric tests that drive the Doctor tab as a user would: tap a row on the tab's fragment,
 * then take the activity it opened with AppRun.next. Server-side events (doctor replies, plans,
 * reports, ended consultations) are queued on AppRun.server() and reach the app only when push()
 * broadcasts a push message with a trigger and runs the download service. Messages the user sends
 * go through the upload queue, which say() drains. Loading is asynchronous, so results are polled
 * with AppRun.waitFor. Chat-related screens are collected in chatScreens and destroyed after each
 * test.
 */
package com.elvarix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elvarix.AppRun;
import com.elvarix.R;
import com.elvarix.act.DoctorInfoActivity;
import com.elvarix.act.DoctorQARecordListActivity;
import com.elvarix.act.DoctorQaActivity;
import com.elvarix.act.DoctorQaRecordDetailActivity;
import com.elvarix.act.DoctorRecomendActivity;
import com.elvarix.act.DoctorReportActivity;
import com.elvarix.act.HomeActivity;
import com.elvarix.act.LoginActivity;
import com.elvarix.act.MyTaskActivity;
import com.elvarix.act.NotifySettingActivity;
import com.elvarix.act.PayForDoctorServiceActivity;
import com.elvarix.act.PersonalInfoActivity;
import com.elvarix.act.ReportReceiveSettingActivity;
import com.elvarix.act.TreatmentItemActivity;
import com.elvarix.act.WebViewActivity;
import com.elvarix.config.Config;
import com.elvarix.service.DownloadCommunicationRecordAndChatService;
import com.elvarix.service.UploadDataCenterIntentService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import cn.jpush.android.api.JPushInterface;

/** H1-H9: the Doctor tab, doctors' profiles, buying a service, chatting, tasks and reports. */
@RunWith(RobolectricTestRunner.class)
public class DoctorTest {

    /** Chat screens opened here; Config's listener lists outlive a test, so they are destroyed after it as Android would. */
    private final List<Activity> chatScreens = new ArrayList<>();

    @After
    public void destroyChatScreens() {
        // Screens are destroyed in the order they were added, whether or not they already
        // finished; screens the tests never add, such as the profile or pay screens, are not
        // touched here.
        for (Activity a : chatScreens) new Instrumentation().callActivityOnDestroy(a);
    }

    /** H1, H2: my doctor's card; the doctor's reply, report and plan light their badges, opening a row clears its own; my doctor's profile. */
    @Test
    public void doctorTabBadgesAndMyDoctor() throws Exception {
        HomeActivity home = AppRun.home();
        // tab() also waits until the doctor's name has loaded, so the text and badges below are
        // read after the first load.
        View tab = tab(home);
        assertEquals("医生助手 医生", text(tab, R.id.frag_home_doctor_name));
        // The order is chat, report, plan; the code below indexes this array as badges[0..2] in
        // that order.
        int[] badges = {R.id.frag_home_doctor_qa_newMessage_alert, R.id.frag_home_doctor_newReport_alert, R.id.frag_home_doctor_newTask_alert};
        // Checking "not VISIBLE" lets either GONE or INVISIBLE pass, whichever the fragment uses
        // for a hidden badge.
        for (int b : badges) assertNotEquals(View.VISIBLE, tab.findViewById(b).getVisibility());
        String uid = Config.getUid();
        // Queued on the server only; the app sees nothing until a push starts the pull.
        AppRun.server().queueDoctorReply(uid, "记得测餐后血糖");
        AppRun.server().sendPlan(uid, "晨起血糖", "BloodGlucose");
        push("unread_sms");
        push("send_report");
        push("release_plan");
        // The pulls run asynchronously, so this waits on the chat badge and then checks the report
        // badge directly.
        AppRun.waitFor(() -> tab.findViewById(badges[0]).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, tab.findViewById(badges[1]).getVisibility());
        // Opening the chat row must clear only the chat badge, so the report badge is checked
        // again right after.
        tab.findViewById(R.id.line_doctor_qa).performClick();
        assertNotEquals(View.VISIBLE, tab.findViewById(badges[0]).getVisibility());
        assertEquals(View.VISIBLE, tab.findViewById(badges[1]).getVisibility());
        chatScreens.add(AppRun.next(home, DoctorQaActivity.class));

        // The plan's badge lights on the open tab as the plan arrives, and is read again when the tab starts.
        AppRun.waitFor(() -> tab.findViewById(badges[2]).getVisibility() == View.VISIBLE);
        // start() is typed as a plain Activity, so it is cast; a new HomeActivity builds a new
        // fragment, which reads the plan flag when it starts rather than on a push.
        HomeActivity again = (HomeActivity) AppRun.start();
        View tab2 = tab(again);
        assertEquals(View.VISIBLE, tab2.findViewById(badges[2]).getVisibility());

        // My own doctor's profile: no quota, no buying; the helper has no clinic hours.
        DoctorInfoActivity mine = row(again, R.id.line_doctor_info, DoctorInfoActivity.class);
        // The decor view lets text() find any id in the whole window.
        View v = mine.getWindow().getDecorView();
        assertEquals("医生助手 医生", text(v, R.id.act_doctor_info_name));
        assertEquals("擅长领域：使用帮助、记录解读", text(v, R.id.act_doctor_be_good_at));
        // The service area holds the quota and buying controls and the visiting area holds clinic
        // hours; both are hidden for the user's own helper doctor.
        assertEquals(View.GONE, v.findViewById(R.id.doctor_info_service_area).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.doctor_info_visiting_area).getVisibility());
    }

    /** H4, H2, H3: doctors sorted by title and searched by name; one's clinic hours; its price list, the order and the unpaid answer; a doctor without prices. */
    @Test
    public void recommendedDoctorBuyService() throws Exception {
        HomeActivity home = AppRun.home();
        DoctorRecomendActivity recommend = row(home, R.id.line_doctor_recommend, DoctorRecomendActivity.class);
        ListView list = doctors(recommend);
        // With three doctors the count is 4 because the footer row counts too; every count below
        // includes it.
        assertEquals(4, list.getAdapter().getCount()); // three doctors and the footer row
        assertEquals("王丽", name(list, 0));
        assertEquals("陈明", name(list, 1));
        assertEquals("陈静", name(list, 2));
        EditText search = (EditText) recommend.findViewById(R.id.doctor_recomend_name);
        // "陈" matches 陈明 and 陈静, so the count is 2 + footer = 3, and 陈明 sorts first.
        search.setText("陈");
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("陈明", name(list, 0));
        // No doctor matches "张", so only the footer is left: count 1.
        search.setText("张");
        assertEquals(1, list.getAdapter().getCount());
        // Clearing the filter restores the full list, so position 0 is 王丽 again for the click
        // below.
        search.setText("");

        list.performItemClick(null, 0, 0);
        DoctorInfoActivity info = AppRun.next(recommend, DoctorInfoActivity.class);
        assertEquals("王丽", text(info.getWindow().getDecorView(), R.id.act_doctor_info_name));
        // The visiting area appears only after the clinic hours have loaded, so the schedule is
        // read after that.
        AppRun.waitFor(() -> info.findViewById(R.id.doctor_info_visiting_area).getVisibility() == View.VISIBLE);
        // The schedule view's private mMarks is read through reflection. The first index is the
        // part of the day and the second the weekday, with column 1 for Monday: [0][1] and [0][3]
        // are Monday and Wednesday mornings, while [1][1] (Monday afternoon) and [0][2] (Tuesday
        // morning) stay false.
        boolean[][] marks = ReflectionHelpers.getField(info.findViewById(R.id.doctor_info_work_form), "mMarks");
        assertTrue(marks[0][1] && marks[0][3]); // Monday and Wednesday mornings
        assertFalse(marks[1][1] || marks[0][2]);
        AppRun.click(info, R.id.doctor_info_service_buy);
        PayForDoctorServiceActivity pay = AppRun.next(info, PayForDoctorServiceActivity.class);
        View p = pay.getWindow().getDecorView();
        assertEquals("王丽 私人医生服务", text(p, R.id.doctor_pay_service_name));
        RadioGroup options = (RadioGroup) pay.findViewById(R.id.doctor_pay_service_opt_group);
        AppRun.waitFor(() -> options.getChildCount() == 8); // title, services, option and divider for each of two
        // With nothing picked yet, the total shows the first option's price.
        assertEquals("20.0元", text(p, R.id.doctor_pay_service_total_money));
        ((RadioButton) options.getChildAt(6)).setChecked(true);
        // The children run title, services, option, divider for each service (0-3, then 4-7), so
        // child 6 is the second service's option, and picking it raises the total to 200.0元.
        assertEquals("200.0元", text(p, R.id.doctor_pay_service_total_money));
        AppRun.click(pay, R.id.doctor_pay_service_submit);
        // The order path first shows the "进入支付宝过程 " toast and then ends with the failure toast.
        // The wait is on the last toast, and showedToast confirms the earlier one.
        AppRun.waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowToast.showedToast("进入支付宝过程 "));

        // Position 2 is 陈静, whose profile has no price list.
        list.performItemClick(null, 2, 2);
        DoctorInfoActivity other = AppRun.next(recommend, DoctorInfoActivity.class);
        AppRun.click(other, R.id.doctor_info_service_buy);
        PayForDoctorServiceActivity none = AppRun.next(other, PayForDoctorServiceActivity.class);
        AppRun.waitFor(() -> "该医生没有付费信息。".equals(ShadowToast.getTextOfLatestToast()));
        // The toast count is taken before submitting; an unchanged count shows that submit did
        // nothing.
        int toasts = ShadowToast.shownToastCount();
        AppRun.click(none, R.id.doctor_pay_service_submit); // nothing to choose: no order
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    /** H2: a trial account is told to bind a phone instead of buying. */
    @Test
    public void trialAccountMayNotBuy() throws Exception {
        HomeActivity trial = trialHome();
        DoctorRecomendActivity recommend = row(trial, R.id.line_doctor_recommend, DoctorRecomendActivity.class);
        doctors(recommend).performItemClick(null, 1, 1);
        DoctorInfoActivity info = AppRun.next(recommend, DoctorInfoActivity.class);
        AppRun.click(info, R.id.doctor_info_service_buy);
        // No activity was started, so the pay screen is refused before it opens.
        assertNull(shadowOf(info).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("绑定手机"));
    }

    /** H5: an empty message is refused; sent messages are uploaded; the doctor's reply arrives through the unread pull. */
    @Test
    public void chatWithMyDoctor() throws Exception {
        HomeActivity home = AppRun.home();
        DoctorQaActivity qa = row(home, R.id.line_doctor_qa, DoctorQaActivity.class);
        chatScreens.add(qa);
        assertEquals("医生助手 医生", text(qa.getWindow().getDecorView(), R.id.header_title));
        ListView list = (ListView) qa.findViewById(R.id.doctor_qa_list);
        TextView box = (TextView) qa.findViewById(R.id.doctor_qa_chatBox);
        // An empty box gets an error on the box itself, and no row is added.
        AppRun.click(qa, R.id.doctor_qa_send);
        assertEquals("请您输入内容！", String.valueOf(box.getError()));
        assertEquals(0, list.getAdapter().getCount());
        say(qa, "早餐后血糖 9.1");
        say(qa, "需要调整用药吗");
        assertEquals(2, list.getAdapter().getCount());
        // After each send the box is cleared.
        assertEquals("", box.getText().toString());
        AppRun.server().queueDoctorReply(Config.getUid(), "先控制饮食");
        push("unread_sms");
        AppRun.waitFor(() -> list.getAdapter().getCount() == 3);
        // The user's rows are prefixed with the user's name and the doctor's with the doctor's;
        // chat() reads whichever content view the row holds.
        assertEquals("Alice: 早餐后血糖 9.1", chat(list, 0));
        assertEquals("医生助手 医生: 先控制饮食", chat(list, 2));
    }

    /** H6: a conversation the doctor ended is listed beside the open one, and its messages open read-only. */
    @Test
    public void pastConversations() throws Exception {
        HomeActivity home = AppRun.home();
        DoctorQaActivity qa = row(home, R.id.line_doctor_qa, DoctorQaActivity.class);
        chatScreens.add(qa);
        say(qa, "第一次咨询");
        AppRun.server().queueDoctorReply(Config.getUid(), "第一次回答");
        push("unread_sms");
        ListView current = (ListView) qa.findViewById(R.id.doctor_qa_list);
        // Two rows: the user's question and the doctor's reply.
        AppRun.waitFor(() -> current.getAdapter().getCount() == 2);
        AppRun.server().endConsultation(Config.getUid());
        push("end_record");
        // Waits until no record of this patient with state 1 remains, which shows the end_record
        // pull has closed the open conversation in the local database.
        AppRun.waitFor(() -> Config.getDatabaseHelper(qa).getCommunicationRecordDao().queryBuilder().where()
                .eq("patient_id", Config.getUid()).and().eq("state", 1).query().isEmpty());
        // A message sent after the end opens a second conversation, so the history lists two.
        say(qa, "第二次咨询");
        qa.findViewById(R.id.header_right).performClick();
        DoctorQARecordListActivity history = AppRun.next(qa, DoctorQARecordListActivity.class);
        ListView records = (ListView) history.findViewById(R.id.my_medicine_listview);
        assertEquals(2, records.getAdapter().getCount());
        assertTrue(text(history.getWindow().getDecorView(), R.id.header_title).endsWith("共2条"));
        // The loop keeps the last row whose name lacks "进行中" (in progress); that row is the ended
        // conversation.
        int ended = -1;
        for (int i = 0; i < 2; i++)
            if (!text(records.getAdapter().getView(i, null, records), R.id.item_list_doctor_qa_record_name).contains("进行中")) ended = i;
        records.getAdapter().getView(ended, null, records).performClick();
        DoctorQaRecordDetailActivity detail = AppRun.next(history, DoctorQaRecordDetailActivity.class);
        chatScreens.add(history);
        chatScreens.add(detail);
        // A hidden input area makes the ended conversation read-only.
        assertEquals(View.GONE, detail.findViewById(R.id.act_doctor_qa_input_area).getVisibility());
        ListView chats = (ListView) detail.findViewById(R.id.doctor_qa_list);
        assertEquals(2, chats.getAdapter().getCount());
        String both = chat(chats, 0) + "|" + chat(chats, 1);
        assertTrue(both.contains("Alice: 第一次咨询") && both.contains("医生助手 医生: 第一次回答"));
    }

    /** H7: the doctor's plans arrive waiting; one is refused, one accepted then ended; each opens its screen by its step's type. */
    @Test
    public void tasksFromTheDoctor() throws Exception {
        HomeActivity home = AppRun.home();
        AppRun.server().sendPlan(Config.getUid(), "晨起血糖", "BloodGlucose");
        AppRun.server().sendPlan(Config.getUid(), "二甲双胍", "Medicine");
        push("release_plan");
        // Config.getDoesHaveNewPlan is set by the plan pull; the task screen is opened only after
        // it is set.
        AppRun.waitFor(Config::getDoesHaveNewPlan);
        MyTaskActivity tasks = row(home, R.id.line_doctor_mytask, MyTaskActivity.class);
        ListView list = (ListView) tasks.findViewById(R.id.frame_task_thisweek);
        AppRun.waitFor(() -> list.getAdapter().getCount() == 2);
        // Rows are found by title because their order is not fixed here.
        View glucose = task(list, "晨起血糖"), medicine = task(list, "二甲双胍");
        // shown() checks the buttons and their containers, not just the buttons' own flags.
        assertTrue(shown(glucose, R.id.item_list_my_task_accept) && shown(glucose, R.id.item_list_my_task_deny));
        assertEquals("拒绝", text(glucose, R.id.item_list_my_task_deny));

        glucose.findViewById(R.id.item_list_my_task_button).performClick();
        // The step type chooses the screen: BloodGlucose opens the notify settings and is passed
        // on as the "type" extra.
        assertEquals("BloodGlucose", AppRun.next(tasks, NotifySettingActivity.class).getIntent().getStringExtra("type"));
        medicine.findViewById(R.id.item_list_my_task_button).performClick();
        // The Medicine type opens the treatment screen instead.
        AppRun.next(tasks, TreatmentItemActivity.class);

        medicine.findViewById(R.id.item_list_my_task_deny).performClick();
        AppRun.waitFor(() -> "您已拒绝计划：二甲双胍".equals(ShadowToast.getTextOfLatestToast()));
        glucose.findViewById(R.id.item_list_my_task_accept).performClick();
        AppRun.waitFor(() -> "您已成功接受计划：晨起血糖".equals(ShadowToast.getTextOfLatestToast()));
        // The refused plan is gone, and only the accepted one remains.
        assertEquals(1, list.getAdapter().getCount());
        View accepted = task(list, "晨起血糖");
        assertFalse(accepted.findViewById(R.id.item_list_my_task_accept).isEnabled());
        // Once a plan is accepted, the deny button turns into an end button and accepting is
        // disabled.
        assertEquals("结束", text(accepted, R.id.item_list_my_task_deny));
        accepted.findViewById(R.id.item_list_my_task_deny).performClick();
        AppRun.waitFor(() -> "您已结束计划：晨起血糖".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, list.getAdapter().getCount());
        // Ending the last plan also clears the new-plan flag.
        assertFalse(Config.getDoesHaveNewPlan());
        AppRun.click(tasks, R.id.header_left);
        // Going back lands on Home with tab index 1 selected.
        assertEquals(1, AppRun.next(tasks, HomeActivity.class).getIntent().getIntExtra("tab_index_selected", 0));
    }

    /** H8, H9: with no report yet the app says so; the doctor's reports each open their page; the receiving setting shows the e-mail typed. */
    @Test
    public void doctorReportsAndReceiveSetting() throws Exception {
        HomeActivity home = AppRun.home();
        DoctorReportActivity none = row(home, R.id.line_doctor_report, DoctorReportActivity.class);
        AppRun.waitFor(() -> "当前没有医生的报告，请您稍后再查。".equals(ShadowToast.getTextOfLatestToast()));
        // The empty screen is finished so that the next row tap opens a new screen, which loads
        // the reports pushed below.
        none.finish();
        AppRun.server().addReport(Config.getUid(), "三月血糖小结", "空腹血糖平稳。");
        AppRun.server().addReport(Config.getUid(), "四月血糖小结", "餐后偏高。");
        push("send_report");
        DoctorReportActivity reports = row(home, R.id.line_doctor_report, DoctorReportActivity.class);
        ListView list = (ListView) reports.findViewById(R.id.list_report);
        AppRun.waitFor(() -> list.getAdapter().getCount() == 2);
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("四月血糖小结", text(second, R.id.item_list_doctor_report_title));
        // Position 1 is the second report, whose view is passed along with the click.
        list.performItemClick(second, 1, 1);
        WebViewActivity page = AppRun.next(reports, WebViewActivity.class);
        String url = shadowOf((WebView) page.findViewById(R.id.act_web_view)).getLastLoadedUrl();
        // The page's URL is opened and its body read as UTF-8 to check the report's title and
        // text.
        String html = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html.contains("四月血糖小结") && html.contains("餐后偏高。"));

        AppRun.click(reports, R.id.line_report_receive_setting);
        ReportReceiveSettingActivity setting = AppRun.next(reports, ReportReceiveSettingActivity.class);
        AppRun.click(setting, R.id.line_receive_email);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_input)).setText(" me@example.com ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the dialog button posted before the label is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("me@example.com", text(setting.getWindow().getDecorView(), R.id.tv_receive_email));
    }

    // ---- helpers

    private static View tab(HomeActivity home) throws Exception {
        AppRun.click(home, R.id.home_tab_doctor);
        // The fragment's tag is the tab button's id as a string.
        Fragment f = home.getFragmentManager().findFragmentByTag(String.valueOf(R.id.home_tab_doctor));
        // The name ends in " 医生" only after the doctor has loaded, so the returned view is filled.
        AppRun.waitFor(() -> text(f.getView(), R.id.frag_home_doctor_name).endsWith(" 医生"));
        return f.getView();
    }

    /**
     * The Doctor tab is selected again on each call, so a row can be opened even after another tab
     * was shown.
     */
    private static <A extends Activity> A row(HomeActivity home, int id, Class<A> type) throws Exception {
        tab(home).findViewById(id).performClick();
        return AppRun.next(home, type);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static ListView doctors(DoctorRecomendActivity recommend) throws Exception {
        ListView list = (ListView) recommend.findViewById(R.id.list_doctors);
        // More than one row means at least one doctor beside the footer has loaded.
        AppRun.waitFor(() -> list.getAdapter().getCount() > 1);
        return list;
    }

    private static String name(ListView list, int n) {
        return text(list.getAdapter().getView(n, null, list), R.id.item_doctor_info_name);
    }

    /** A trial account from the login screen's "try" button, through the profile to Home. */
    private static HomeActivity trialHome() throws Exception {
        // With no signed-in session, start() is expected to open the login screen, hence the cast.
        LoginActivity login = (LoginActivity) AppRun.start();
        AppRun.click(login, R.id.login_try_button);
        PersonalInfoActivity profile = AppRun.next(login, PersonalInfoActivity.class);
        ((EditText) profile.findViewById(R.id.ev_real_name)).setText("Trial");
        AppRun.click(profile, R.id.radio_person_male);
        AppRun.click(profile, R.id.tv_people_bothday);
        PopupWindow picker = shadowOf(profile.getApplication()).getLatestPopupWindow();
        // The birthday picker is confirmed with whatever date it shows by default.
        picker.getContentView().findViewById(R.id.btnSubmit).performClick();
        AppRun.click(profile, R.id.cb_diabete_type_2);
        AppRun.click(profile, R.id.bt_have_done);
        return AppRun.next(profile, HomeActivity.class);
    }

    /** Types a message, sends it and lets the upload queue post it. */
    private static void say(DoctorQaActivity qa, String message) throws Exception {
        ((TextView) qa.findViewById(R.id.doctor_qa_chatBox)).setText(message);
        AppRun.click(qa, R.id.doctor_qa_send);
        // The send only queues the message; running the upload service posts it.
        AppRun.runServices(UploadDataCenterIntentService.class);
        // The send counts as done once no upload record of type 80 is left for this user.
        AppRun.waitFor(() -> Config.getDatabaseHelper(qa).getDataUploadRecordDao().queryBuilder().where()
                .eq("uid", Config.getUid()).and().eq("type", 80).query().isEmpty());
    }

    private static String chat(ListView list, int n) {
        View v = list.getAdapter().getView(n, null, list);
        TextView t = (TextView) v.findViewById(R.id.item_list_qa_doctor_content);
        // Doctor rows hold the doctor content view; any other row is read as a user row.
        return (t != null ? t : (TextView) v.findViewById(R.id.item_list_qa_user_content)).getText().toString();
    }

    /** The view and every parent up to the row are visible. */
    private static boolean shown(View row, int id) {
        // The walk stops at the row, so the row's own visibility is not checked; the id must lie
        // inside the row.
        for (View v = row.findViewById(id); v != row; v = (View) v.getParent())
            if (v.getVisibility() != View.VISIBLE) return false;
        return true;
    }

    private static View task(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (title.equals(text(v, R.id.item_list_my_task_title))) return v;
        }
        // A missing title fails the test at once, instead of returning null and failing later.
        throw new AssertionError("no task " + title);
    }

    /** The push service's broadcast of a message with this trigger; the chat pulls it starts run. */
    private static void push(String trigger) {
        Intent i = new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED");
        // The extra holds JSON with the trigger only; for example, push("end_record") sends
        // {"trigger":"end_record"}.
        i.putExtra(JPushInterface.EXTRA_EXTRA, "{\"trigger\":\"" + trigger + "\"}");
        RuntimeEnvironment.getApplication().sendBroadcast(i);
        // The broadcast is delivered on the main looper, so it is idled before the download
        // service is run.
        shadowOf(Looper.getMainLooper()).idle();
        AppRun.runServices(DownloadCommunicationRecordAndChatService.class);
    }
}
