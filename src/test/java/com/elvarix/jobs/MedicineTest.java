/*
 * Drives the medicine screens end to end under Robolectric, starting from the treatment screen or
 * Home and moving between activities with AppRun and the treatment test's shared helpers. Lists
 * fill asynchronously, so checks wait on the adapter rather than reading it at once. Robolectric
 * does not deliver results between activities, so results are passed on by hand through the
 * activity shadows, one screen at a time. The private helpers are used in a fixed order: find a
 * row, tap the list's last row to open the add screen, pick a type on the wheel, then save and
 * wait for the server to hold the new medicine.
 */
package com.elvarix.jobs;

import static com.elvarix.jobs.TreatmentTest.post;
import static com.elvarix.jobs.TreatmentTest.sync;
import static com.elvarix.jobs.TreatmentTest.text;
import static com.elvarix.jobs.TreatmentTest.treatment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elvarix.AppRun;
import com.elvarix.R;
import com.elvarix.act.AddMedicineActivity;
import com.elvarix.act.HomeActivity;
import com.elvarix.act.MedicineDetailActivity;
import com.elvarix.act.MedicineTagListActivity;
import com.elvarix.act.MedicineTotalSituationActivity;
import com.elvarix.act.MyMedicineActivity;
import com.elvarix.act.NotifySettingActivity;
import com.elvarix.act.TreatmentActivity;
import com.elvarix.act.TreatmentItemActivity;
import com.elvarix.act.widget.pickerview.WheelView;
import com.elvarix.model.db.Medicine;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** F3 to F7: the medicine catalogue by tag and search, a leaflet, custom medicines, the medicine box, the discharge list. */
@RunWith(RobolectricTestRunner.class)
public class MedicineTest {

    @Test
    public void catalogueByTagAndByNameLeadsToTheLeaflet() throws Exception {
        TreatmentActivity treatment = treatment();
        AppRun.click(treatment, R.id.notify_my_medicine);
        MedicineTagListActivity tags = AppRun.next(treatment, MedicineTagListActivity.class);
        ListView list = tags.findViewById(R.id.food_list);
        // The tag row's index is passed as both position and id, so the click reaches the list's
        // item listener as a tap on that row would.
        int insulin = row(list, R.id.text_name_item_medicine, "胰岛素");
        list.performItemClick(null, insulin, insulin);
        // The adapter holds tags until the tapped tag's medicines arrive. The first item becoming
        // a Medicine shows the swap is done, and only then are the three rows counted.
        AppRun.waitFor(() -> list.getAdapter().getItem(0) instanceof Medicine);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("甘精胰岛素", text(list.getAdapter().getView(1, null, list), R.id.view_item_medicine_brief_general_name));
        list.performItemClick(null, 1, 1);
        MedicineDetailActivity leaflet = AppRun.next(tags, MedicineDetailActivity.class);
        // The leaflet fills in after a load, so the wait is on its name field before the general
        // name and the six detail rows are read. Row 5 carries the no-information text, so an
        // empty section is still shown as a row.
        AppRun.waitFor(() -> "甘精胰岛素注射液".equals(text(leaflet.getWindow().getDecorView(), R.id.text_name_act_medicine_detail)));
        assertEquals("甘精胰岛素", text(leaflet.getWindow().getDecorView(), R.id.text_gname_act_medicine_detail));
        ListView items = leaflet.findViewById(R.id.listview_act_medicine_detail);
        assertEquals(6, items.getAdapter().getCount());
        assertEquals("糖尿病", text(items.getAdapter().getView(0, null, items), R.id.text_content_item_list_medicine));
        assertEquals("暂无信息", text(items.getAdapter().getView(5, null, items), R.id.text_content_item_list_medicine));

        // Back on the tag list first restores the tag rows instead of finishing the activity. The
        // next row call waits for a tag to reappear, which proves it.
        tags.onBackPressed();
        row(list, R.id.text_name_item_medicine, "口服降糖药");
        EditText name = tags.findViewById(R.id.food_name);
        name.setText("格列");
        // The search runs from the keyboard's search action rather than a button, so the action is
        // sent to the field directly.
        name.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppRun.waitFor(() -> list.getAdapter().getItem(0) instanceof Medicine);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("格列美脲片", text(list.getAdapter().getView(0, null, list), R.id.view_item_medicine_brief_brand_name));
        // From search results two backs are needed: the first returns to the tags and the second
        // finishes the activity.
        tags.onBackPressed();
        tags.onBackPressed();
        assertTrue(tags.isFinishing());
    }

