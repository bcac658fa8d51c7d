/*
 * Drives the meal screen opened from the home grid, its food dictionary and detail screens, the
 * BMR screen and the food record screen, saving through the UI. It then checks the server's copy
 * by deleting the local row and downloading it again. Tiles, photos, pickers, syncing and the
 * database come from RecordTest's static helpers. This file adds number parsing, food search and
 * weighing, and two pull helpers that run the app's download works with an override that keeps the
 * raw reply.
 */
package com.elvarix.jobs;

import static com.elvarix.jobs.RecordTest.back;
import static com.elvarix.jobs.RecordTest.confirmDelete;
import static com.elvarix.jobs.RecordTest.db;
import static com.elvarix.jobs.RecordTest.mine;
import static com.elvarix.jobs.RecordTest.photo;
import static com.elvarix.jobs.RecordTest.row;
import static com.elvarix.jobs.RecordTest.speak;
import static com.elvarix.jobs.RecordTest.sync;
import static com.elvarix.jobs.RecordTest.tap;
import static com.elvarix.jobs.RecordTest.tile;
import static com.elvarix.jobs.RecordTest.timePicker;
import static com.elvarix.jobs.RecordTest.wheel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elvarix.AppRun;
import com.elvarix.R;
import com.elvarix.act.BMRActivity;
import com.elvarix.act.FoodDetailActivity;
import com.elvarix.act.FoodListActivity;
import com.elvarix.act.HomeActivity;
import com.elvarix.act.MealActivity;
import com.elvarix.act.VoiceInputActivity;
import com.elvarix.act.card.AddFoodActivity;
import com.elvarix.act.widget.pickerview.WheelView;
import com.elvarix.config.Config;
import com.elvarix.model.db.Food;
import com.elvarix.model.db.FoodContent;
import com.elvarix.model.db.Meal;
import com.elvarix.model.interface_model.PicReportImage;
import com.elvarix.net.DownloadDietReportWork;
import com.elvarix.net.DownloadMealWork;
import com.elvarix.utils.KnowledgeUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** C7-C10: a meal from the food dictionary with photos and its nutrition against BMR; personal foods; the BMR inputs. */
@RunWith(RobolectricTestRunner.class)
public class MealTest {

