/*
 * Shows one meal record so it can be created, or viewed and then edited or deleted. A record holds
 * food items, a meal type, an eating time, up to four photos and a nutrition table. If the intent
 * carries a meal as JSON under Data_tag, the screen opens read-only. Otherwise it builds a new
 * meal set to the current time and opens for editing. The food list goes to FoodListActivity as
 * JSON and comes back as JSON. Photos come from the camera or the gallery, using each slot's view
 * id as the request code, and end up in mAddDialogFiles. Saving serializes the slot files into
 * thumbPicFiles, removes discarded files and meal items, and passes the meal to DataExchangeUtil;
 * leaving without saving deletes photo files that were never saved.
 */
package com.elvarix.act;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.act.widget.photoview.Info;
import com.elvarix.act.widget.photoview.PhotoView;
import com.elvarix.act.widget.pickerview.TimePopupWindow;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.Food;
import com.elvarix.model.db.Meal;
import com.elvarix.model.db.MealItem;
import com.elvarix.model.db.ValueUnit;
import com.elvarix.model.db.ZionUnit;
import com.elvarix.model.interface_model.PicReportImage;
import com.elvarix.utils.AlarmUtil;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.FileUtil;
import com.elvarix.utils.ImgUtil;
import com.elvarix.utils.KnowledgeUtil;
import com.elvarix.utils.Lg;
import com.elvarix.utils.OnReceivedDataFromHttpUtil;
import com.elvarix.utils.TimeUtil;
import com.elvarix.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Activity for a single meal; the HTTP callback interface it implements gets an empty handler.
 */
public class MealActivity extends BaseActivity implements OnReceivedDataFromHttpUtil {

    /**
     * Intent extra key whose value, when present, is a Meal serialized by Gson; its presence alone
     * decides that the meal is shown as already done.
     */
    public static final String Data_tag = "data_passing_in";
    /**
     * Result extra key under which FoodListActivity returns the complete new meal item list as
     * JSON.
     */
    public static final String FOOD_AMOUNT_LIST_GET_FROM_FOODLISTACTIVITY="FOOD_AMOUNT_LIST_GET_FROM_FOODLISTACTIVITY";

    /**
     * Request code for FoodListActivity; photo requests use the photo view ids instead, and
     * onActivityResult separates the two by comparing against this value.
     */
    public static final int GET_FOOD_AMOUNT_LIST = 1234;