    @Test
    public void customMedicineIsAddedFromThePickerOnceOnly() throws Exception {
        TreatmentActivity treatment = treatment();
        // Asking the treatment item for more medicine starts the tag list for a result. The
        // request intent is kept so that the answer can later be delivered back to the item with
        // it.
        AppRun.click(treatment, R.id.add_medicine_time_sleep);
        TreatmentItemActivity item = AppRun.next(treatment, TreatmentItemActivity.class);
        AppRun.click(item, R.id.medicine_add_more);
        Intent asked = shadowOf(item).getNextStartedActivityForResult().intent;
        MedicineTagListActivity picker = AppRun.open(MedicineTagListActivity.class, asked);
        ListView list = picker.findViewById(R.id.food_list);
        row(list, R.id.text_name_item_medicine, "口服降糖药");
        // In this picker mode every row except the last, which is the add footer, is checked, and
        // none may carry the insulin tag name.
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++)
            assertFalse(text(list.getAdapter().getView(i, null, list), R.id.text_name_item_medicine).equals("胰岛素"));
        ((EditText) picker.findViewById(R.id.food_name)).setText("自配降压茶");
        // The name typed into the search box is carried into the add screen, so no name dialog is
        // used here. Saving before a type is picked is refused with a toast.
        AddMedicineActivity add = addFrom(picker);
        AppRun.click(add, R.id.save);
        assertEquals("请补充完整信息", ShadowToast.getTextOfLatestToast());
        type(add, 2);
        assertEquals("降压药", ((TextView) add.findViewById(R.id.act_add_medicine_type)).getText().toString());
        // Wheel index 2 is stored as the medicine's type. The server lookup by duid then proves
        // the record reached the server under the typed name.
        Medicine saved = save(add);
        assertEquals(2, saved.type);
        JsonArray ask = new JsonArray();
        JsonObject one = new JsonObject();
        one.addProperty("duid", saved.duid);
        ask.add(one);
        assertEquals("自配降压茶", post("/medicine/api/get/", ask).getAsJsonObject("content").get("name").getAsString());

