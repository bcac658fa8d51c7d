/*
 * Converts a typed HbA1c value into a blood sugar figure as the user types, using a fixed linear
 * formula and showing the result with up to three decimals.
 */
package com.elvarix.act;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elvarix.R;
import com.elvarix.ZionApplication;

import java.text.DecimalFormat;

/**
 * 
 * @Description 糖化血红蛋白换算血糖
 * 
 * 
 */
public class Hba1cConversionToolActivity extends BaseActivity {

	private EditText mHba1cInputView;
	private TextView mBloodSugarShowView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ZionApplication.initStatusBar(Hba1cConversionToolActivity.this);
		setContentView(R.layout.activity_conversiontool);
		initHeader();
		initWidgets();
	}

	private void initHeader() {
		TextView headerTitle = (TextView) findViewById(R.id.header_title);
		headerTitle.setText("糖化蛋白换算血糖");

		TextView headerLeft = (TextView) findViewById(R.id.header_left);
		headerLeft.setText("返回");
		headerLeft.setVisibility(View.VISIBLE);
		headerLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initWidgets() {
		mHba1cInputView = (EditText) findViewById(R.id.add_hba1c_value);
		mBloodSugarShowView = (TextView) findViewById(R.id.value_bloodsugar_conversiontool_activity);
		mHba1cInputView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				double inputHba1c;
				try {
					// Empty or partial text such as "" or "." throws here and clears the output;
					// "7." parses as 7.0.
					inputHba1c = Double.parseDouble(s.toString());
				} catch (NumberFormatException e) {
					// empty or incomplete input
					mBloodSugarShowView.setText("");
					return;
				}
				// Example: input 7 gives 1.98 × 7 − 4.29 = 9.57.
				double result = 1.98 * inputHba1c - 4.29;
				// Keeps at least one integer digit and at most three decimals, dropping trailing
				// zeros, so 9.570 shows as "9.57".
				DecimalFormat df = new DecimalFormat("##0.###");
				mBloodSugarShowView.setText("" + df.format(result));
			}
		});
	}

}
