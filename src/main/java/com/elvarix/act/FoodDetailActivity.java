/*
 * Screen for viewing one food and picking an amount of it, which hands back a MealItem as JSON in
 * the result intent. An intent flag picks one of two modes. In the new-food mode the user types a
 * name, weight and energy, and the food's energy per 100 base amount is recomputed on every edit.
 * Otherwise a Food passed as JSON is shown with its tags and rating, the energy field is locked
 * and derived from the typed weight, and nutrition details are fetched asynchronously and applied
 * in OnReceivedData. onCreate must build mFood and mMealItem before any view work, because every
 * later step reads them.
 */
package com.elvarix.act;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.Food;
import com.elvarix.model.db.FoodTag;
import com.elvarix.model.db.MealItem;
import com.elvarix.model.db.TFood;
import com.elvarix.model.db.ValueUnit;
import com.elvarix.model.db.ZionUnit;
import com.elvarix.utils.AlarmUtil;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.OnReceivedDataFromHttpUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Receives the food-detail network response through OnReceivedDataFromHttpUtil, since initData
 * passes this activity as the callback to pullFoodDetail.
 */
public class FoodDetailActivity extends BaseActivity implements OnReceivedDataFromHttpUtil {
    /**
     * In the new-food mode this extra carries only the food name; otherwise it carries the whole
     * Food as JSON.
     */
    public static final String FOOD_PASSING_IN = "FOOD_PASSING_IN";
    /**
     * Optional MealItem JSON, read only when an existing food is shown.
     */
    public static final String MEALITEM_PASSING_IN = "MEALITEM_PASSING_IN";
    /**
     * Read with a default of true, so a missing extra opens the new-food mode.
     */
    public static final String IS_ADDING_NEW_FOOD = "IS_ADDING_NEW_FOOD";
    private TextView mFoodBriefView;
    private LinearLayout mFoodTagAreaView;
    private View mFoodRatingView;
    private TextView mFoodTagView;
    private ImageView mFoodImageView;
    private EditText mFoodNameView;
    private EditText mFoodWeightView;
    private EditText mFoodEnergyView;
    private TextView mHowToWeightView;

    private View mNutritionTable;

    private boolean mAddingNewFood = true;
    private Food mFood = null;
    private Button mEnterView;

    /**
     * The object returned to the caller; watchers and the unit radio group change its amount and
     * energy values and the energy unit in place.
     */
    private MealItem mMealItem;
    private RadioGroup mFoodEnergyUnitsView;

    /**
     * Holds only the most recently built how-to-weigh dialog, so onDestroy can close that one
     * alone.
     */
    private Dialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZionApplication.initStatusBar(this);

        setContentView(R.layout.act_food_detail);

        // initWidgets attaches text watchers that setWidgetsValue then fires through setText, so
        // this order is needed for the first computed values to show.
        initData();
        initHeader();
        initWidgets();

        setWidgetsValue();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing a dialog that is still showing before the activity goes away prevents Android's
        // leaked-window error.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    private void initData() {
        mAddingNewFood = getIntent().getBooleanExtra(IS_ADDING_NEW_FOOD, true);
        if (mAddingNewFood) {
            // 本地加入的新食品
            mFood = new Food();
            // A new food gets a freshly generated duid, which the MealItem built below also points
            // at.
            mFood.duid = DuidUtil.getDuid();
            mFood.name = getIntent().getStringExtra(FOOD_PASSING_IN);
            // A new food starts at 100 energy per 100 base amount with zero macros, so the first
            // screen shows 100.0 and 100.0.
            mFood.food_base_amount = new ValueUnit(100F, ZionUnit.getUniversalAmountUnit());
            mFood.food_energy = new ValueUnit(100F, ZionUnit.getUniversalEnergyUnit());
            mFood.carb = new ValueUnit(0F, ZionUnit.getUniversalAmountUnit());
            mFood.fiber = new ValueUnit(0F, ZionUnit.getUniversalAmountUnit());
            mFood.protein = new ValueUnit(0F, ZionUnit.getUniversalAmountUnit());
            mFood.fat = new ValueUnit(0F, ZionUnit.getUniversalAmountUnit());
        } else {
            // 从数据库或者搜索结果中来的食品

            mFood = new Gson().fromJson(getIntent().getStringExtra(FOOD_PASSING_IN), Food.class);

            // 读取此食品的营养成分内容
            List<String> duids = new LinkedList<>();
            // The list has one duid; the reply arrives later in OnReceivedData and updates mFood
            // in place.
            duids.add(mFood.duid);
            DataExchangeUtil.pullFoodDetail(this, Config.getVersion(), DuidUtil.getPid(), Config.getToken(), duids);

            String t = getIntent().getStringExtra(MEALITEM_PASSING_IN);
            // A MealItem supplied by the caller is reused as is, keeping its own amount and energy
            // unit, and the default built below is skipped.
            if (!TextUtils.isEmpty(t)) {
                mMealItem = new Gson().fromJson(t, MealItem.class);
                return;
            }
        }