    private RadioGroup mMealTypeGroupView;
    private TextView mTimeView;
    /*
     * 1.带着食物信息添加更多食物
     * 2.时间选择器
     * 3.返回按钮
     * 4.保存记录按钮
     * 5.稍后处理按钮
     * */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener serves every button; the case is chosen by the id of the clicked view.
            switch (v.getId()) {
                case R.id.food_add_more:
                    Intent addMealItemIntent = new Intent(MealActivity.this, FoodListActivity.class);
                    // Sends the current items so the food list screen starts from them; its result
                    // replaces mMeal's food list as a whole rather than being appended.
                    addMealItemIntent.putExtra("the_meal_items_from_MealActivity", new Gson().toJson(mMeal.getFood()));
                    startActivityForResult(addMealItemIntent, GET_FOOD_AMOUNT_LIST);
                    break;
                case R.id.cancel:
                    onBackPressed();
                    break;
                case R.id.time:
                    setTime();
                    break;
                case R.id.save:
                    // Disabled to block a second save while the first runs; save turns it back on
                    // only when validation fails, because otherwise the activity finishes.
                    mSaveView.setEnabled(false);
                    // The second argument is 1 for a meal that came in through the intent and 0
                    // for a new one; save reserves 2 for deletion.
                    if (mIsMealDone) {
                        save(mMeal.eat_time_long, 1);
                    } else {
                        save(mMeal.eat_time_long, 0);
                    }
                    break;
                case R.id.postpone:
                    finish();
                    break;
                case R.id.update:
                    // Editing starts from an empty image list and no thumbPicFiles, but
                    // mAddDialogFiles still holds the loaded photo files, so the photos stay and
                    // fillPicReportData rebuilds the list from them at save time.
                    if (null != mMeal.images) {
                        mMeal.images.clear();
                    }
                    mMeal.thumbPicFiles = null;
                    setEditingStatus();
                    break;
                case R.id.delete:
                    // The meal is removed only after the dialog is confirmed, through save with
                    // type 2, which marks it deleted and finishes the activity.
                    mDialog = UiHelper.showDeleteDialog(MealActivity.this, "确定要删除本条记录吗？", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            save(mMeal.eat_time_long, 2);
                            mDialog.dismiss();

                        }
                    });
                    break;
            }
        }
    };
    /*
     * 1.食物区域
     * 2.营养信息
     * 3.图片信息
     * */
    private LinearLayout mFoodArea;
    private View mAddFoodView;
    private View mNutritionTableView;
    /**
     * Four photo slots; each slot's tag is its index, which is also its index into
     * mAddDialogFiles.
     */
    private PhotoView[] mPics;
    /**
     * Delete confirmation dialog; it is kept in a field so the confirm handler can dismiss it.
     */
    private Dialog mDialog;

    private ImageView mBackView;
    private Button mSaveView;
    private Button mPostponeView;
    private Button mUpdateView;
    private Button mDeleteView;
    /**
     * The meal being shown; initData either parses it or builds it, and every widget reads from
     * it.
     */
    private Meal mMeal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ZionApplication.initStatusBar(this);
        setContentView(R.layout.act_meal);
        // initView must run first because setWidgitsValue and the status methods use the views it
        // finds, and initData must run before them because they read mMeal and mIsMealDone.
        initView();
        initData();
        setWidgitsValue();
        if (mIsMealDone) {
            setDoneStatus();
        } else {
            setEditingStatus();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshes the totals each time the screen becomes visible again, for example after
        // returning from the BMR or food list screens.
        setNutritionTable(mNutritionTableView);
    }

    /**
     * For a done meal this adds the meal's energy to remainBMR again on every call; for a new meal
     * it recomputes the remainder at the current time. The table is redrawn either way.
     */
    private void updateLocalBMR() {
        if (mIsMealDone) {
            remainBMR = new ValueUnit(remainBMR.value + mMeal.energy.value, remainBMR.unit);
        } else {
            remainBMR = KnowledgeUtil.getRemainBMR(this, System.currentTimeMillis());
        }
        setNutritionTable(mNutritionTableView);
    }

    /**
     * Unused callback of the HTTP interface; nothing is received here.
     */
    @Override
    public void OnReceivedData(String data) {
    }

    @Override
    protected void onDestroy() {
        // Dismisses any open popups so that no window outlives the activity.
        super.onDestroy();
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
        if (mPicDialog != null && mPicDialog.isShowing()) {
            mPicDialog.dismiss();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Remaining daily energy; the table shows this value minus the meal's energy, so initData,
     * setTime and updateLocalBMR must keep it in step with mMeal's time.
     */
    private ValueUnit remainBMR = KnowledgeUtil.getRemainBMR(this, System.currentTimeMillis());
    /**
     * The four photo view ids; their count sizes mPics and mAddDialogFiles, and each id also
     * serves as that slot's activity request code.
     */
    private int[] mPicRes = new int[]{R.id.i1, R.id.i2, R.id.i3, R.id.i4};
    PhotoView mPhotoView;
    private TimePopupWindow popup;
    private void initView() {

        // Overlay that holds the enlarged photo; onBackPressed checks whether it is visible.
        mParent = findViewById(R.id.parent);
        mBg = findViewById(R.id.bg);
        // 大图
        mPhotoView = (PhotoView) findViewById(R.id.img);
        // A tap on an empty slot opens the source chooser for that slot.
        mPicClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectPhoto(v);
            }
        };

        // A long press on a filled slot offers deletion. The slot's file is queued in
        // mToBeDeletedFiles, its entry is cleared, the placeholder image returns, and tapping
        // works again.
        mOnLongClickListener = new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                mPicDialog = UiHelper.showSelectPhotoDialog(MealActivity.this, new String[]{"删除"},
                        new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                PhotoView iv = (PhotoView) v;
                                if (mAddDialogFiles[(Integer) v.getTag()] != null) {
                                    mToBeDeletedFiles.add(mAddDialogFiles[(Integer) v.getTag()]);
                                }
                                mAddDialogFiles[(Integer) v.getTag()] = null;
                                iv.setOnLongClickListener(null);
                                iv.setImageResource(R.drawable.pic_add_report_default);
                                iv.setOnClickListener(mPicClickListener);
                                mPicDialog.dismiss();
                            }
                        }, mPics[0]);
                return true;
            }
        };
        // Each tag set here is the index that the long-press and chooser handlers use to reach
        // mAddDialogFiles.
        mPics = new PhotoView[mPicRes.length];
        for (int i = 0; i < mPicRes.length; i++) {
            mPics[i] = (PhotoView) findViewById(mPicRes[i]);
            mPics[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
            mPics[i].setTag(i);
            mPics[i].setOnClickListener(mPicClickListener);
            mPics[i].disenable();
        }

        mMealTypeGroupView = (RadioGroup) findViewById(R.id.meal_type);
        // Maps meal type codes 0 to 4 to their radio buttons; setWidgitsValue looks up mMeal.type
        // here, so a type outside 0 to 4 yields null and fails there.
        mMealTypeToRadiobutton.put(0, (RadioButton) findViewById(R.id.meal_type_breakfast));
        mMealTypeToRadiobutton.put(1, (RadioButton) findViewById(R.id.meal_type_lunch));
        mMealTypeToRadiobutton.put(2, (RadioButton) findViewById(R.id.meal_type_supper));
        mMealTypeToRadiobutton.put(3, (RadioButton) findViewById(R.id.meal_type_snack));
        mMealTypeToRadiobutton.put(4, (RadioButton) findViewById(R.id.meal_type_fruit));

        // Reverse map stored as keyed tags on the group, so save can turn the checked button id
        // back into a type code.
        mMealTypeGroupView.setTag(R.id.meal_type_breakfast, 0);
        mMealTypeGroupView.setTag(R.id.meal_type_lunch, 1);
        mMealTypeGroupView.setTag(R.id.meal_type_supper, 2);
        mMealTypeGroupView.setTag(R.id.meal_type_snack, 3);
        mMealTypeGroupView.setTag(R.id.meal_type_fruit, 4);

        mMealTypeGroupView.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                }
            }
        });
        ((RadioButton) findViewById(R.id.meal_type_breakfast)).setChecked(true);
        mFoodArea = (LinearLayout) findViewById(R.id.foods_list);
        mAddFoodView = findViewById(R.id.food_add_more);
        mAddFoodView.setOnClickListener(mOnClickListener);

        mNutritionTableView = findViewById(R.id.meal_nutrition_table);
        // Caches the table's child views as tags keyed by their ids, which setNutritionTable
        // reads; so the table must be initialized before it is first filled.
        initNuritionTable(mNutritionTableView);

        mBackView = (ImageView) findViewById(R.id.cancel);
        mTimeView = (TextView) findViewById(R.id.time);
        //Bottom Area
        mSaveView = (Button) findViewById(R.id.save);
        mPostponeView = (Button) findViewById(R.id.postpone);
        mUpdateView = (Button) findViewById(R.id.update);
        mDeleteView = (Button) findViewById(R.id.delete);
        //Listener
        mBackView.setOnClickListener(mOnClickListener);
        mTimeView.setOnClickListener(mOnClickListener);
        mSaveView.setOnClickListener(mOnClickListener);
        mPostponeView.setOnClickListener(mOnClickListener);
        mUpdateView.setOnClickListener(mOnClickListener);
        mDeleteView.setOnClickListener(mOnClickListener);

    }

    View mParent;//大图区域
    View mBg;

    Info mInfo;

    /**
     * Values for mPictureTakenType; they tell doActivityResultFromTakePic whether to read the
     * temporary camera file or the Uri returned by the gallery.
     */
    private static final int GENERATE_PIC_FILE = 222;
    private static final int GET_PIC_FROM_GALLERY = 333;
    private AdapterView.OnItemClickListener onItemClickListener;
    /**
     * Filled in initView with meal type codes 0 to 4.
     */
    private Map<Integer, RadioButton> mMealTypeToRadiobutton = new HashMap<Integer, RadioButton>();

    private View.OnLongClickListener mOnLongClickListener;
    private View.OnClickListener mPicClickListener;
    private Dialog mPicDialog;
    /**
     * Files the user removed; they are deleted on save, and on back except for original files of
     * an existing meal.
     */
    private List<File> mToBeDeletedFiles = new ArrayList<File>();
    /**
     * Files that already belonged to the meal when it was opened, including re-download targets;
     * back never deletes them for an existing meal.
     */
    private List<File> mOriginalPicFiles = new ArrayList<File>();  //存储更改前图片的数组
    /**
     * Items removed from the list; they are deleted from the database only when the meal is saved.
     */
    private List<MealItem> mToBeDeletedMealItems = new ArrayList<MealItem>();
    private File tempTakePicFile = null;
    private int mPictureTakenType = 0;
    /**
     * The file for each slot, with null for an empty slot; fillPicReportData builds thumbPicFiles
     * from this array.
     */
    private File[] mAddDialogFiles = new File[mPicRes.length];
    private File currentSelectFile = null;

    /**
     * Chooser position 0 starts the camera and position 1 the gallery, both with this slot's view
     * id as the request code. The slot switches to long press at once; onActivityResult restores
     * the tap when the request is cancelled.
     */
    private void selectPhoto(final View v) {
        onItemClickListener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    mPictureTakenType = GENERATE_PIC_FILE;
                    // The camera writes into a file made in advance; it is deleted once the result
                    // has been decoded and saved elsewhere.
                    tempTakePicFile = FileUtil.generatePicFile();
                    ImgUtil.takePicture(MealActivity.this, tempTakePicFile, v.getId());
                    v.setOnClickListener(null);
                    v.setOnLongClickListener(mOnLongClickListener);

                } else if (1 == position) {
                    mPictureTakenType = GET_PIC_FROM_GALLERY;
                    ImgUtil.takeGallery(MealActivity.this, v.getId());
                    v.setOnLongClickListener(mOnLongClickListener);
                    v.setOnClickListener(null);
                }
                mPicDialog.dismiss();

            }
        };
        mPicDialog = UiHelper.showSelectPhotoDialog(MealActivity.this, getResources().getStringArray(
                R.array.people_photo_way), onItemClickListener, mPics[0]);
    }

    private boolean mIsMealDone;
    /**
     * With the intent extra, the meal is parsed, its image list is made non-null, and remainBMR is
     * computed at the meal's own time with this meal's energy added back. Without it, a new meal
     * gets the current time, ids, empty food and image lists, and a type derived from the time.
     */
    private void initData() {
        String t = getIntent().getStringExtra(Data_tag);
        Log.d("newmeal", "传入de数据：" + t);
        if (t != null) {
            mIsMealDone = true;
            mMeal = new Gson().fromJson(t, Meal.class);
            mMeal.images = mMeal.images == null ? new LinkedList<>() : mMeal.images;
            remainBMR = KnowledgeUtil.getRemainBMR(this, mMeal.eat_time_long);
            // Adding the energy back offsets the subtraction in setNutritionTable; for example, a
            // 500 kcal meal with 800 kcal left yields 1300 here and 800 on screen.
            remainBMR = new ValueUnit(remainBMR.value + mMeal.energy.value, remainBMR.unit);
        } else {
            mIsMealDone = false;
            mMeal = new Meal();
            mMeal.setEat_time_long(System.currentTimeMillis());
            mMeal.duid = DuidUtil.getDuid();
            mMeal.uid = Config.getUid();
            mMeal.setFood(new LinkedList<MealItem>());
            mMeal.images = new LinkedList<>();
            mMeal.type = Meal.getTypeFromLong(mMeal.eat_time_long);
        }
    }

    /**
     * A done meal with stored photos loads them; one without photos gets no tap handlers, so its
     * empty slots stay inert until Update calls setEditingStatus. A new meal has its time reset to
     * now.
     */
    private void setWidgitsValue() {
        if (mIsMealDone) {
            if (!TextUtils.isEmpty(mMeal.thumbPicFiles)) {
                showPic();
            } else {
                for (int i = 0; i < mPics.length; i++) {
                    mPics[i].setOnClickListener(null);
                }
            }
        } else {
            mMeal.setEat_time_long(System.currentTimeMillis());
        }
        mMealTypeToRadiobutton.get(mMeal.type).setChecked(true);
        mTimeView.setText(TimeUtil.getYYYYMMDDHHmm(mMeal.eat_time_long));
        setNutritionTable(mNutritionTableView);
    }

    /**
     * Rebuilds every food row from mMeal's list; rows are tagged with their list index, and only
     * the editing mode gets working delete buttons.
     */
    private void prepareFoodArea(final boolean isDone) {
        mFoodArea.removeAllViews();
        for (int i = 0; i < mMeal.getFood().size(); i++) {
            final MealItem mealItem = mMeal.getFood().get(i);
            final View view = getLayoutInflater().inflate(R.layout.item_food_amout, null);
            view.setTag(i);
            View deleteView = view.findViewById(R.id.item_food_delete);
            TextView nameView = (TextView) view.findViewById(R.id.item_food_name_amount);
            TextView energyView = (TextView) view.findViewById(R.id.item_food_energy);
            nameView.setText(Food.getFoodFromDuid(mealItem.food_duid).name + "/" + mealItem.food_amount.toString());
            energyView.setText(mealItem.food_energy.toString());
            if (isDone) {
                deleteView.setVisibility(View.INVISIBLE);
            }
            if (!isDone) {
                deleteView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        //mToBeDeletedMealItems保存被删除的item，在点击保存时，再删除数据库表meal_item对应元组
                        List<MealItem> l = mMeal.getFood();
                        // The int cast selects remove by index rather than remove by object. After
                        // a removal the whole area is rebuilt so that later rows get shifted
                        // indices; for example, removing index 1 of three rows makes the old row 2
                        // index 1.
                        MealItem delItem = l.remove((int) view.getTag());
                        mMeal.setFood(l);
                        mToBeDeletedMealItems.add(delItem);
                        prepareFoodArea(isDone);
                        setNutritionTable(mNutritionTableView);
                    }
                });
            }

            mFoodArea.addView(view);
        }
    }

    /**
     * Looks up each table field once and stores it as a tag on the table keyed by its own id. The
     * BMR intro row opens BMRActivity.
     */
    private void initNuritionTable(View table) {
        TextView titleView = (TextView)table.findViewById(R.id.nutrition_table_title);
        View bmrIntroView = table.findViewById(R.id.nutrition_table_bmr_intro);
        bmrIntroView.setVisibility(View.VISIBLE);

        bmrIntroView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MealActivity.this,BMRActivity.class);
                startActivity(i);
            }
        });
        TextView foodEnergyView = (TextView) table.findViewById(R.id.nutrition_table_total_energy);

        View bmrView = table.findViewById(R.id.nutrition_table_bmr);
        bmrView.setVisibility(View.VISIBLE);
        TextView bmrValueView = (TextView) table.findViewById(R.id.nutrition_table_bmr_value);

        TextView foodCarbView = (TextView) table.findViewById(R.id.nutrition_table_carbo_value);
        TextView foodFiberView = (TextView) table.findViewById(R.id.nutrition_table_fiber_value);
        TextView foodProteinView = (TextView) table.findViewById(R.id.nutrition_table_protein_value);
        TextView foodFatView = (TextView) table.findViewById(R.id.nutrition_table_fat_value);
        table.setTag(R.id.nutrition_table_title,titleView);
        table.setTag(R.id.nutrition_table_bmr_intro,bmrIntroView);
        table.setTag(R.id.nutrition_table_total_energy, foodEnergyView);
        table.setTag(R.id.nutrition_table_bmr, bmrView);
        table.setTag(R.id.nutrition_table_bmr_value, bmrValueView);
        table.setTag(R.id.nutrition_table_carbo_value, foodCarbView);
        table.setTag(R.id.nutrition_table_fiber_value, foodFiberView);
        table.setTag(R.id.nutrition_table_protein_value, foodProteinView);
        table.setTag(R.id.nutrition_table_fat_value, foodFatView);

    }

    /**
     * Shows the remainder after this meal and the meal's totals. For example, remainBMR of 1300
     * with a meal of 500 gives 800.
     */
    private void setNutritionTable(View table) {
        // bmr
        ValueUnit t = new ValueUnit(remainBMR.value - mMeal.energy.value, ZionUnit.getUniversalEnergyUnit());
        ((TextView) table.getTag(R.id.nutrition_table_bmr_value)).setText(t.toString());

        // 食物及其营养总量
        ((TextView) table.getTag(R.id.nutrition_table_total_energy)).setText(mMeal.energy.toString());
        ((TextView) table.getTag(R.id.nutrition_table_carbo_value)).setText(mMeal.carb.toString());
        ((TextView) table.getTag(R.id.nutrition_table_fiber_value)).setText(mMeal.fiber.toString());
        ((TextView) table.getTag(R.id.nutrition_table_protein_value)).setText(mMeal.protein.toString());
        ((TextView) table.getTag(R.id.nutrition_table_fat_value)).setText(mMeal.fat.toString());
    }

    private  Dialog progressDialog=null;
    /**
     * Parses thumbPicFiles as a JSON list of local paths and fills at most four slots. Existing
     * files are decoded directly. A missing file is downloaded again from the matching entry of
     * picFileUrls into a new local file. The list is then rewritten and the meal saved.
     */
    private void showPic() {
        final List<String> uriStrs = new Gson().fromJson(mMeal.thumbPicFiles, new TypeToken<List<String>>(){}.getType());
        boolean isAnyLocalPicDeleted = false;
        if (null == uriStrs || uriStrs.size() <= 0) {
            for (int i = 0; i < mPics.length; i++) {
                mPics[i].setOnClickListener(null);
            }
        } else {
            int i = 0;
            // Stops at the shorter of the path list and the slot count.
            for (; i < uriStrs.size() && i < mPicRes.length; i++) {
                Log.d("newmeal", "图片地址 ： " + uriStrs.get(i));
                final File file = new File(uriStrs.get(i));
                if (!file.exists()){

                    mAddDialogFiles[i] = null;
                    isAnyLocalPicDeleted = true;

                    if (mMeal.picFileUrls != null) {
                        // Remote entry i is paired with local path i, so both lists are taken to
                        // share one order.
                        List<PicReportImage> urls = new Gson().fromJson(mMeal.picFileUrls, new TypeToken<List<PicReportImage>>(){}.getType());
                        File tf = FileUtil.generatePicFile();
                        mAddDialogFiles[i] = tf;
                        mOriginalPicFiles.add(tf);
                        final int idx = i;
                        // Ion downloads asynchronously into the new file and calls back when done;
                        // the callback ignores the error argument and shows a toast if decoding
                        // fails.
                        Ion.with(this).load(urls.get(i).image)
                                .write(tf)
                                .setCallback(new FutureCallback<File>() {
                                    @Override
                                    public void onCompleted(Exception e, File file) {
                                        int width = mPics[idx].getWidth();
                                        int height = mPics[idx].getHeight();
                                        // Before layout the slot reports zero size, so a 150 by
                                        // 150 thumbnail is used instead.
                                        if (width == 0 || height == 0) {
                                            width = 150;
                                            height = 150;
                                        }

                                        try {
                                            Bitmap bitmap = ImgUtil.decodeFileAsBitmap(MealActivity.this, file);
                                            Bitmap thumb = ImgUtil.scaleBitmap(bitmap, width, height);
                                            BitmapDrawable bd = new BitmapDrawable(getResources(), thumb);
                                            bd.setGravity(Gravity.CENTER);

                                            mPics[idx].setImageDrawable(bd);
                                            // The slot shows the scaled thumbnail, while the
                                            // enlarged view gets the full decoded bitmap.
                                            setCanScale(mPics[idx], new BitmapDrawable(getResources(), bitmap));
                                        } catch (Exception e1) {
                                            UiHelper.toast(MealActivity.this, "图片下载问题");
                                        }

                                    }
                                });

                    }

                } else {
                    mAddDialogFiles[i] = file;
                    mOriginalPicFiles.add(file);     //将原始图片加进去

                    int width = mPics[i].getWidth();
                    int height = mPics[i].getHeight();
                    if (width == 0 || height == 0) {
                        width = 150;
                        height = 150;
                    }

                    try {
                        Bitmap bitmap = ImgUtil.decodeFileAsBitmap(this, file);
                        Bitmap thumb = ImgUtil.scaleBitmap(bitmap, width, height);
                        BitmapDrawable bd = new BitmapDrawable(getResources(), thumb);
                        bd.setGravity(Gravity.CENTER);

                        mPics[i].setImageDrawable(bd);
                        setCanScale(mPics[i], new BitmapDrawable(getResources(), bitmap));
                    } catch (Exception e) {
                        UiHelper.toast(this, "图片下载问题");
                    }
                }
            }
            // Slots beyond the stored photos lose their tap handler in this mode.
            for (; i < mPics.length; i++) {
                mPics[i].setOnClickListener(null);
            }
            // Stores the new download targets as the meal's paths and persists the meal right
            // away, while the downloads may still be running.
            if (isAnyLocalPicDeleted) {
                // 本地图片不存在时，更新图片文件列表并保存
                mMeal.thumbPicFiles = null;
                List<String> fileNames = new LinkedList<String>();
                for (File file : mAddDialogFiles) {
                    if (file != null)
                        fileNames.add(file.toString());
                }
                mMeal.thumbPicFiles = new Gson().toJson(fileNames);

                AlarmUtil.saveOrUpdateMeal(mMeal);
            }
        }


    }

    /**
     * Turns on editing: time, type, item deletion and the add button. Filled slots get the
     * delete-on-long-press handler and empty ones the chooser tap. Only Save stays visible.
     */
    private void setEditingStatus() {
        findViewById(R.id.time).setEnabled(true);
        mMealTypeGroupView.setEnabled(true);
        mAddFoodView.setVisibility(View.VISIBLE);
        prepareFoodArea(false);
        for (RadioButton r : mMealTypeToRadiobutton.values()) {
            r.setEnabled(true);
        }
        for (int i = 0; i < mPics.length; i++) {
            if (null != mAddDialogFiles[i]) {
                mPics[i].setOnLongClickListener(mOnLongClickListener);
            } else {
                mPics[i] = (PhotoView) findViewById(mPicRes[i]);
                mPics[i].setOnClickListener(mPicClickListener);
                mPics[i].disenable();
            }
        }
        mSaveView.setVisibility(View.VISIBLE);
        mPostponeView.setVisibility(View.GONE);
        mUpdateView.setVisibility(View.GONE);
        mDeleteView.setVisibility(View.GONE);
    }

    /**
     * Read-only mode: inputs are disabled and only Update and Delete are shown; photo taps that
     * setCanScale already set up still enlarge.
     */
    private void setDoneStatus() {
        findViewById(R.id.time).setEnabled(false);
        prepareFoodArea(true);
        mAddFoodView.setVisibility(View.INVISIBLE);

        mMealTypeGroupView.setEnabled(false);
        for (RadioButton r : mMealTypeToRadiobutton.values()) {
            r.setEnabled(false);
        }
        mSaveView.setVisibility(View.GONE);
        mPostponeView.setVisibility(View.GONE);
        mUpdateView.setVisibility(View.VISIBLE);
        mDeleteView.setVisibility(View.VISIBLE);
    }

    /**
     * The picker returns year, month (starting at 1), day, hour and minute; month 3, for example,
     * becomes Calendar month 2. A future time is rejected with a toast. An accepted time also
     * recomputes remainBMR at that time and redraws the table.
     */
    private void setTime() {
        popup = UiHelper.showDateTimePickerLikeIos(this, mTimeView, mMeal.eat_time_long, new UiHelper.DialogCallback() {
            @Override
            public void onDialogDone(Object[] result) {
                // This text exists only for the future-time check, whose pattern matches this
                // format.
                String time =
                        String.format("%04d年%02d月%02d日 %02d:%02d", result[0], result[1], result[2], result[3], result[4]);
                Calendar calendar = Calendar.getInstance();
                Log.i("time", "time0:" + time);
                calendar.set(Calendar.YEAR, (Integer) result[0]);
                calendar.set(Calendar.MONTH, (Integer) result[1] - 1);
                calendar.set(Calendar.DATE, (Integer) result[2]);
                calendar.set(Calendar.HOUR_OF_DAY, (Integer) result[3]);
                calendar.set(Calendar.MINUTE, (Integer) result[4]);

                if (!Utils.isFutureTime("yyyy年MM月dd日 HH:mm", time)) {
                    mMeal.setEat_time_long(calendar.getTimeInMillis());
                    remainBMR = KnowledgeUtil.getRemainBMR(MealActivity.this, mMeal.eat_time_long);
                    setNutritionTable(mNutritionTableView);
                    mTimeView.setText(TimeUtil.getYYYYMMDDHHmm(mMeal.eat_time_long));
                } else {
                    UiHelper.toast(MealActivity.this, "不要选择将来的时间");
                }
            }
        });

    }

    /**
     * Type 2 marks the meal deleted and uploads that without any checks. Other types take the time
     * and the checked type, then require a non-empty eat_time and at least one food item. Every
     * path except a failed check finishes the activity.
     */
    public void save(long time, int type) {
        if (type == 2) {
            mMeal.isDeleted = true;
            DataExchangeUtil.deleteAndUploadMeal(this, mMeal);
        } else {
            mMeal.setEat_time_long(time);
            mMeal.type = (Integer) mMealTypeGroupView.getTag(mMealTypeGroupView.getCheckedRadioButtonId());
            mMeal.remark = "";

            if (mMeal.eat_time == null
                    || mMeal.eat_time.equalsIgnoreCase("")
                    || mMeal.getFood() == null
                    || mMeal.getFood().size() <= 0) {
                UiHelper.toastLong(this, "请将信息补充完整后再试。");
                mSaveView.setEnabled(true);
                return;
            }

            // Photo paths are written into the meal before the upload so the stored record carries
            // them; discarded files and removed items are cleaned up first, and the result code
            // 300 is set.
            fillPicReportData(mMeal);
            deleteUnUsedFile();
            deleteMealItemFromDB();
            DataExchangeUtil.saveAndUploadMealByType(this, mMeal, type);
            setResult(300);
        }
        finish();
    }

    /**
     * Deletes queued files; errors are swallowed so one failure does not stop the rest.
     */
    private void deleteUnUsedFile() {
        for (File file : mToBeDeletedFiles) {
            try {
                if (file.exists())
                    FileUtil.deleteFile(file);
            } catch (Exception e) {

            }

        }
    }

    /**
     * Deletes each removed item through the DAO one by one; a failure is printed and the loop goes
     * on.
     */
    private void deleteMealItemFromDB() {
        for (MealItem mealItem : mToBeDeletedMealItems) {
            try {
                Config.getDatabaseHelper(this).getMealItemDao().delete(mealItem);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps only slot files that decode as bitmaps; an unreadable one is left out of thumbPicFiles
     * and its slot is reset with a toast. It always returns true, and save ignores the result.
     */
    private boolean fillPicReportData(Meal meal) {
        List<String> fileNames = new LinkedList<String>();
        for (int i = 0; i < mAddDialogFiles.length; i++) {
            File file = mAddDialogFiles[i];
            if (null != file) {
                Bitmap bmp = ImgUtil.decodeUriAsBitmap(this, Uri.fromFile(file));
                if (null != bmp) {
                    fileNames.add(file.toString());
                } else {
                    // 图片读取错误的情况下应该重新设待定图片
                    mPics[i].setOnLongClickListener(null);
                    mPics[i].setImageResource(R.drawable.pic_add_report_default);
                    mPics[i].setOnClickListener(mPicClickListener);
                    UiHelper.toast(this, "文件过大或损坏，请重新选择文件！");
                }
            }
        }
        mMeal.thumbPicFiles = new Gson().toJson(fileNames);
        return true;
    }

    /**
     * A successful food result replaces the list. Any other successful result goes to photo
     * handling. A cancelled photo request looks up the view whose id is the request code and gives
     * it back its tap handler; a cancelled food request changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 代表着成功的返回
        if (resultCode == RESULT_OK) {
            if (requestCode == GET_FOOD_AMOUNT_LIST) {
                List<MealItem> f = new Gson().fromJson(data.getStringExtra(FOOD_AMOUNT_LIST_GET_FROM_FOODLISTACTIVITY),
                        new TypeToken<List<MealItem>>() {
                        }.getType());
                mMeal.setFood(f);
                prepareFoodArea(false);
                setNutritionTable(mNutritionTableView);
            } else if (doActivityResultFromTakePic(requestCode, data)) {
            }
        } else if (requestCode != GET_FOOD_AMOUNT_LIST) {
            ((ImageView) findViewById(requestCode)).setOnClickListener(mPicClickListener);
        }

    }

    /**
     * Finds the slot whose view id equals the request code and decodes either the camera file or
     * the gallery Uri. The slot gets a thumbnail, the enlarged view gets a screen-sized copy, and
     * a copy scaled with 720 is saved as a low-quality file that becomes the slot's file.
     */
    private boolean doActivityResultFromTakePic(int requestCode, Intent data) {
        for(int i = 0; i < mPicRes.length; i ++) {
            if(mPicRes[i] == requestCode) {
                PhotoView picView = mPics[i];

                Bitmap bmp;
                if (GENERATE_PIC_FILE == mPictureTakenType) {
                    bmp = ImgUtil.decodeUriAsBitmap(this, Uri.fromFile(tempTakePicFile));
                    tempTakePicFile.delete();
                    tempTakePicFile = null;
                } else {
                    bmp = ImgUtil.decodeUriAsBitmap(this, data.getData());
                }

                if(null != bmp) {
                    Bitmap thumb = ImgUtil.scaleBitmap(bmp, picView.getWidth(), picView.getHeight());
                    BitmapDrawable bd = new BitmapDrawable(getResources(), thumb);

                    // 大
                    int width = getWindowManager().getDefaultDisplay().getWidth();//屏幕宽度
                    int height = getWindowManager().getDefaultDisplay().getHeight();
                    BitmapDrawable oriBitmap = new BitmapDrawable(getResources(), ImgUtil.scaleBitmap(bmp, width, height));//以屏幕宽度压缩选中的图片
                    bd.setGravity(Gravity.CENTER);

                    picView.setImageDrawable(bd);

                    Bitmap temp = ImgUtil.scaleBitmap(bmp, 720);
                    currentSelectFile = FileUtil.saveLowQualtyImageFile(temp);
                    // Recycling happens only after every scaled copy has been made: temp once it
                    // is written, and bmp at the end, because all the copies are scaled from it.
                    temp.recycle();

                    if (null != currentSelectFile) {
                        mAddDialogFiles[i] = currentSelectFile;
                        currentSelectFile = null;
                    } else {
                        Lg.e("存储图片失败！");
                    }

                    setCanScale(picView, oriBitmap);

                    bmp.recycle();
                }
            }
        }
        return false;
    }

    /**
     * A tap on the slot stores its position in mInfo, shows the overlay and animates the enlarged
     * photo out from the slot; a tap on the overlay animates it back and hides it. mInfo is shared
     * with onBackPressed.
     */
    private void setCanScale(final PhotoView picView, final BitmapDrawable bd) {
        picView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInfo = picView.getInfo();
                mParent.setVisibility(View.VISIBLE);
                mPhotoView.setImageDrawable(bd);
                mPhotoView.animaFrom(mInfo);
            }
        });
        mPhotoView.enable();
        mPhotoView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mPhotoView.animaTo(mInfo, new Runnable() {
                    @Override
                    public void run() {
                        mParent.setVisibility(View.GONE);
                    }
                });
            }
        });
    }



    @Override
    public void onBackPressed() {
        // While a photo is enlarged, Back only closes it and leaves the activity open.
        if (mParent.getVisibility() == View.VISIBLE) {
            mPhotoView.animaTo(mInfo, new Runnable() {
                @Override
                public void run() {
                    mParent.setVisibility(View.GONE);
                }
            });
            return;
        } else {
            super.onBackPressed();
        }

        // Runs after the activity has begun finishing. A new meal deletes both queued files and
        // all slot files, since none were saved. An existing meal deletes only files that are not
        // in mOriginalPicFiles, so its saved photos survive.
        if (!mIsMealDone) {
            deleteUnUsedFile();
            for (int i = 0; i < mAddDialogFiles.length; i++) {
                if (mAddDialogFiles[i] != null) {
                    try {
                        FileUtil.deleteFile(mAddDialogFiles[i]);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // 以下是修改状态下的取消行为，不删除原始图片
            for (File file : mToBeDeletedFiles) {
                Log.d("newmeal", "mToBeDeletedFiles = " + file.toString());
                if (!this.mOriginalPicFiles.contains(file)) {
                    try {
                        FileUtil.deleteFile(file);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
            // 删除新添加但未保存的图片
            for (int i = 0; i < mAddDialogFiles.length; i++) {
                if (mAddDialogFiles[i] != null) {
                    if (!this.mOriginalPicFiles.contains(mAddDialogFiles[i])) {
                        try {
                            FileUtil.deleteFile(mAddDialogFiles[i]);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