    /** Two foods searched and weighed, two photos (camera and gallery), meal type and time; synced; edited and deleted from the day list. */
    @Test
    public void mealWithFoodsAndPhotosEditDelete() throws Exception {
        HomeActivity home = AppRun.home();
        MealActivity meal = tile(home, 6, MealActivity.class);
        // Saving with no foods is refused with a toast and the screen stays open.
        AppRun.click(meal, R.id.save);
        assertEquals("请将信息补充完整后再试。", ShadowToast.getTextOfLatestToast());
        assertFalse(meal.isFinishing());
        // The energy still available before any food is the baseline; after 448 kcal of food it
        // must drop by exactly that.
        float bmr = number(meal, R.id.nutrition_table_bmr_value);

        FoodListActivity foods = openFoods(meal);
        // The food list always ends with one extra row, hence the − 1: nine foods at first, two
        // after this search.
        assertEquals(9, foods.<ListView>findViewById(R.id.food_list).getAdapter().getCount() - 1);
        search(foods, "鸡");
        assertEquals(2, foods.<ListView>findViewById(R.id.food_list).getAdapter().getCount() - 1);
        // Each search puts its match at row 0, which is weighed.
        weigh(foods, 0, "150");
        search(foods, "mf");
        weigh(foods, 0, "200");
        // The bucket counts the foods chosen so far.
        assertEquals("2", foods.<TextView>findViewById(R.id.right_bucket).getText().toString());
        foods.findViewById(R.id.header_right).performClick();
        back(meal, foods);
        ViewGroup list = meal.findViewById(R.id.foods_list);
        assertEquals(2, list.getChildCount());
        // 鸡蛋 144 kcal and 米饭 116 kcal per 100 g
        assertEquals(216f + 232f, number(meal, R.id.nutrition_table_total_energy), 0.5f);
        assertEquals(bmr - 448f, number(meal, R.id.nutrition_table_bmr_value), 0.5f);

        // Photo slot i1 is filled from the camera (choice 0) and slot i2 from the gallery (choice
        // 1).
        photo(meal, R.id.i1, 0);
        photo(meal, R.id.i2, 1);
        // The first photo zoomed; back only closes the zoom and both photos are kept (checked after the sync).
        AppRun.click(meal, R.id.i1);
        assertEquals(View.VISIBLE, meal.findViewById(R.id.parent).getVisibility());
        meal.onBackPressed();
        AppRun.waitFor(() -> meal.findViewById(R.id.parent).getVisibility() == View.GONE);
        AppRun.click(meal, R.id.meal_type_supper);
        PopupWindow picker = timePicker(meal, R.id.time);
        wheel(picker, R.id.year, 1);
        picker.getContentView().findViewById(R.id.btnSubmit).performClick();
        // The submitted time is refused as a future one, and a toast says so.
        assertEquals("不要选择将来的时间", ShadowToast.getTextOfLatestToast());
        AppRun.click(meal, R.id.save);
        // The save goes through after the refused time, so the earlier valid time was kept.
        assertTrue(meal.isFinishing());
        // mine() takes this user's meal from the database; waitFor hands back the value it finally
        // gets.
        Meal saved = AppRun.waitFor(() -> mine(db().getMealDao()));
        assertEquals(Meal.TYPE_SUPPER, saved.type);
        sync(700);
        // pullMeal drops the local row first, so the foods, images and energy read here come from
        // the server's reply.
        Meal pulled = pullMeal(saved.duid);
        assertEquals(2, pulled.getFood().size());
        assertEquals(2, pulled.images.size());
        assertEquals(448f, pulled.energy.value, 0.5f);

        // From the day list: update, take one food out, save; then delete.
        MealActivity view = row(home, saved.duid, MealActivity.class);
        assertEquals(2, ((ViewGroup) view.findViewById(R.id.foods_list)).getChildCount());
        // Update makes the saved meal editable, so the delete buttons in the food rows work.
        AppRun.click(view, R.id.update);
        ((ViewGroup) view.findViewById(R.id.foods_list)).getChildAt(0).findViewById(R.id.item_food_delete).performClick();
        AppRun.click(view, R.id.save);
        assertTrue(view.isFinishing());
        sync(700);
        // One of the two foods was taken out, so the server's copy now holds one.
        assertEquals(1, pullMeal(saved.duid).getFood().size());

        view = row(home, saved.duid, MealActivity.class);
        AppRun.click(view, R.id.delete);
        confirmDelete();
        assertTrue(view.isFinishing());
        sync(700);
        // After the delete and sync, the server's reply no longer holds the meal, so pullMeal
        // returns null.
        assertNull(pullMeal(saved.duid));
    }

