/*
 * Drives the home screen's Find tab and Me tab under Robolectric, reaching each child screen by
 * clicking a view and taking the activity AppRun returns for the started intent. Checks go past
 * the UI. Article pages and the profile photo are fetched over HTTP from the URLs the app uses,
 * and edits are confirmed either by the upload table emptying or by reopening a screen and reading
 * its rows again. The profile helpers find a row by its title text, not its position, then drive
 * the dialog or date popup that the tap opens. They idle the main looper after each step so the
 * activity's handlers have run before the next check.
 */
package com.elvarix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.elvarix.AppRun;
import com.elvarix.R;
import com.elvarix.act.AboutActivity;
import com.elvarix.act.AboutAndPrivacyActivity;
import com.elvarix.act.BasicPersonInfoActivity;
import com.elvarix.act.BindEquipmentActivity;
import com.elvarix.act.CGMSActivity;
import com.elvarix.act.ChangePasswordActivity;
import com.elvarix.act.HomeActivity;
import com.elvarix.act.ManageTargetActivity;
import com.elvarix.act.MyCheckReportActivity;
import com.elvarix.act.MyEquipmentActivity;
import com.elvarix.act.MyFamilyActivity;
import com.elvarix.act.NotifySettingActivity;
import com.elvarix.act.SettingMealTimeActivity;
import com.elvarix.act.TreatScheduleActivity;
import com.elvarix.act.TreatmentActivity;
import com.elvarix.act.WebViewActivity;
import com.elvarix.act.chart.DiscoverListActivity;
import com.elvarix.act.widget.pickerview.WheelView;
import com.elvarix.config.Config;
import com.elvarix.service.UploadDataCenterIntentService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** I1-I2 and J1-J6: the Find tab's articles, and the Me tab: profile, family, devices, about. */
@RunWith(RobolectricTestRunner.class)
public class MeTest {

    /** I1, I2: the Find tab's categories; one category's articles, each opening its page; an empty category says so. */
    @Test
    public void findArticles() throws Exception {
        HomeActivity home = AppRun.home();
        AppRun.click(home, R.id.home_tab_find);
        // The tab's fragment is tagged with the tab button's id as a string, so one id both
        // selects the tab and finds its fragment.
        View find = home.getFragmentManager().findFragmentByTag(String.valueOf(R.id.home_tab_find)).getView();
        assertEquals("动态血糖", text(find, R.id.header_title));
        GridView grid = (GridView) find.findViewById(R.id.fragment_knowledge_gridview);
        // The category grid fills after the tab opens, so the test waits for all four cells before
        // reading any of them; cell 1 is the category whose articles are checked below.
        AppRun.waitFor(() -> grid.getAdapter().getCount() == 4);
        assertEquals("饮食与运动", text(grid.getAdapter().getView(1, null, grid), R.id.frag_grid_item_title));
        // A null view is enough here: performItemClick still calls the grid's item listener with
        // position 1 and id 1.
        grid.performItemClick(null, 1, 1);
        DiscoverListActivity articles = AppRun.next(home, DiscoverListActivity.class);
        assertEquals("饮食与运动", text(articles.getWindow().getDecorView(), R.id.header_title));
        ListView list = (ListView) articles.findViewById(R.id.listView);
        AppRun.waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("如何安全地运动", text(list.getAdapter().getView(1, null, list), R.id.news_list_item_title));
        list.performItemClick(null, 1, 1);
        WebViewActivity page = AppRun.next(articles, WebViewActivity.class);
        assertEquals("如何安全地运动", text(page.getWindow().getDecorView(), R.id.header_title));
        // The WebView is not rendered under Robolectric, so the shadow's last loaded URL is read
        // and fetched directly, and the page body is searched for a sentence of the article.
        String url = shadowOf((WebView) page.findViewById(R.id.act_web_view)).getLastLoadedUrl();
        String html = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html.contains("每周至少150分钟中等强度有氧运动"));