        // The add screen's result is fed to the picker, which then finishes. The picker's code and
        // data are fed to the treatment item together with the item's original request intent.
        shadowOf(picker).receiveResult(add.getIntent(), Activity.RESULT_OK, shadowOf(add).getResultIntent());
        assertTrue(picker.isFinishing());
        shadowOf(item).receiveResult(asked, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("自配降压茶", text(item.getWindow().getDecorView(), R.id.medicine_name));
        AppRun.click(item, R.id.medicine_dsc);
        // One tap on the decrease control leaves the dose at 0.5. Delete then empties the dose
        // area, so the item has no medicine left.
        assertEquals("0.5", ((TextView) item.findViewById(R.id.medicine_dose)).getText().toString());
        AppRun.click(item, R.id.medicine_delete);
        assertEquals(0, ((ViewGroup) item.findViewById(R.id.act_treat_item_medicine_dose_area)).getChildCount());

        // A second custom medicine with the same name, this time entered through the input dialog
        // and given type 0, must be refused as a duplicate. The toast names the clash and the add
        // screen stays open.
        AppRun.click(item, R.id.medicine_add_more);
        picker = AppRun.open(MedicineTagListActivity.class, shadowOf(item).getNextStartedActivityForResult().intent);
        row(picker.findViewById(R.id.food_list), R.id.text_name_item_medicine, "口服降糖药");
        add = addFrom(picker);
        AppRun.click(add, R.id.act_add_medicine_name_line);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_input)).setText("自配降压茶");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        type(add, 0);
        AppRun.click(add, R.id.save);
        assertEquals("库中已经有该药物/胰岛素", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
    }

    @Test
    public void medicineBoxShowsCustomAndCommonSections() throws Exception {
        HomeActivity home = AppRun.home();
        AppRun.click(home, R.id.home_tab_mine);
        AppRun.click(home, R.id.me_notify_setting);
        NotifySettingActivity settings = AppRun.next(home, NotifySettingActivity.class);
        AppRun.click(settings, R.id.notify_my_medicine);
        ActivityController<MyMedicineActivity> boxRun = Robolectric.buildActivity(MyMedicineActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        MyMedicineActivity box = boxRun.get();
        ListView list = box.findViewById(R.id.my_medicine_listview);
        // The box loads asynchronously. Seven rows are the common medicines before any custom one
        // exists.
        AppRun.waitFor(() -> list.getAdapter().getCount() == 7);
        View first = list.getAdapter().getView(0, null, list);
        // Row 0 carries both the first section header and the visible custom-medicine add entry.
        // Headers start again at rows 3 and 6, while row 4, inside a section, hides its header.
        assertEquals("常见降糖药", text(first, R.id.text_type_item_medicine));
        assertEquals(View.VISIBLE, first.findViewById(R.id.text_type_custom_item_medicine).getVisibility());
        assertEquals("常见胰岛素", text(list.getAdapter().getView(3, null, list), R.id.text_type_item_medicine));
        assertEquals(View.GONE, list.getAdapter().getView(4, null, list).findViewById(R.id.text_type_item_medicine).getVisibility());
        assertEquals("常见降血脂药", text(list.getAdapter().getView(6, null, list), R.id.text_type_item_medicine));
        // Tapping a medicine's name, not the row itself, opens its leaflet.
        list.getAdapter().getView(5, null, list).findViewById(R.id.text_name_item_medicine).performClick();
        MedicineDetailActivity leaflet = AppRun.next(box, MedicineDetailActivity.class);
        AppRun.waitFor(() -> "苯磺酸氨氯地平片".equals(text(leaflet.getWindow().getDecorView(), R.id.text_name_act_medicine_detail)));

        first.findViewById(R.id.custom_medicine_add_more_act).performClick();
        // The box is paused before the add screen opens. Resuming it after the save triggers the
        // refresh that the wait for eight rows depends on.
        boxRun.pause();
        AddMedicineActivity add = AppRun.next(box, AddMedicineActivity.class);
        AppRun.click(add, R.id.act_add_medicine_name_line);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_input)).setText("鱼油");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        type(add, 3);
        save(add);
        boxRun.resume();
        // With one custom medicine the list grows to eight rows. The custom section now leads at
        // row 0, and row 1 no longer shows the custom add entry.
        AppRun.waitFor(() -> list.getAdapter().getCount() == 8);
        View custom = list.getAdapter().getView(0, null, list);
        assertEquals("自定义药品", text(custom, R.id.text_type_item_medicine));
        assertEquals("鱼油", text(custom, R.id.text_name_item_medicine));
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.text_type_custom_item_medicine).getVisibility());
        // A custom medicine's name opens the add screen for it instead of a leaflet.
        custom.findViewById(R.id.text_name_item_medicine).performClick();
        AppRun.next(box, AddMedicineActivity.class);
    }

    @Test
    public void dischargeListShowsMyMedicinesAndKeepsItsNotes() throws Exception {
        TreatmentActivity treatment = treatment();
        AppRun.click(treatment, R.id.notify_my_medicine_history);
        MedicineTotalSituationActivity empty = AppRun.next(treatment, MedicineTotalSituationActivity.class);
        // With no medicines the edit-notice button ends up disabled. The wait covers the list's
        // loading.
        AppRun.waitFor(() -> !empty.findViewById(R.id.medicine_situation_edit_notice).isEnabled());

        // Two custom medicines are made through the tag list's add footer, each with type 1. The
        // insulin tag row is only waited on, so that the list is loaded before the footer is
        // tapped.
        for (String name : new String[]{"胰岛素笔针头", "自制山楂茶"}) {
            AppRun.click(treatment, R.id.notify_my_medicine);
            MedicineTagListActivity tags = AppRun.next(treatment, MedicineTagListActivity.class);
            ListView list = tags.findViewById(R.id.food_list);
            row(list, R.id.text_name_item_medicine, "胰岛素");
            ((EditText) tags.findViewById(R.id.food_name)).setText(name);
            AddMedicineActivity add = addFrom(tags);
            type(add, 1);
            save(add);
        }
        AppRun.click(treatment, R.id.notify_my_medicine_history);
        MedicineTotalSituationActivity situation = AppRun.next(treatment, MedicineTotalSituationActivity.class);
        LinearLayout rows = situation.findViewById(R.id.medicine_situation_area);
        // Rows follow the order the medicines were saved, so the second one is at index 1.
        AppRun.waitFor(() -> rows.getChildCount() == 2);
        assertEquals("自制山楂茶", text(rows.getChildAt(1), R.id.item_medicine_situation_brand_name));
        EditText notice = situation.findViewById(R.id.medicine_situation_notice);
        notice.setText("");
        // The notice is cleared and the toast count reset so that only the two taps below are
        // counted. The first tap alone shows no toast; the second, after the new text is typed,
        // shows the success toast, for a count of exactly 1.
        ShadowToast.reset();
        AppRun.click(situation, R.id.medicine_situation_edit_notice);
        notice.setText("饭后服用，忌酒");
        AppRun.click(situation, R.id.medicine_situation_edit_notice);
        AppRun.waitFor(() -> "更新注意事项成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, ShadowToast.shownToastCount());
        // The server's copy of the notice must equal the typed text.
        assertEquals("饭后服用，忌酒", post("/plan/api/leave_medicine/pull", new JsonObject()).getAsJsonObject("content").get("notice").getAsString());
    }

    /** The row whose view with id shows text, once the list has it. */
    private static int row(ListView list, int id, String text) throws Exception {
        return AppRun.waitFor(() -> {
            // The last row is skipped because it is the add footer. Null is returned while no row
            // matches, and the first matching index is the result. Matching is exact, so a name
            // that merely contains the text does not count.
            for (int i = 0; i < list.getAdapter().getCount() - 1; i++)
                if (text(list.getAdapter().getView(i, null, list), id).equals(text)) return i;
            return null;
        });
    }

    /** Taps the list's "add a new medicine" footer. */
    private static AddMedicineActivity addFrom(MedicineTagListActivity tags) throws Exception {
        ListView list = tags.findViewById(R.id.food_list);
        // The footer is the adapter's last item, so on a five-item list it is position 4.
        int footer = list.getAdapter().getCount() - 1;
        list.performItemClick(null, footer, footer);
        // The add screen is built from the intent that was started for a result, so its result can
        // be passed back by hand later.
        return AppRun.open(AddMedicineActivity.class, shadowOf(tags).getNextStartedActivityForResult().intent);
    }

    /** Picks the type at index on the type wheel. */
    private static void type(AddMedicineActivity add, int index) {
        AppRun.click(add, R.id.act_add_medicine_type_line);
        // The type wheel opens in a popup window, found as the latest popup the application shadow
        // recorded. The wheel is moved to the index and then submitted.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((WheelView) popup.getContentView().findViewById(R.id.options1)).setCurrentItem(index);
        popup.getContentView().findViewById(R.id.btnSubmit).performClick();
    }

    /** Saves, and waits until the medicine the screen hands back has reached the server. */
    private static Medicine save(AddMedicineActivity add) throws Exception {
        AppRun.click(add, R.id.save);
        assertTrue(add.isFinishing());
        // A save must finish the screen. Its result carries the medicine as JSON under the
        // MEDICINE_CHOOSEN extra, which is parsed back so the caller gets the duid and type.
        Medicine m = new Gson().fromJson(shadowOf(add).getResultIntent().getStringExtra("MEDICINE_CHOOSEN"), Medicine.class);
        sync(m.duid);
        return m;
    }
}