    /** The footer makes a new food from the search text; a zero weight is refused; the personal food reaches the server and is found by search. */
    @Test
    public void personalFoodFromSearchText() throws Exception {
        HomeActivity home = AppRun.home();
        MealActivity meal = tile(home, 6, MealActivity.class);
        FoodListActivity foods = openFoods(meal);
        search(foods, "藜麦饭");
        ListView rows = foods.findViewById(R.id.food_list);
        // No dictionary food matches, so only the extra row remains; it opens a new food named
        // after the search text.
        assertEquals(1, rows.getAdapter().getCount());
        rows.performItemClick(null, 0, 0);
        FoodDetailActivity detail = AppRun.next(foods, FoodDetailActivity.class);
        assertEquals("藜麦饭", detail.<EditText>findViewById(R.id.food_name).getText().toString());
        detail.<EditText>findViewById(R.id.food_detail_weight).setText("0");
        AppRun.click(detail, R.id.food_detail_enter);
        // A zero weight is refused and the detail screen stays open.
        assertEquals("请输入合理的值", ShadowToast.getTextOfLatestToast());
        assertFalse(detail.isFinishing());
        detail.<EditText>findViewById(R.id.food_detail_weight).setText("50");
        detail.<EditText>findViewById(R.id.food_detail_energy).setText("90");
        // 90 kcal for 50 g is shown per 100 g: 90 × 100 / 50 = 180.
        assertEquals(180f, number(detail, R.id.nutrition_table_total_energy), 0.01f);
        AppRun.click(detail, R.id.food_detail_enter);
        back(foods, detail);
        foods.findViewById(R.id.header_right).performClick();
        back(meal, foods);
        // The meal adds the 50 g portion itself, so it gains 90, not 180.
        assertEquals(90f, number(meal, R.id.nutrition_table_total_energy), 0.1f);
        sync(98);

        // Searched again, the server gives the personal food back.
        FoodListActivity again = openFoods(meal);
        search(again, "藜麦");
        ListView found = again.findViewById(R.id.food_list);
        // The personal food now appears with the extra row, first in the list.
        assertEquals(2, found.getAdapter().getCount());
        assertEquals("藜麦饭", ((Food) found.getAdapter().getItem(0)).name);
    }

    /** The BMR link: sex, birthday (a future one refused), height, weight and activity level go to the profile; the server's energy need comes back. */
    @Test
    public void bmrInputs() throws Exception {
        HomeActivity home = AppRun.home();
        MealActivity meal = tile(home, 6, MealActivity.class);
        meal.findViewById(R.id.nutrition_table_bmr_intro).performClick();
        BMRActivity bmr = AppRun.next(meal, BMRActivity.class);
        AppRun.click(bmr, R.id.bmr_sex_male);
        // Tapping the sex option updates the stored user info at once, without a save button.
        assertEquals(1, (int) Config.getUserInfo().sex);
        PopupWindow picker = timePicker(bmr, R.id.bmr_birthday);
        int year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
        ((WheelView) picker.getContentView().findViewById(R.id.year)).setCurrentItem(year + 1 - 1900);
        picker.getContentView().findViewById(R.id.btnSubmit).performClick();
        assertEquals("请选择过去的日期作为生日", ShadowToast.getTextOfLatestToast());
        picker = timePicker(bmr, R.id.bmr_birthday);
        ((WheelView) picker.getContentView().findViewById(R.id.year)).setCurrentItem(year - 40 - 1900);
        picker.getContentView().findViewById(R.id.btnSubmit).performClick();
        String birthday = bmr.<TextView>findViewById(R.id.bmr_birthday).getText().toString();
        assertEquals(birthday, Config.getUserInfo().birthday);
        assertTrue(birthday.startsWith(String.valueOf(year - 40)));
        // Height and weight are stored when focus leaves the field, so each check comes after
        // focus has moved elsewhere.
        EditText height = bmr.findViewById(R.id.bmr_height), weight = bmr.findViewById(R.id.bmr_weight);
        height.requestFocus();
        height.setText("175");
        weight.requestFocus();
        assertEquals(175f, Config.getUserInfo().height, 0.01f);
        weight.setText("80");
        height.requestFocus();
        // Weight is read back through KnowledgeUtil, not from the user info.
        assertEquals(80f, KnowledgeUtil.getWeight(), 0.01f);
        // A cleared height left behind is ignored; the profile keeps the last one.
        height.setText("");
        weight.requestFocus();
        assertEquals(175f, Config.getUserInfo().height, 0.01f);
        sync(25);
        AppRun.click(bmr, R.id.bmr_pal_3);
        AppRun.click(bmr, R.id.bmr_pal_2);
        // The activity-level boxes act as one choice: checking level 2 unchecks level 3.
        assertFalse(bmr.<CheckBox>findViewById(R.id.bmr_pal_3).isChecked());
        assertEquals("PAL_2", Config.getUserInfo().pal_level);
        bmr.onBackPressed();
        assertTrue(bmr.isFinishing());
        // Leaving the screen ends the edits; after the sync the server's energy need is in the
        // user info.
        sync(101);
        assertNotNull(Config.getUserInfo().energy_EER);
        assertTrue(Config.getUserInfo().energy_EER > 1500);
        // A freshly opened meal screen shows that energy need as its BMR figure, within 1.
        assertEquals(Config.getUserInfo().energy_EER, number(tile(home, 6, MealActivity.class), R.id.nutrition_table_bmr_value), 1f);
    }