        // Cell 3 is a category with no articles, so its list stays at zero rows and a toast
        // explains why.
        grid.performItemClick(null, 3, 3);
        DiscoverListActivity empty = AppRun.next(home, DiscoverListActivity.class);
        // The empty reply arrives later than the screen opens, so the toast is waited for rather
        // than asserted at once.
        AppRun.waitFor(() -> "当前栏目没有文章，请您稍后再查。".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((ListView) empty.findViewById(R.id.listView)).getAdapter().getCount());
        // The header's title list links from the Find tab to the glucose monitoring screen; only
        // the started intent's class is checked.
        find.findViewById(R.id.view_head_title_list).performClick();
        assertEquals(CGMSActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /** J1, J6: the Me tab shows the account and name, and each row opens its screen; About and the privacy page. */
    @Test
    public void meTabRowsAboutAndPrivacy() throws Exception {
        HomeActivity home = AppRun.home();
        View me = tab(home);
        // The account label is built from Config's user name, so the check follows whichever
        // account AppRun signed in with.
        assertEquals("账号：" + Config.getUserName(), text(me, R.id.me_logon_status_username_tv));
        assertEquals("Alice", text(me, R.id.me_basic_person_info_name_tv));
        assertEquals("修改密码", text(me, R.id.txt_me_userinfo));
        // rows and screens are parallel arrays: the row at index i must start the activity at
        // index i, so a new row needs its activity at the same index.
        int[] rows = {R.id.me_basic_person_info_line, R.id.me_change_password_line, R.id.me_manage_target_line,
                R.id.me_treat_schedule, R.id.me_my_check_report_line, R.id.me_my_family, R.id.me_notify_setting,
                R.id.me_my_medicine_box, R.id.me_my_meal_time, R.id.me_my_bluetooth_device, R.id.me_about_line, R.id.me_privacy};
        Class<?>[] screens = {BasicPersonInfoActivity.class, ChangePasswordActivity.class, ManageTargetActivity.class,
                TreatScheduleActivity.class, MyCheckReportActivity.class, MyFamilyActivity.class, NotifySettingActivity.class,
                TreatmentActivity.class, SettingMealTimeActivity.class, MyEquipmentActivity.class, AboutActivity.class, AboutAndPrivacyActivity.class};
        for (int i = 0; i < rows.length; i++) {
            me.findViewById(rows[i]).performClick();
            // Robolectric's getNextStartedActivity takes the intent off the shadow's queue, so
            // each pass sees only what the latest click started.
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }

        // About shows the version; the privacy row opens the privacy and disclaimer page from the app's assets.
        AboutActivity about = row(home, R.id.me_about_line, AboutActivity.class);
        assertEquals("版本号：V" + Config.getVersion(), text(about.getWindow().getDecorView(), R.id.version_name));
        // The version text is pinned by prefix only, so a suffix on the version string does not
        // break the test.
        assertTrue(Config.getVersion().startsWith("0.96.07141200"));
        AboutAndPrivacyActivity privacy = row(home, R.id.me_privacy, AboutAndPrivacyActivity.class);
        assertEquals("隐私与免责", text(privacy.getWindow().getDecorView(), R.id.header_title));
        String url = shadowOf((WebView) privacy.findViewById(R.id.act_web_view)).getLastLoadedUrl();
        assertEquals("file:///android_asset/htm/private_no_responsible.htm", url);
        // AssetManager.read returns -1 at the end of the stream, so a first byte above zero shows
        // the asset exists and starts with data.
        assertTrue(privacy.getAssets().open("htm/private_no_responsible.htm").read() > 0);
    }

    /** J2: every field of the profile edited, uploaded and pulled back; the mistakes the screen checks are refused. */
    @Test
    public void healthProfile() throws Exception {
        HomeActivity home = AppRun.home();
        // profile() waits until the name row is filled, so the rows read below hold loaded data,
        // not placeholders.
        BasicPersonInfoActivity info = profile(home);
        type(info, "*真实姓名", "李华");
        select(info, "*性别", 0);
        date(info, "*出生日期", 1975, 6, 15);
        type(info, "所在地", "上海市");
        type(info, "家庭住址", "浦东新区1号");
        type(info, "手机", "13800001111");
        // A malformed address is refused with a toast; the valid address typed next replaces it.
        type(info, "邮箱", "not-an-email");
        assertEquals("请输入合法的邮箱！", ShadowToast.getTextOfLatestToast());
        type(info, "邮箱", "lihua@example.com");
        select(info, "*糖尿病类型", 0);
        // A diagnosis date before the birthday is refused: 1970-01-01 falls before the 1975-06-15
        // entered above.
        date(info, "确诊时间", 1970, 1, 1);
        assertEquals("确诊日期必须在生日之后", ShadowToast.getTextOfLatestToast());
        date(info, "确诊时间", 2010, 3, 1);
        // Item 3 of this single-choice list reads back as two lines in the table below, not as one
        // label.
        select(info, "合并症", 3);
        // Items 0 and 3 are ticked in the multi-choice dialog; read back, they are joined by a
        // newline.
        check(info, "并发症", 0, 3);
        type(info, "治疗方案", "二甲双胍");
        // The current height is kept so the refused negative value can be shown to leave the row
        // unchanged.
        String height = value(info, "*身高");
        type(info, "*身高", "-5");
        assertEquals(height, value(info, "*身高"));
        type(info, "*身高", "172");
        type(info, "*体重", "68.5");
        select(info, "医保类型", 0);
        // Under insurance type 0 the card number row is not in the list at all, so find returns
        // -1; choosing type 1 makes it appear.
        assertEquals(-1, find(info, "医保卡号"));
        select(info, "医保类型", 1);
        type(info, "医保卡号", "88001234");
        check(info, "冠心病", 1);
        // The upload service is run by hand, then the test waits until no upload record of type 25
        // remains for this user, which shows the queued profile edit has left the local table.
        AppRun.runServices(UploadDataCenterIntentService.class);
        AppRun.waitFor(() -> Config.getDatabaseHelper(info).getDataUploadRecordDao().queryBuilder().where()
                .eq("uid", Config.getUid()).and().eq("type", 25).query().isEmpty());
        // Finishing this screen makes the next profile() open a new instance that loads the stored
        // profile.
        info.finish();

        BasicPersonInfoActivity again = profile(home);
        // The address is the first row awaited, so the reloaded profile has arrived before the
        // full table is compared.
        AppRun.waitFor(() -> "浦东新区1号".equals(value(again, "家庭住址")));
        // Values are the screen's display forms: dates padded as yyyy-MM-dd, height as a float
        // ("172.0"), choices as labels, not the indexes chosen above.
        String[][] expected = {{"*真实姓名", "李华"}, {"*性别", "男"}, {"*出生日期", "1975-06-15"}, {"所在地", "上海市"},
                {"手机", "13800001111"}, {"邮箱", "lihua@example.com"}, {"*糖尿病类型", "1型糖尿病"}, {"确诊时间", "2010-03-01"},
                {"合并症", "高血压\n高血脂"}, {"并发症", "糖尿病肾病\n糖尿病足"}, {"治疗方案", "二甲双胍"}, {"*身高", "172.0"},
                {"*体重", "68.5"}, {"医保类型", "医保"}, {"医保卡号", "88001234"}, {"冠心病", "母亲"}};
        // The row title is the assertion message, so a failure names the row that differs.
        for (String[] e : expected) assertEquals(e[0], e[1], value(again, e[0]));
        // The metabolic rate row is derived by the app from the values entered, so only its rough
        // size is checked.
        assertTrue(Float.parseFloat(value(again, "基础代谢")) > 1000);
        assertEquals("李华", Config.getUserInfo().name);
    }

    /** J2: the avatar from the camera, then from the gallery, each cropped by the system and uploaded. */
    @Test
    public void avatarFromCameraAndGallery() throws Exception {
        HomeActivity home = AppRun.home();
        BasicPersonInfoActivity info = profile(home);
        // Choice 0 of the photo chooser is the camera; the test later uses choice 1 for the
        // gallery.
        pickPhoto(info, 0);
        Intent camera = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The app chooses where the camera must save; the test writes a 640×480 red JPEG at that
        // Uri, as the camera would.
        Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        write(shot, 640, 480, Color.RED);
        // The camera's OK result leads the app to request the crop that crop() then answers.
        shadowOf(info).receiveResult(camera, Activity.RESULT_OK, new Intent());
        crop(info, shot, Color.RED);
        String first = Config.getUserInfo().photo;
        assertNotNull(first);
        // The uploaded photo is compared with what the server returns, using the path recorded in
        // the user info.
        AppRun.waitFor(() -> first.equals(pulledPhoto()));

        pickPhoto(info, 1);
        Intent gallery = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // The gallery reply carries a bitmap in the "data" extra rather than a Uri, so the app
        // must save it somewhere before cropping.
        Intent picked = new Intent().putExtra("data", Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
        shadowOf(info).receiveResult(gallery, Activity.RESULT_OK, picked);
        // peek leaves the crop intent queued, so crop() can still take it with
        // getNextStartedActivityForResult.
        Intent crop = shadowOf(info).peekNextStartedActivityForResult().intent;
        crop(info, crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT), Color.BLUE);
        String second = Config.getUserInfo().photo;
        // The second crop is a different colour and upload, so the stored photo path must change.
        assertNotEquals(first, second);
        AppRun.waitFor(() -> second.equals(pulledPhoto()));
    }

    /** J3: a contact needs a name and an 11-digit phone or a good e-mail; contacts and their urgency are kept. */
    @Test
    public void familyContacts() throws Exception {
        HomeActivity home = AppRun.home();
        MyFamilyActivity family = row(home, R.id.me_my_family, MyFamilyActivity.class);
        // The list ends with an add row, so a count of 1 means no contacts yet.
        ListView list = (ListView) family.findViewById(R.id.lv_my_family);
        // Each refused form keeps the dialog open and puts an error on one field; the returned
        // dialog lets the test read which field.
        AlertDialog add = addContact(list, "", "13900001111", "", false);
        assertEquals("请补充姓名！", error(add, R.id.et_my_family_name));
        assertTrue(add.isShowing());
        add = addContact(list, "妈妈", "1390000", "", false);
        assertEquals("请检查电话的格式", error(add, R.id.et_my_family_phone));
        add = addContact(list, "妈妈", "", "mum@", false);
        assertEquals("请检查邮件格式", error(add, R.id.et_my_family_email));
        add = addContact(list, "妈妈", "", "", false);
        assertEquals("请补充联系信息！", error(add, R.id.et_my_family_phone));
        // Four refused forms added nothing: only the add row remains.
        assertEquals(1, list.getAdapter().getCount());
        // A valid name and an 11-digit phone close the dialog and add the contact.
        add = addContact(list, "妈妈", "13900001111", "", true);
        assertFalse(add.isShowing());
        addContact(list, "哥哥", "", "bro@example.com", false);
        // Two contacts plus the add row; contacts are listed in the order added, so the second one
        // is at position 1.
        assertEquals(3, list.getAdapter().getCount());
        View brother = list.getAdapter().getView(1, null, list);
        assertEquals("哥哥", text(brother, R.id.tv_my_family_name));
        ((ToggleButton) brother.findViewById(R.id.tb_my_family_urgent)).setChecked(true);
        family.finish();

        MyFamilyActivity again = row(home, R.id.me_my_family, MyFamilyActivity.class);
        ListView kept = (ListView) again.findViewById(R.id.lv_my_family);
        assertEquals(3, kept.getAdapter().getCount());
        // Both contacts come back urgent: the first was added urgent, and the second was toggled
        // on its row before leaving.
        for (int i = 0; i < 2; i++) assertTrue(((ToggleButton) kept.getAdapter().getView(i, null, kept).findViewById(R.id.tb_my_family_urgent)).isChecked());
        assertEquals("13900001111", text(kept.getAdapter().getView(0, null, kept), R.id.tv_my_family_phone));
    }

    /** J4, J5: my devices on the gateway; an empty serial number is refused; two bound, one unbound; the vendor's line dialled. */
    @Test
    public void devicesBindAndUnbind() throws Exception {
        HomeActivity home = AppRun.home();
        MyEquipmentActivity devices = row(home, R.id.me_my_bluetooth_device, MyEquipmentActivity.class);
        // Three device types are listed, and all start with the unbound layout, whose title view
        // exists only in that layout.
        ListView list = devices(devices);
        for (int i = 0; i < 3; i++) assertNotNull(device(list, i).findViewById(R.id.tobind_title));
        assertEquals("BGM", text(device(list, 1), R.id.tobind_title));

        // Row 1 is the BGM device opened for binding.
        BindEquipmentActivity bind = open(devices, list, 1);
        assertEquals("绑定设备", text(bind.getWindow().getDecorView(), R.id.header_title));
        // Binding with an empty serial number is refused with a toast.
        AppRun.click(bind, R.id.binding_bind_circle_button);
        assertEquals("请输入产品序列号", ShadowToast.getTextOfLatestToast());
        // The help button opens a dialog whose number view starts ACTION_DIAL with the vendor's
        // tel: URI, which only prefills the dialer.
        AppRun.click(bind, R.id.binding_get_equipment_button);
        ShadowDialog.getLatestDialog().findViewById(R.id.number).performClick();
        Intent dial = shadowOf(bind).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400-820-1102", dial.getDataString());
        ((EditText) bind.findViewById(R.id.binding_sn_position)).setText("BGM-0001");
        AppRun.click(bind, R.id.binding_bind_circle_button);
        // The bound area becoming visible is the screen's sign that the server accepted the serial
        // number.
        AppRun.waitFor(() -> bind.findViewById(R.id.binded_area).getVisibility() == View.VISIBLE);
        assertEquals("设备编号: BGM-0001", text(bind.getWindow().getDecorView(), R.id.binded_area_serial_no));
        bind.finish();
        devices.finish();

        devices = row(home, R.id.me_my_bluetooth_device, MyEquipmentActivity.class);
        list = devices(devices);
        // Row 0 is the CGM device; its screen binds through a different button id than the BGM's.
        BindEquipmentActivity cgm = open(devices, list, 0);
        ((EditText) cgm.findViewById(R.id.binding_sn_position)).setText("CGM-0042");
        AppRun.click(cgm, R.id.binding_bind_button);
        AppRun.waitFor(() -> cgm.findViewById(R.id.binded_area).getVisibility() == View.VISIBLE);
        cgm.finish();
        devices.finish();

        devices = row(home, R.id.me_my_bluetooth_device, MyEquipmentActivity.class);
        ListView bound = devices(devices);
        // Reopened, rows switch to the bound layout; its serial number view appears only once the
        // device list has loaded.
        AppRun.waitFor(() -> device(bound, 0).findViewById(R.id.binded_serial_no) != null);
        assertEquals("设备编号: CGM-0042", text(device(bound, 0), R.id.binded_serial_no));
        assertEquals("设备编号: BGM-0001", text(device(bound, 1), R.id.binded_serial_no));
        // Binding the CGM also sets the is_SMTC_binded flag in the stored user info.
        assertTrue(Config.getUserInfo().is_SMTC_binded);
        BindEquipmentActivity info = open(devices, bound, 1);
        assertEquals("设备信息", text(info.getWindow().getDecorView(), R.id.header_title));
        // On a bound device's info screen the header's right button unbinds, and the binding area
        // showing again confirms it.
        AppRun.click(info, R.id.header_right);
        AppRun.waitFor(() -> info.findViewById(R.id.binding_area).getVisibility() == View.VISIBLE);
        info.finish();
        devices.finish();

        devices = row(home, R.id.me_my_bluetooth_device, MyEquipmentActivity.class);
        ListView after = devices(devices);
        // After unbinding, row 1 switches back to an unbound layout while row 0 keeps its binding.
        AppRun.waitFor(() -> device(after, 1).findViewById(R.id.unbinded_title) != null);
        assertEquals("1", text(device(after, 1), R.id.unbinded_result_num));
        assertNotNull(device(after, 0).findViewById(R.id.binded_serial_no));
    }

    // ---- helpers

    private static ListView devices(MyEquipmentActivity devices) throws Exception {
        ListView list = (ListView) devices.findViewById(R.id.equipment_type_list);
        // Waits for all three device rows, because the adapter fills after the screen opens.
        AppRun.waitFor(() -> list.getAdapter().getCount() == 3);
        return list;
    }

    private static View device(ListView list, int n) {
        // A null convertView makes the adapter build a new row each time, so the view reflects the
        // adapter's current data and not a recycled view.
        return list.getAdapter().getView(n, null, list);
    }

    private static BindEquipmentActivity open(MyEquipmentActivity devices, ListView list, int n) throws Exception {
        device(list, n).performClick();
        return AppRun.next(devices, BindEquipmentActivity.class);
    }

    /** Taps the list's add row and confirms the dialog filled with these. */
    private static AlertDialog addContact(ListView list, String name, String phone, String email, boolean urgent) {
        // The add row is always last, so its position is count − 1.
        int footer = list.getAdapter().getCount() - 1;
        list.getAdapter().getView(footer, null, list).performClick();
        // Idling the main looper runs the click's posted work, so the dialog exists before
        // getLatestAlertDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.et_my_family_name)).setText(name);
        ((EditText) d.findViewById(R.id.et_my_family_phone)).setText(phone);
        ((EditText) d.findViewById(R.id.et_my_family_email)).setText(email);
        ((ToggleButton) d.findViewById(R.id.tb_my_family_urgent)).setChecked(urgent);
        // The dialog is returned even when it stays open, so callers can read field errors or
        // check isShowing.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return d;
    }

    private static String error(AlertDialog d, int id) {
        // String.valueOf turns a missing error into "null", so the comparison fails rather than
        // throwing.
        return String.valueOf(((EditText) d.findViewById(id)).getError());
    }

    private static void pickPhoto(BasicPersonInfoActivity info, int way) {
        ListView list = list(info);
        // The click goes to the header view inside the avatar row, not to the row itself.
        list.getAdapter().getView(find(info, "头像"), null, list).findViewById(R.id.basic_info_item_header).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(way);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system's crop screen: writes the cropped picture back where it was asked to, then answers. */
    private static void crop(BasicPersonInfoActivity info, Uri at, int color) throws Exception {
        Intent crop = shadowOf(info).getNextStartedActivityForResult().intent;
        // The crop request must target the same Uri it reports as output, so the picture written
        // next is the one the app reads back.
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(at, crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        write(at, 200, 200, color);
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent());
        AppRun.waitFor(() -> true);
    }

    private static void write(Uri at, int w, int h, int color) throws Exception {
        Bitmap picture = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        // at.getPath is used as a file path, so this works only for file: Uris.
        try (FileOutputStream out = new FileOutputStream(new File(at.getPath()))) {
            // JPEG at quality 90; the written colour lets the camera and gallery crops differ.
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** The photo the server keeps: its profile reply to the download the app sends (URL_USER type 64). */
    private static String pulledPhoto() throws Exception {
        // The request posts a JSON body with type 64 and the current token to URL_USER, then reads
        // the reply's content.photo.
        HttpURLConnection c = (HttpURLConnection) new URL(Config.URL_USER).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("{\"type\":64,\"token\":\"" + Config.getToken() + "\",\"content\":{}}").getBytes(StandardCharsets.UTF_8));
        JsonObject reply = JsonParser.parseReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonElement photo = reply.getAsJsonObject("content").get("photo");
        // A reply without a photo field gives null, so a waitFor comparing with it keeps waiting.
        return photo == null ? null : photo.getAsString();
    }

    private static View tab(HomeActivity home) {
        AppRun.click(home, R.id.home_tab_mine);
        Fragment f = home.getFragmentManager().findFragmentByTag(String.valueOf(R.id.home_tab_mine));
        return f.getView();
    }

    /**
     * The Me tab is clicked and looked up again on every call, so the row is clicked in the
     * fragment currently shown.
     */
    private static <A extends Activity> A row(HomeActivity home, int id, Class<A> type) throws Exception {
        tab(home).findViewById(id).performClick();
        return AppRun.next(home, type);
    }

    private static BasicPersonInfoActivity profile(HomeActivity home) throws Exception {
        BasicPersonInfoActivity info = row(home, R.id.me_basic_person_info_line, BasicPersonInfoActivity.class);
        // Either the starting name or the one healthProfile writes counts as loaded, so this
        // helper works before and after that edit.
        AppRun.waitFor(() -> "Alice".equals(value(info, "*真实姓名")) || "李华".equals(value(info, "*真实姓名")));
        return info;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static ListView list(BasicPersonInfoActivity info) {
        return (ListView) info.findViewById(R.id.lv_basic_info);
    }

    /**
     * Linear scan by the row's title text; -1 when no row has that title.
     */
    private static int find(BasicPersonInfoActivity info, String title) {
        ListView list = list(info);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (title.equals(text(list.getAdapter().getView(i, null, list), R.id.basic_info_item_title))) return i;
        return -1;
    }

    private static String value(BasicPersonInfoActivity info, String title) {
        ListView list = list(info);
        return text(list.getAdapter().getView(find(info, title), null, list), R.id.basic_info_item_value);
    }

    private static void tap(BasicPersonInfoActivity info, String title) {
        int n = find(info, title);
        ListView list = list(info);
        // The row view and its position are passed, so the list's item listener gets the same
        // arguments a real tap would.
        list.performItemClick(list.getAdapter().getView(n, null, list), n, n);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(BasicPersonInfoActivity info, String title, String text) {
        tap(info, title);
        // Text rows open an AlertDialog with a single et_input field, filled and then confirmed
        // with the positive button.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.et_input)).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void select(BasicPersonInfoActivity info, String title, int item) {
        tap(info, title);
        // Single-choice rows close on the item click, so no confirm button is pressed.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void check(BasicPersonInfoActivity info, String title, int... items) {
        tap(info, title);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Multi-choice rows toggle each listed item, then need the positive button to take effect.
        for (int i : items) shadowOf(d).clickOnItem(i);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void date(BasicPersonInfoActivity info, String title, int year, int month, int day) {
        tap(info, title);
        // The date picker is a PopupWindow, read from the application shadow's latest popup.
        PopupWindow picker = shadowOf(info.getApplication()).getLatestPopupWindow();
        View v = picker.getContentView();
        ((WheelView) v.findViewById(R.id.year)).setCurrentItem(year - 1900);
        ((WheelView) v.findViewById(R.id.month)).setCurrentItem(month - 1);
        ((WheelView) v.findViewById(R.id.day)).setCurrentItem(day - 1);
        v.findViewById(R.id.btnSubmit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
