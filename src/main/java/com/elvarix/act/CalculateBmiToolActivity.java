/*
 * Calculates BMI from a height in centimetres and a weight in kilograms, and shows the BMI ranges
 * that apply. Three thresholds, weight0 to weight2, are shared by all listeners. Adults get fixed
 * values. For the other age group, the values come from a per-age table chosen by sex.
 * onChangeBmiRange rewrites the four range labels from these thresholds. It runs whenever the
 * age-group radio, the sex radio or the age spinner changes. One TextWatcher on both input fields
 * recomputes the BMI on every edit.
 */
package com.elvarix.act;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elvarix.R;
import com.elvarix.act.widget.CustomSpinner;
import com.elvarix.helper.UiHelper;

import java.text.DecimalFormat;

public class CalculateBmiToolActivity extends BaseActivity {

	TextView mUnderWeightView;// 过轻
	TextView mNormalWeightView;// 正常体重
	TextView mOverWeightView;// 过重
	TextView mObesityView;// 肥胖
	View mObeseRangeView;// 肥胖范围框
	RadioGroup mAgeSelector;
	View mSexSelectView, mAgeSelectView;
	CustomSpinner mAgeSpinner;
	RadioGroup mSexSelector;// 男女选择
	/**
	 * Values below weight0 are underweight, from weight0 below weight1 normal, from weight1 below
	 * weight2 overweight, and from weight2 obese; the starting values are the adult ones.
	 */
	double weight0 = 18.5, weight1 = 25, weight2 = 28;// 对应BMI
	EditText mEditTextHeight, mEditTextWeight;
	TextView mTextBMI;
	/**
	 * Holds 18 labels for ages 1 to 18, so spinner position p stands for age p + 1.
	 */
	String[] ages = new String[18];
	int age = 18;
	/**
	 * true means male and false means female; the sex radio listener sets it.
	 */
	boolean sex = true;// true:男；false：女

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calculate_bmi);
		initHeader();
		initView();
	}

	private void initView() {
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		mUnderWeightView = (TextView) findViewById(R.id.textview_underweight_range);
		mNormalWeightView = (TextView) findViewById(R.id.textview_normal_range);
		mOverWeightView = (TextView) findViewById(R.id.textview__overweight_range);
		mObesityView = (TextView) findViewById(R.id.textview_obesity_range);
		mObeseRangeView = findViewById(R.id.view_obese_range);
		mAgeSelectView = findViewById(R.id.view_selectage_calculate_bmi);
		mSexSelectView = findViewById(R.id.view_selectsex_calculate_bmi);

		/**
		 * 设置年龄选择
		 */
		mAgeSelector = (RadioGroup) findViewById(R.id.radio_group_calculatebmi_activity);
		mAgeSelector
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {
						case R.id.radio_bt_teenager:
							mAgeSelectView.setVisibility(View.VISIBLE);
							mSexSelectView.setVisibility(View.VISIBLE);
							break;
						case R.id.radio_bt_adult:
							mAgeSelectView.setVisibility(View.GONE);
							mSexSelectView.setVisibility(View.GONE);
							break;

						default:
							break;
						}
						onChangeBmiRange();
					}
				});
		// Called after the listener is attached, so the listener runs, hides the age and sex
		// views, and fills the range labels once at start.
		mAgeSelector.check(R.id.radio_bt_adult);

		/**
		 * 设置男女选择事件
		 */
		mSexSelector = (RadioGroup) mSexSelectView
				.findViewById(R.id.radiogroup_calculatebmi_sax);
		mSexSelector
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {
						case R.id.radio_calculatebmi_female:
							sex = false;
							break;
						case R.id.radio_calculatebmi_male:
							sex = true;
							break;

						default:
							break;
						}
						onChangeBmiRange();
					}
				});
		// Triggers the sex listener and one more onChangeBmiRange; while in adult mode the labels
		// keep the adult values.
		mSexSelector.check(R.id.radio_calculatebmi_male);
		mAgeSpinner = (CustomSpinner) mAgeSelectView
				.findViewById(R.id.spinner_calculate_bmi);
		// i runs from 1 to 18 and fills ages[0] to ages[17], e.g. ages[0] is "1岁".
		for (int i = 1; i < 19; i++) {
			ages[i - 1] = i + "岁";
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.item_list_spinner_bmi, R.id.text_item_list_spinner,
				ages);
		mAgeSpinner.setAdapter(adapter);
		mAgeSpinner
				.setOnItemSelectedListener(new CustomSpinner.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Position 0 maps to age 1, so the table lookups in setMaleBmi and
						// setFemaleBmi get the shown age.
						age = position + 1;
						onChangeBmiRange();
					}

				});

		mEditTextHeight = (EditText) findViewById(R.id.add_bmi_height_calculate);
		mEditTextWeight = (EditText) findViewById(R.id.add_bmi_weight_calculate);
		mTextBMI = (TextView) findViewById(R.id.add_bmi_value_calculate);

		mEditTextHeight.addTextChangedListener(textWatcher);
		mEditTextWeight.addTextChangedListener(textWatcher);
	}

	private void initHeader() {
		setHeaderTitle("Bmi计算工具");
		showLeftButton("返回", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void onChangeBmiRange() {
		// Always shows one decimal, e.g. 25 becomes "25.0" and 18.5 stays "18.5".
		DecimalFormat df = new DecimalFormat("#####0.0");
		if (mAgeSelector.getCheckedRadioButtonId() == R.id.radio_bt_adult) {
			mObeseRangeView.setVisibility(View.VISIBLE);
			weight0 = 18.5;
			weight1 = 25;
			weight2 = 28;
			// In adult mode the top of the obese range is the fixed text 32, not a threshold
			// field.
			mObesityView.setText(df.format(weight2) + " - 32肥胖");
		} else {
			mObeseRangeView.setVisibility(View.GONE);
			// Age 1 has no case in either table, so for that age the thresholds keep whatever the
			// previous call left in them.
			if (sex)
				setMaleBmi();
			else
				setFemaleBmi();
			mObesityView.setText("高于" + df.format(weight2) + "肥胖");
		}
		mUnderWeightView.setText("低于" + df.format(weight0) + "过轻");
		// Each upper bound is the next threshold minus 0.1; for adults this gives "18.5 - 24.9"
		// normal and "25.0 - 27.9" overweight.
		mNormalWeightView.setText(df.format(weight0) + " - "
				+ df.format(weight1 - 0.1) + "正常");
		mOverWeightView.setText(df.format(weight1) + " - "
				+ df.format(weight2 - 0.1) + "过重");

	}

	/**
	 * Sets the three thresholds for boys aged 2 to 18; case 18 runs on into default, which only
	 * breaks, so it ends the same way as the other cases.
	 */
	private void setMaleBmi() {
		switch (age) {
		case 2:
			weight0 = 15.2;
			weight1 = 15.7;
			weight2 = 19;
			break;
		case 3:
			weight0 = 14.8;
			weight1 = 17.7;
			weight2 = 19.1;
			break;
		case 4:
			weight0 = 14.4;
			weight1 = 17.7;
			weight2 = 19.3;
			break;
		case 5:
			weight0 = 14;
			weight1 = 17.7;
			weight2 = 19.4;
			break;
		case 6:
			weight0 = 13.9;
			weight1 = 17.9;
			weight2 = 19.7;
			break;
		case 7:
			weight0 = 14.7;
			weight1 = 18.6;
			weight2 = 21.2;
			break;
		case 8:
			weight0 = 15;
			weight1 = 19.3;
			weight2 = 22;
			break;
		case 9:
			weight0 = 15.2;
			weight1 = 19.7;
			weight2 = 22.5;
			break;
		case 10:
			weight0 = 15.4;
			weight1 = 20.3;
			weight2 = 22.9;
			break;
		case 11:
			weight0 = 15.8;
			weight1 = 21;
			weight2 = 23.5;
			break;
		case 12:
			weight0 = 16.4;
			weight1 = 21.5;
			weight2 = 24.2;
			break;
		case 13:
			weight0 = 17;
			weight1 = 22.2;
			weight2 = 24.8;
			break;
		case 14:
			weight0 = 17.6;
			weight1 = 22.7;
			weight2 = 24.8;
			break;
		case 15:
			weight0 = 18.2;
			weight1 = 23.1;
			weight2 = 25.5;
			break;
		case 16:
			weight0 = 18.6;
			weight1 = 23.4;
			weight2 = 25.6;
			break;
		case 17:
			weight0 = 19;
			weight1 = 23.6;
			weight2 = 25.6;
			break;
		case 18:
			weight0 = 19.2;
			weight1 = 23.7;
			weight2 = 25.6;
		default:
			break;
		}
	}

	/**
	 * Sets the three thresholds for girls aged 2 to 18; any other age leaves them unchanged, and
	 * the entries from age 15 up share the same upper two values.
	 */
	private void setFemaleBmi() {
		switch (age) {
		case 2:
			weight0 = 14.9;
			weight1 = 17.3;
			weight2 = 18.3;
			break;
		case 3:
			weight0 = 14.5;
			weight1 = 17.2;
			weight2 = 18.5;
			break;
		case 4:
			weight0 = 14.2;
			weight1 = 17.1;
			weight2 = 18.6;
			break;
		case 5:
			weight0 = 13.9;
			weight1 = 17.1;
			weight2 = 18.9;
			break;
		case 6:
			weight0 = 13.6;
			weight1 = 17.2;
			weight2 = 19.1;
			break;
		case 7:
			weight0 = 14.4;
			weight1 = 18;
			weight2 = 20.3;
			break;
		case 8:
			weight0 = 14.6;
			weight1 = 18.8;
			weight2 = 21;
			break;
		case 9:
			weight0 = 14.9;
			weight1 = 19.3;
			weight2 = 21.6;
			break;
		case 10:
			weight0 = 15.2;
			weight1 = 20.1;
			weight2 = 22.3;
			break;
		case 11:
			weight0 = 15.8;
			weight1 = 20.9;
			weight2 = 23.1;
			break;
		case 12:
			weight0 = 16.4;
			weight1 = 21.6;
			weight2 = 23.9;
			break;
		case 13:
			weight0 = 17;
			weight1 = 22.2;
			weight2 = 24.6;
			break;
		case 14:
			weight0 = 17.6;
			weight1 = 22.7;
			weight2 = 25.1;
			break;
		case 15:
			weight0 = 18;
			weight1 = 22.7;
			weight2 = 25.3;
			break;
		case 16:
			weight0 = 18.2;
			weight1 = 22.7;
			weight2 = 25.3;
			break;
		case 17:
			weight0 = 18.3;
			weight1 = 22.7;
			weight2 = 25.3;
			break;
		case 18:
			weight0 = 18.3;
			weight1 = 22.7;
			weight2 = 25.3;
		default:
			break;
		}
	}

	/**
	 * Both fields share this watcher, so an edit to either one reads both fields again and
	 * recomputes from the two.
	 */
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {

			String height = mEditTextHeight.getText().toString();
			String weight = mEditTextWeight.getText().toString();
			// getText().toString() does not return null, so only the empty checks matter; while
			// either field is empty, every edit shows this toast and leaves the old BMI shown.
			if ((height == null || height.length() == 0)
					|| (weight == null || weight.length() == 0)) {
				UiHelper.toast(CalculateBmiToolActivity.this, "请输入您的身高或体重");
				return;
			} else if ("0".equalsIgnoreCase(height.trim().toString())) {
				UiHelper.toast(CalculateBmiToolActivity.this, "身高不可以是0");
				mEditTextHeight.setError("身高不可以是0");
				return;
			}
			// Unlike the height check this does not return; the weightValue <= 0 check further
			// down is what stops the calculation.
			if ("0".equalsIgnoreCase(weight.trim().toString())) {
				mEditTextWeight.setError("体重不可以是0");
				UiHelper.toast(CalculateBmiToolActivity.this, "体重不可以是0");
			}

			float heightValue, weightValue;
			try {
				heightValue = Float.valueOf(height);
				weightValue = Float.valueOf(weight);
			} catch (NumberFormatException e) {
				return;
			}
			if (heightValue <= 0 || weightValue <= 0) {
				return;
			}
			// Converts centimetres to metres: weight 70 and height 175 give 70 * 10000 / 175 / 175
			// = 22.857, shown as "22.9".
			double bmi = weightValue * 10000f / heightValue / heightValue;
			String bmiStr = String.format("%.1f", bmi);
			mTextBMI.setText(bmiStr);

		}
	};
}
