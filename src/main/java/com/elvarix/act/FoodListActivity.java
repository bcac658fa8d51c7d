/*
 * Lets the user build a meal by picking foods from a server list, then hands the chosen meal items
 * back to the caller. initData turns the incoming JSON meal items into a map keyed by food duid
 * and starts a food-list request whose reply arrives in OnReceivedData, which refills mFoodList
 * and refreshes the adapter. Tapping a row or the footer opens FoodDetailActivity for a result,
 * and each returned MealItem replaces any entry with the same duid. The back key and both header
 * buttons all end through addFoodDone, which returns the map's values as JSON with RESULT_OK.
 */
package com.elvarix.act;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import com.umeng.socialize.utils.Log;
import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.config.Config;
import com.elvarix.model.db.Food;
import com.elvarix.model.db.FoodTag;
import com.elvarix.model.db.MealItem;
import com.elvarix.model.db.TFood;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.Lg;
import com.elvarix.utils.OnReceivedDataFromHttpUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FoodListActivity extends BaseActivity implements OnReceivedDataFromHttpUtil {
	private ListView mFoodListView = null;
	private EditText mFoodNameView;

	public static final String MEAL_ITEM_PASSING_FROM_MEALACTIVITY = "the_meal_items_from_MealActivity";
	public static final String MEAL_ITEM_FROMDETAIL = "the_meal_item_from_fooddetailActivity";

	private List<Food> mFoodList = new LinkedList<Food>();
	/**
	 * Keyed by food_duid, so each food appears at most once in the meal; adding one again replaces
	 * its earlier item.
	 */
	private Map<String, MealItem> mMealItemMap = new HashMap<String, MealItem>();

	private TextView mFoodsNumView;
	private View mFootView;

	public static final int GET_FOOD_AND_AMOUNT = 101;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ZionApplication.initStatusBar(FoodListActivity.this);
		setContentView(R.layout.act_choose_food);

		// initHeader must run before setMealBucket, since it assigns mFoodsNumView.
		initData();
		initHeader();
		initWidgets();
		setMealBucket();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initData() {

		// meal items passed in from MealActivity, keyed by food duid
		Gson gson = new Gson();
		// The caller must supply this extra as a JSON list of MealItem.
		List<MealItem> mealItemsFromMealActivity = gson.fromJson(getIntent().getStringExtra(MEAL_ITEM_PASSING_FROM_MEALACTIVITY),
				new TypeToken<List<MealItem>>() {
				}.getType());

		// If two incoming items share a duid, the later one overwrites the earlier.
		for (MealItem item : mealItemsFromMealActivity) {
			mMealItemMap.put(item.food_duid, item);
		}

		// QueryFoodList
		DataExchangeUtil.pullFoodBase(this, Config.getVersion(), DuidUtil.getPid(), Config.getToken(), 0, 10, null);
		new LinkedList<Food>();
	}

	private void initHeader() {
		setHeaderTitle("添加食物");
		mFoodsNumView = (TextView) findViewById(R.id.right_bucket);
		mFoodsNumView.setVisibility(View.VISIBLE);
		showLeftButton("", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addFoodDone();
			}
		});
		showRightButton("完成", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addFoodDone();
			}
		});

		setMealBucket();
	}

	private void addFoodDone() {
		Intent intent = new Intent();

		Gson gson = new Gson();

		// The receiver must read this literal key, not one of the constants above; the items come
		// out in HashMap order, which is unspecified.
		intent.putExtra("FOOD_AMOUNT_LIST_GET_FROM_FOODLISTACTIVITY", gson.toJson(mMealItemMap.values()));
		setResult(RESULT_OK, intent);
		finish();
	}

	private void setMealBucket() {
		mFoodsNumView.setText(mMealItemMap.size() + "");
	}

	private void initWidgets() {
		mFoodNameView = (EditText) findViewById(R.id.food_name);

		mFoodNameView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// IME_NULL covers a hardware Enter key, while IME_ACTION_SEARCH covers the
				// keyboard's search button; returning true consumes the event.
				if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_SEARCH) {
					DataExchangeUtil.pullFoodBase(FoodListActivity.this, Config.getVersion(), DuidUtil.getPid(), Config.getToken(), 0, 20,
							mFoodNameView.getText().toString().trim());
					InputMethodManager imm = (InputMethodManager) FoodListActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mFoodNameView.getWindowToken(), 0);
					return true;
				}
				return false;
			}
		});

		mFoodListView = (ListView) findViewById(R.id.food_list);

		mFootView = View.inflate(this, R.layout.foot_food_list, null);
		// The footer is added before setAdapter, which older ListView versions require.
		mFoodListView.addFooterView(mFootView);
		mFoodListView.setAdapter(mFoodAdapter);
		mFoodListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Lg.d("on item click/" + position);
				// With no header views, row positions match mFoodList indexes, and the one
				// position past the end is the footer, which starts a new food under the typed
				// name.
				if (position < mFoodList.size()) {
					getFood(mFoodList.get(position));
				} else {
					addNewFood(mFoodNameView.getText().toString().trim());
				}
			}
		});
	}

	private void getFood(Food food) {
		Intent intent = new Intent(FoodListActivity.this, FoodDetailActivity.class);
		intent.putExtra("IS_ADDING_NEW_FOOD", false);
		intent.putExtra("FOOD_PASSING_IN", new Gson().toJson(food));
		// Sends the existing MealItem for a food already in the meal, so the detail screen
		// receives its current entry.
		if (mMealItemMap.containsKey(food.duid)) {
			intent.putExtra("MEALITEM_PASSING_IN", new Gson().toJson(mMealItemMap.get(food.duid)));
		}
		startActivityForResult(intent, GET_FOOD_AND_AMOUNT);
	}

	private void addNewFood(String food_name) {
		Intent intent = new Intent(FoodListActivity.this, FoodDetailActivity.class);
		intent.putExtra("IS_ADDING_NEW_FOOD", true);
		// Unlike getFood, this extra is a plain name, not Food JSON; IS_ADDING_NEW_FOOD tells the
		// detail screen which form it holds.
		intent.putExtra("FOOD_PASSING_IN", food_name);
		startActivityForResult(intent, GET_FOOD_AND_AMOUNT);
	}

	private BaseAdapter mFoodAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			// The footer is not counted here; ListView adds it after these rows.
			return mFoodList.size();
		}

		@Override
		public Object getItem(int position) {
			return mFoodList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Food food = mFoodList.get(position);

			View view = convertView;
			// Rows are recycled, so every widget below is reset on each call rather than only when
			// a row is first inflated.
			if (view == null) {
				view = View.inflate(FoodListActivity.this, R.layout.food_detail_brief_item, null);
			}

			ImageView act_food_photo_view = (ImageView) view.findViewById(R.id.act_food_photo);
			if (!TextUtils.isEmpty(food.img_url))
				Picasso.with(FoodListActivity.this).load(food.img_url).error(R.drawable.food_default).into(act_food_photo_view);
			else {
				// Cancels any load still pending from the row's previous food before showing the
				// default, so a late image can't overwrite it.
				Picasso.with(FoodListActivity.this).cancelRequest(act_food_photo_view);
				act_food_photo_view.setImageResource(R.drawable.food_default);
			}
			EditText act_name_view = (EditText) view.findViewById(R.id.food_name);
			act_name_view.setText(food.name);
			// A focusable child in a list row would block the list's item clicks.
			act_name_view.setFocusable(false);
			TextView act_brief_view = (TextView) view.findViewById(R.id.food_brief);
			act_brief_view.setText(food.getFoodBaseEnergyString());

			// Tags are joined with a trailing space each, e.g. "low" and "fiber" give "low fiber
			// ", with spans at 0–3 and 4–9.
			StringBuilder sb = new StringBuilder();
			for (FoodTag tag : food.getTag()) {
				sb.append(tag.tag);
				sb.append(" ");
			}
			String tagstr = sb.toString();
			SpannableString sp = new SpannableString(tagstr);
			for (int i = 0; i < food.getTag().size(); i++) {
				int start = tagstr.indexOf(food.getTag().get(i).tag);
				int end = start + food.getTag().get(i).tag.length();
				// Each tag color must be a string Color.parseColor accepts, or it throws
				// IllegalArgumentException.
				sp.setSpan(new ForegroundColorSpan(Color.parseColor(food.getTag().get(i).color)), start, end,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			TextView act_tag_view = (TextView) view.findViewById(R.id.food_tag);
			act_tag_view.setText(sp);

			ImageView star0 = (ImageView) view.findViewById(R.id.food_fitness_0);
			ImageView star1 = (ImageView) view.findViewById(R.id.food_fitness_1);
			ImageView star2 = (ImageView) view.findViewById(R.id.food_fitness_2);
			// GOOD3 shows three yellow stars, BAD3 shows one black star in the last slot, and any
			// other rating shows two grey stars; every branch sets all three visibilities because
			// the views are recycled.
			if (Food.RATING_GOOD3.equalsIgnoreCase(food.rating)) {
				star0.setVisibility(View.VISIBLE);
				star1.setVisibility(View.VISIBLE);
				star2.setVisibility(View.VISIBLE);
				Picasso.with(FoodListActivity.this).load(R.drawable.star_yellow).into(star0);
				Picasso.with(FoodListActivity.this).load(R.drawable.star_yellow).into(star1);
				Picasso.with(FoodListActivity.this).load(R.drawable.star_yellow).into(star2);
			} else if (Food.RATING_BAD3.equalsIgnoreCase(food.rating)) {
				star0.setVisibility(View.INVISIBLE);
				star1.setVisibility(View.INVISIBLE);
				star2.setVisibility(View.VISIBLE);
				Picasso.with(FoodListActivity.this).load(R.drawable.star_black).into(star2);
			} else {
				star0.setVisibility(View.INVISIBLE);
				star1.setVisibility(View.VISIBLE);
				star2.setVisibility(View.VISIBLE);
				Picasso.with(FoodListActivity.this).load(R.drawable.star_grey).into(star1);
				Picasso.with(FoodListActivity.this).load(R.drawable.star_grey).into(star2);
			}

			return view;
		}

	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == GET_FOOD_AND_AMOUNT) {
			Gson gson = new Gson();
			MealItem mealItem = gson.fromJson(data.getStringExtra(FoodListActivity.MEAL_ITEM_FROMDETAIL), MealItem.class);
			// Keying by food_duid means editing a food already chosen replaces its item rather
			// than adding a second one.
			mMealItemMap.put(mealItem.food_duid, mealItem);
			setMealBucket();
		}
	}

	@Override
	public void OnReceivedData(String result) {
		Log.i("FoodList", "foodlist:result:" + result);
		if (DataExchangeUtil.isResultSuccess(result)) {
			try {
				// Cleared before parsing, so each reply replaces the list instead of adding to it.
				mFoodList.clear();
				JSONObject jsonResponse = new JSONObject(result);

				Gson gson = new Gson();
				List<TFood> tfoods = gson.fromJson(jsonResponse.getString("content"), new TypeToken<List<TFood>>() {
				}.getType());

				for (TFood tfood : tfoods) {
					Food food = new Food();
					// A food that fails conversion is skipped alone; the rest of the reply is
					// still listed.
					try {
						TFood.copyFromTFoodToFood(tfood, food);
						mFoodList.add(food);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (tfoods != null && tfoods.size() >= 0) {
					mFoodAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// A failed reply empties the list, so results from an earlier search are not left on
			// screen.
			mFoodList.clear();
			mFoodAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onBackPressed() {
		// Back returns the same RESULT_OK data as the done button, so leaving this way keeps the
		// chosen items.
		addFoodDone();
	}

}