        // 返回用的MealItem在这里创建
        mMealItem = new MealItem();
        mMealItem.food_duid = mFood.duid;
        // New ValueUnit objects are made so later edits to the meal item leave the food's base
        // amount and energy untouched.
        mMealItem.food_amount = new ValueUnit(mFood.food_base_amount.value, mFood.food_base_amount.unit);
        mMealItem.food_energy = new ValueUnit(mFood.food_energy.value, mFood.food_energy.unit);
    }

    private void initHeader() {
        if (!mAddingNewFood) {
            this.setHeaderTitle(mFood.name);
        } else {
            this.setHeaderTitle("食品详情");
        }
        this.setHeaderTitle("食品详情");
        // Back leaves without calling setResult, so the caller receives Android's default
        // RESULT_CANCELED.
        this.showLeftButton("", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FoodDetailActivity.this.finish();
            }
        });
    }

    private void initWidgets() {
        findViewById(R.id.food_detail_brief_right_arrow).setVisibility(View.INVISIBLE);
        findViewById(R.id.nutrition_table_bmr_intro).setVisibility(View.INVISIBLE);
        findViewById(R.id.nutrition_table_bmr).setVisibility(View.INVISIBLE);

        mFoodImageView = (ImageView) findViewById(R.id.act_food_photo);
        mFoodNameView = (EditText) findViewById(R.id.food_name);
        mFoodBriefView = (TextView) findViewById(R.id.food_brief);
        mFoodTagAreaView = (LinearLayout) findViewById(R.id.food_tag_area);
        mFoodRatingView = findViewById(R.id.food_fitness_area);
        mFoodTagView = (TextView) findViewById(R.id.food_tag);
        mFoodWeightView = (EditText) findViewById(R.id.food_detail_weight);
        mFoodEnergyView = (EditText) findViewById(R.id.food_detail_energy);
        // The group stores its two radio buttons as tags keyed by their own ids; setUnitView reads
        // them back to check one by unit id.
        mFoodEnergyUnitsView = (RadioGroup) findViewById(R.id.food_detail_energy_unit);

        // 给单位的rg加个tag，下面会用到。
        mFoodEnergyUnitsView.setTag(R.id.rb_add_food_hot_unit_kcal, (RadioButton) findViewById(R.id.rb_add_food_hot_unit_kcal));
        mFoodEnergyUnitsView.setTag(R.id.rb_add_food_hot_unit_kj, (RadioButton) findViewById(R.id.rb_add_food_hot_unit_kj));

        // 光标移动到文字结尾
        mFoodWeightView.setSelection(mFoodWeightView.getText().toString().length());
        mFoodEnergyView.setSelection(mFoodEnergyView.getText().toString().length());

        // Only a new food's name is editable; an existing food puts the focus on the weight field.
        if (mAddingNewFood) {
            mFoodNameView.setEnabled(true);
            mFoodNameView.setSelection(mFoodNameView.getText().toString().length());
            mFoodNameView.requestFocus();
        } else {
            mFoodWeightView.setSelection(mFoodWeightView.getText().toString().length());
            mFoodWeightView.requestFocus();
        }

        mHowToWeightView = (TextView) findViewById(R.id.food_detail_how_to_weight);

        mHowToWeightView.setOnClickListener(mOnClickListener);

        mFoodWeightView.setSelection(mFoodWeightView.getText().toString().length());
        mFoodEnergyView.setSelection(mFoodEnergyView.getText().toString().length());
        mNutritionTable = findViewById(R.id.food_detail_nutrition_table);
        // This caches the table's text views as tags, and it must run before any watcher below can
        // call setNutritionTableValue.
        initNuritionTable(mNutritionTable);

        mEnterView = (Button) findViewById(R.id.food_detail_enter);
        mEnterView.setOnClickListener(mOnClickListener);

        // In the new-food mode both fields feed calFoodBaseEnergy, so the per-100 energy follows
        // either edit.
        if (mAddingNewFood) {
            // 输入栏是可以更改的
            mFoodWeightView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    calFoodBaseEnergy();
                }
            });

            mFoodEnergyView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    calFoodBaseEnergy();
                }
            });
        } else {
            // 用户不能更改热量的输入
            mFoodEnergyView.setEnabled(false);
            // For an existing food only the weight is typed, and the energy is derived from it.
            mFoodWeightView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String content = s.toString();
                    // Clearing the weight leaves the energy field and the meal item unchanged.
                    if (!TextUtils.isEmpty(content)) {
                        try {
                            mMealItem.food_amount.value = Float.parseFloat(content.trim());
                        } catch (NumberFormatException e) {
                            // On unparsable text the handler returns early, so the meal item keeps
                            // its previous amount.
                            return;
                        }
                        // The typed amount is read in the food's base unit, and the energy is
                        // requested in the meal item's current unit, so a kJ selection yields kJ.
                        mMealItem.food_energy.value = mFood.getEnergyValue(new ValueUnit(mMealItem.food_amount.value, mFood.food_base_amount.unit), mMealItem.food_energy.unit).value.floatValue();
                        // Locale.US keeps a dot as decimal separator, so parseOrZero can read the
                        // value back in returnWithValue.
                        mFoodEnergyView.setText(String.format(Locale.US, "%.1f", mMealItem.food_energy.value));
                    }
                }
            });
        }
    }

    private void returnWithValue() {
        Log.d("newmeal","返回时："+new Gson().toJson(mMealItem));
        // With no meal item the activity just closes and nothing further runs.
        if (mMealItem == null) this.finish();
        if (mMealItem != null) {
            String foodName = mFoodNameView.getText().toString().trim();
            String ws = mFoodWeightView.getText().toString().trim();
            String es = mFoodEnergyView.getText().toString().trim();
            if (mAddingNewFood) {
                // An unparsable weight counts as 0 and so fails the 0.1 check; an unparsable
                // energy is not rejected and becomes 0 below.
                if (TextUtils.isEmpty(foodName) || TextUtils.isEmpty(ws) || TextUtils.isEmpty(es)
                        || Math.abs(parseOrZero(ws)) < 0.1F) {
                    UiHelper.toastLong(this, "请输入合理的值");
                    return;
                } else {
                    mFood.name = foodName;
                    // Only a new food is saved and uploaded; both modes add mFood to the cache
                    // next.
                    DataExchangeUtil.saveAndUploadFood(this, mFood);
                }
            }
            Food.addFoodToCache(mFood);

            // The returned numbers come from the displayed text, so for an existing food they
            // carry the one-decimal rounding of the energy field.
            mMealItem.food_energy.value = parseOrZero(es);
            mMealItem.food_amount.value = parseOrZero(ws);
            Log.d("newmeal","转换前 ： "+new Gson().toJson(mMealItem));
            // The energy is normalised to the universal energy unit before return, dividing by the
            // scale between that unit and the current one.
            if (mMealItem.food_energy.unit != ZionUnit.getUniversalEnergyUnit()) {
                mMealItem.food_energy.value = mMealItem.food_energy.value / ZionUnit.getScale(ZionUnit.getUniversalEnergyUnit(), mMealItem.food_energy.unit);
                mMealItem.food_energy.unit = ZionUnit.getUniversalEnergyUnit();
            }
            Log.d("newmeal","转换后 ： "+new Gson().toJson(mMealItem));
            Intent data = new Intent();
            // The caller reads the meal item under this key as JSON.
            data.putExtra("the_meal_item_from_fooddetailActivity", new Gson().toJson(mMealItem));
            this.setResult(RESULT_OK, data);
            this.finish();
        }
    }

    /**
     * Returns 0 for any text Float.parseFloat rejects, so callers cannot tell a typed 0 from
     * invalid input.
     */
    private static float parseOrZero(String s) {
        try {
            return Float.parseFloat(s);
        } catch (NumberFormatException e) {
            return 0F;
        }
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.food_detail_enter:
                    returnWithValue();
                    break;
                case R.id.food_detail_how_to_weight:
                    // Each tap builds a new dialog and replaces the reference held in dialog.
                    dialog = UiHelper.buildFullScreenImageViewDialog(FoodDetailActivity.this,R.drawable.how_to_weight);
                    break;
            }
        }
    };

    /**
     * This recomputes the food's energy per 100 base amount from the two typed fields and
     * refreshes the brief and the table.
     */
    private void calFoodBaseEnergy() {
        String energyS = mFoodEnergyView.getText().toString().trim();
        String amountS = mFoodWeightView.getText().toString().trim();
        // The base amount is reset to 100 with unit id 1 on every call, even when parsing below
        // fails.
        ValueUnit amount = new ValueUnit(100F, 1);
        mFood.food_base_amount = amount;
        if (!TextUtils.isEmpty(energyS) && !TextUtils.isEmpty(amountS)) {
            try {
                mMealItem.food_amount.value = Float.parseFloat(amountS);
                mMealItem.food_energy.value = Float.parseFloat(energyS);

                // Example: 250 typed as weight and 400 as energy give 400 * 100 / 250 = 160 per
                // 100. A weight of 0 throws nothing: float division gives Infinity, or NaN when
                // energy is also 0.
                mFood.food_energy = new ValueUnit(Float.parseFloat(energyS) * 100 / Float.parseFloat(amountS) * 1.f, 5);
                // The unit id 5 passed above is replaced at once by the meal item's energy unit,
                // so the per-100 figure stays in the unit the user selected.
                mFood.food_energy.unit = mMealItem.food_energy.unit;
            } catch (Exception e) {
                // On a parse failure the meal item may already hold the new amount while the food
                // keeps its earlier energy.
                e.printStackTrace();
            }
        }
        // These run even when a field is empty, showing the last stored energy over the reset base
        // amount.
        mFoodBriefView.setText(mFood.getFoodBaseEnergyString());
        setNutritionTableValue(mNutritionTable, mFood);
    }

    private void setWidgetsValue() {
        // Picasso shows the food_default drawable when the image cannot be loaded.
        Picasso.with(this).load(mFood.img_url).error(R.drawable.food_default).into(mFoodImageView);

        mFoodNameView.setText(mFood.name);
        if (mAddingNewFood) {
            mFoodNameView.setSelection(mFoodNameView.getText().toString().length());
        }
        // These setText calls fire the watchers from initWidgets: for an existing food the weight
        // watcher recomputes the energy, and for a new food calFoodBaseEnergy runs.
        mFoodWeightView.setText(String.format(Locale.US, "%.1f", mMealItem.food_amount.value));
        mFoodEnergyView.setText(String.format(Locale.US, "%.1f", mMealItem.food_energy.value));

        mFoodWeightView.setSelection(mFoodWeightView.getText().toString().length());
        mFoodEnergyView.setSelection(mFoodEnergyView.getText().toString().length());

        if (mAddingNewFood) {
            mFoodTagAreaView.setVisibility(View.INVISIBLE);
            mFoodRatingView.setVisibility(View.INVISIBLE);
            // This runs once more after both fields hold their values, so the brief and the table
            // match the final pair.
            calFoodBaseEnergy();
        } else {
            // 对传过来的内容进行显示
            mFoodBriefView.setText(mFood.getFoodBaseEnergyString());
            /** 给该食品打个标签 */
            StringBuilder sb = new StringBuilder();
            // Tags are joined with a trailing space each; the spans below colour each tag's text.
            for (FoodTag tag : mFood.getTag()) {
                sb.append(tag.tag).append(" ");
            }
            String tagstr = sb.toString();
            SpannableString sp = new SpannableString(tagstr);
            for (int i = 0; i < mFood.getTag().size(); i++) {
                // indexOf finds the first match, so a duplicate tag, or one contained in an
                // earlier tag, colours that earlier spot again. Color.parseColor throws on a
                // colour string it cannot read.
                int start = tagstr.indexOf(mFood.getTag().get(i).tag);
                int end = tagstr.indexOf(mFood.getTag().get(i).tag) + mFood.getTag().get(i).tag.length();
                sp.setSpan(new ForegroundColorSpan(Color.parseColor(mFood.getTag().get(i).color)), start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            mFoodTagView.setText(sp);

            // 给该食品一个特征评级
            ImageView star0 = (ImageView) findViewById(R.id.food_fitness_0);
            ImageView star1 = (ImageView) findViewById(R.id.food_fitness_1);
            ImageView star2 = (ImageView) findViewById(R.id.food_fitness_2);
            // GOOD3 shows three yellow stars and BAD3 one black star in the last slot. Any other
            // rating, null included, shows two grey stars.
            if (Food.RATING_GOOD3.equalsIgnoreCase(mFood.rating)) {
                star0.setVisibility(View.VISIBLE);
                star1.setVisibility(View.VISIBLE);
                star2.setVisibility(View.VISIBLE);
                Picasso.with(this).load(R.drawable.star_yellow).into(star0);
                Picasso.with(this).load(R.drawable.star_yellow).into(star1);
                Picasso.with(this).load(R.drawable.star_yellow).into(star2);
            } else if (Food.RATING_BAD3.equalsIgnoreCase(mFood.rating)) {
                star0.setVisibility(View.INVISIBLE);
                star1.setVisibility(View.INVISIBLE);
                star2.setVisibility(View.VISIBLE);
                Picasso.with(this).load(R.drawable.star_black).into(star2);

            } else {
                star0.setVisibility(View.INVISIBLE);
                star1.setVisibility(View.VISIBLE);
                star2.setVisibility(View.VISIBLE);
                Picasso.with(this).load(R.drawable.star_grey).into(star1);
                Picasso.with(this).load(R.drawable.star_grey).into(star2);
            }

            setNutritionTableValue(mNutritionTable, mFood);
        }

        // The button is checked before the listener is attached, so this first check does not
        // convert the displayed energy.
        setUnitView(mMealItem.food_energy.unit);
        mFoodEnergyUnitsView.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_add_food_hot_unit_kcal:
                        // The unit is changed before setText, so in the new-food mode the
                        // watcher's calFoodBaseEnergy copies the new unit into the food's energy.
                        mMealItem.food_energy.unit = ZionUnit.getUnitFromName("kcal").id;

                        if (!TextUtils.isEmpty(mFoodEnergyView.getText())) {
                            // Example: 418.4 in kJ becomes 418.4 / KCAL_TO_N_KJ in kcal; each
                            // switch rounds to one decimal, so repeated toggling can drift.
                            mFoodEnergyView.setText(String.format(Locale.US, "%.1f", parseOrZero(mFoodEnergyView.getText()
                                    .toString()) / ZionUnit.KCAL_TO_N_KJ));
                        }
                        break;
                    case R.id.rb_add_food_hot_unit_kj:
                        mMealItem.food_energy.unit = ZionUnit.getUnitFromName("kj").id;

                        if (!TextUtils.isEmpty(mFoodEnergyView.getText())) {
                            mFoodEnergyView.setText(String.format(Locale.US, "%.1f", parseOrZero(mFoodEnergyView.getText()
                                    .toString()) * ZionUnit.KCAL_TO_N_KJ));
                        }
                        break;
                }
            }
        });
    }

    private void setUnitView(int unit) {
        // Any unit id other than that of kcal checks the kJ button.
        if (ZionUnit.getUnitFromName("kcal").id == unit) {
            ((RadioButton) mFoodEnergyUnitsView.getTag(R.id.rb_add_food_hot_unit_kcal)).setChecked(true);
        } else {
            ((RadioButton) mFoodEnergyUnitsView.getTag(R.id.rb_add_food_hot_unit_kj)).setChecked(true);
        }
    }

    /**
     * Each view is looked up once and stored as a tag on the table under its own id, which
     * setNutritionTableValue reads back with getTag.
     */
    private void initNuritionTable(View table) {
        TextView titleView = (TextView) table.findViewById(R.id.nutrition_table_title);
        View bmrIntroView = (View) table.findViewById(R.id.nutrition_table_bmr_intro);
        bmrIntroView.setVisibility(View.INVISIBLE);
        TextView foodEnergyView = (TextView) table.findViewById(R.id.nutrition_table_total_energy);
        View bmrView = (View) table.findViewById(R.id.nutrition_table_bmr);
        bmrView.setVisibility(View.INVISIBLE);
        TextView bmrValueView = (TextView) table.findViewById(R.id.nutrition_table_bmr_value);
        TextView foodCarbView = (TextView) table.findViewById(R.id.nutrition_table_carbo_value);
        TextView foodFiberView = (TextView) table.findViewById(R.id.nutrition_table_fiber_value);
        TextView foodProteinView = (TextView) table.findViewById(R.id.nutrition_table_protein_value);
        TextView foodFatView = (TextView) table.findViewById(R.id.nutrition_table_fat_value);

        table.setTag(R.id.nutrition_table_title, titleView);
        table.setTag(R.id.nutrition_table_bmr_intro, bmrIntroView);
        table.setTag(R.id.nutrition_table_total_energy, foodEnergyView);
        table.setTag(R.id.nutrition_table_bmr, bmrView);
        table.setTag(R.id.nutrition_table_bmr_value, bmrValueView);
        table.setTag(R.id.nutrition_table_carbo_value, foodCarbView);
        table.setTag(R.id.nutrition_table_fiber_value, foodFiberView);
        table.setTag(R.id.nutrition_table_protein_value, foodProteinView);
        table.setTag(R.id.nutrition_table_fat_value, foodFatView);
    }

    /**
     * The title shows the food's base amount; when isPersonalFood() is true the four macro cells
     * show "-" in place of values.
     */
    private void setNutritionTableValue(View table, Food food) {
        ((TextView) table.getTag(R.id.nutrition_table_title)).setText("营养表(每" + food.food_base_amount.toString() + ")");
        ((TextView) table.getTag(R.id.nutrition_table_total_energy)).setText(food.food_energy.toString()); // ValueUnit
        ((TextView) table.getTag(R.id.nutrition_table_carbo_value)).setText(food.isPersonalFood() ? "-"
                : food.carb.toString()); // ValueUnit
        ((TextView) table.getTag(R.id.nutrition_table_fiber_value)).setText(food.isPersonalFood() ? "-"
                : food.fiber.toString()); // ValueUnit
        ((TextView) table.getTag(R.id.nutrition_table_protein_value)).setText(food.isPersonalFood() ? "-"
                : food.protein.toString()); // ValueUnit
        ((TextView) table.getTag(R.id.nutrition_table_fat_value)).setText(food.isPersonalFood() ? "-"
                : food.fat.toString()); // ValueUnit
    }

    @Override
    public void OnReceivedData(String result) {
        Log.d("newmeal", "食品详情 ： " + result);
        // A failed result changes nothing on screen or in storage.
        if (DataExchangeUtil.isResultSuccess(result)) {
            try {
                // Malformed JSON or Gson errors are only printed, so the screen keeps its earlier
                // values.
                JSONObject json = new JSONObject(result);
                List<TFood> tfoods = new Gson().fromJson(json.getString("content"),
                        new TypeToken<List<TFood>>() {
                        }.getType());
                for (TFood tfood : tfoods) {
                    // Each entry with a duid is copied into mFood without matching it to mFood's
                    // duid, so with several entries the last one wins.
                    if (tfood.duid != null) {
                        Log.d("newmeal", "AlarmUtil.saveOrUpdateFood  ： " + this.getClass().getName() + " " + new Gson().toJson(tfood));
                        TFood.copyFromTFoodToFood(tfood, mFood);
                        // The food is saved and the table refreshed, but the brief text and the
                        // meal item's energy are not recomputed here.
                        AlarmUtil.saveOrUpdateFood(mFood);
                        setNutritionTableValue(mNutritionTable, mFood);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