    /** An old-style food record (said with its energy by voice) viewed, edited with a photo and deleted from the day list; synced as a diet record. */
    @Test
    public void foodRecordViewEditDelete() throws Exception {
        HomeActivity home = AppRun.home();
        VoiceInputActivity voice = speak(home, "晚餐吃了蛋糕300千卡");
        // The recognised item at row 0 is confirmed, which saves it as a food record.
        tap(voice, 0, R.id.item_voice_ok);
        voice.onBackPressed();
        // only() gives null unless exactly one record exists for this user, so a duplicate makes
        // the next line fail.
        FoodContent said = only(db().getFoodContentDao().queryForEq("patient_uid", Config.getUid()));
        assertEquals("蛋糕", said.name);
        sync(70);
        assertEquals(300.0, pullFood(said.uid).amount, 0.01);

        AddFoodActivity view = row(home, said.uid, AddFoodActivity.class);
        EditText name = view.findViewById(R.id.ed_add_food_name), energy = view.findViewById(R.id.ed_add_food_hot_value);
        assertEquals("蛋糕", name.getText().toString());
        // The evening meal type comes from the spoken sentence, and the name field is read-only
        // until Update.
        assertTrue(view.<CheckBox>findViewById(R.id.add_food_type_evening).isChecked());
        assertFalse(name.isEnabled());
        AppRun.click(view, R.id.update);
        energy.setText("0");
        AppRun.click(view, R.id.save);
        assertEquals("请输入正确的食物热量", ShadowToast.getTextOfLatestToast());
        // A refused form stays open for editing; a lone "." is refused the same way.
        assertTrue(energy.isEnabled());
        assertEquals(View.VISIBLE, view.findViewById(R.id.save).getVisibility());
        energy.setText(".");
        // Resetting the toast record makes the next assertion see a new toast, not the one left
        // from the zero value.
        ShadowToast.reset();
        AppRun.click(view, R.id.save);
        assertEquals("请输入正确的食物热量", ShadowToast.getTextOfLatestToast());
        energy.setText("250");
        name.setText("奶油蛋糕");
        AppRun.click(view, R.id.add_food_type_dessert);
        photo(view, R.id.i1, 0);
        AppRun.click(view, R.id.save);
        assertTrue(view.isFinishing());
        sync(70);
        FoodContent edited = pullFood(said.uid);
        assertEquals("奶油蛋糕", edited.name);
        // Choosing the dessert type is stored on the server as types "3".
        assertEquals("3", edited.types);
        // The added photo gives the server's record thumbnail files.
        assertNotNull(edited.thumbPicFiles);

        view = row(home, said.uid, AddFoodActivity.class);
        AppRun.click(view, R.id.delete);
        confirmDelete();
        assertTrue(view.isFinishing());
        sync(70);
        assertNull(pullFood(said.uid));
    }

    // ---- helpers

    private static float number(Activity a, int id) {
        // Everything except digits, dot and minus is removed before parsing, so "448千卡" reads as
        // 448; a label with other digits would merge into one number.
        return Float.parseFloat(((TextView) a.findViewById(id)).getText().toString().replaceAll("[^0-9.\\-]", ""));
    }

