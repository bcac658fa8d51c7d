/*
 * Only inflates the act_chart_xuetang layout; it loads no data and extends BaseActivity, not
 * BaseChartActivity.
 */
package com.elvarix.act.chart;

import android.os.Bundle;

import com.elvarix.R;
import com.elvarix.act.BaseActivity;

public class TangHuaChartActivity extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_chart_xuetang);
	}

}