    private static <T> T only(List<T> list) {
        // Null for an empty list or more than one item.
        return list.size() == 1 ? list.get(0) : null;
    }

    private static FoodListActivity openFoods(MealActivity meal) throws Exception {
        AppRun.click(meal, R.id.food_add_more);
        FoodListActivity foods = AppRun.next(meal, FoodListActivity.class);
        ListView rows = foods.findViewById(R.id.food_list);
        // Waits past the always-present extra row, so at least one food has loaded.
        AppRun.waitFor(() -> rows.getAdapter().getCount() > 1);
        return foods;
    }

    /** Types the words and presses the keyboard's search key, then waits for the list to change. */
    private static void search(FoodListActivity foods, String words) throws Exception {
        EditText name = foods.findViewById(R.id.food_name);
        ListView rows = foods.findViewById(R.id.food_list);
        // The first item and count are taken before the search, so a change can be detected.
        Object first = rows.getAdapter().getCount() > 1 ? rows.getAdapter().getItem(0) : null;
        int count = rows.getAdapter().getCount();
        name.setText(words);
        name.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A search can return as many rows as before, so a different first item also counts as a
        // change; the item is compared by reference.
        AppRun.waitFor(() -> rows.getAdapter().getCount() != count
                || rows.getAdapter().getCount() > 1 && rows.getAdapter().getItem(0) != first);
    }

    /** Opens the food at row n, waits for its nutrition from the server, sets the weight and hands the amount back. */
    private static void weigh(FoodListActivity foods, int n, String grams) throws Exception {
        ListView rows = foods.findViewById(R.id.food_list);
        rows.performItemClick(null, n, n);
        FoodDetailActivity detail = AppRun.next(foods, FoodDetailActivity.class);
        // Waits until the food's duid is in the local Food table, which happens once its nutrition
        // has arrived.
        AppRun.waitFor(() -> db().getFoodDao().idExists(((Food) rows.getAdapter().getItem(n)).duid));
        EditText weight = detail.findViewById(R.id.food_detail_weight);
        weight.setText(grams);
        AppRun.click(detail, R.id.food_detail_enter);
        back(foods, detail);
    }

    /** Forgets the local copy and pulls the diet records back through DownloadDietReportWork; null when the server's reply doesn't hold it. */
    private static FoodContent pullFood(String uid) throws Exception {
        // Deleting the local row first means any copy found afterwards came from this download.
        db().getFoodContentDao().deleteById(uid);
        String[] reply = {null};
        new DownloadDietReportWork(RuntimeEnvironment.getApplication()) {
            @Override
            public void handleResult(String result) {
                super.handleResult(result);
                reply[0] = result;
            }
        }.go(-1, -1);
        // The uid is searched for in the raw reply text, so an absent record gives null without a
        // database lookup.
        return AppRun.waitFor(() -> reply[0]).contains(uid) ? db().getFoodContentDao().queryForId(uid) : null;
    }

    /** Forgets the local copy and pulls meals back through DownloadMealWork; null when the server's reply doesn't hold it. */
    private static Meal pullMeal(String duid) throws Exception {
        db().getMealDao().deleteById(duid);
        String[] reply = {null};
        // The override calls handleResult itself, then keeps the raw reply for the duid check.
        new DownloadMealWork(RuntimeEnvironment.getApplication(), null) {
            @Override
            public void OnReceivedData(String result) {
                handleResult(result);
                reply[0] = result;
            }
        }.go();
        if (!AppRun.waitFor(() -> reply[0]).contains(duid)) return null;
        // The reply holds the meal, so the test waits for handleResult to write its row.
        Meal meal = AppRun.waitFor(() -> db().getMealDao().queryForId(duid));
        // The image list is stored as JSON in picFileUrls and parsed here, so tests can count the
        // images.
        meal.images = new Gson().fromJson(meal.picFileUrls, new TypeToken<List<PicReportImage>>() {
        }.getType());
        return meal;
    }
}
