/*
 * Edits a sport entry's type, start time and duration through dialogs. The chosen values are only
 * written into the screen's text views.
 */
package com.elvarix.act.card;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elvarix.R;
import com.elvarix.act.BaseActivity;
import com.elvarix.utils.widget.ScreenInfo;
import com.elvarix.utils.widget.WheelMain;

import java.util.Calendar;

public class ModifySportActivity extends BaseActivity {
	/**
	 * Filled by initData after initView; the listeners that read it run only on a tap.
	 */
	private String[] sports;
	private TextView startTime,lastTime,type;
	WheelMain wheelMain;
	EditText et;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_card_sport_finish);
		initView();
		initData();
	}

	private void initView(){
		type = (TextView) findViewById(R.id.item_card_sport_going_type);
		startTime = (TextView) findViewById(R.id.item_card_sport_going_starttime);
		lastTime = (TextView) findViewById(R.id.item_card_sport_going_lasttime);
		startTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setTime(view);
			}
		});
		type.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setSport(view);
			}
		});

		lastTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				input(v);
			}
		});
	}

	private void initData(){
		sports = getResources().getStringArray(R.array.sports);
	}

	public void setSport(View v){
		new AlertDialog.Builder(ModifySportActivity.this)
				.setTitle("运动类型")
				.setItems(sports, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int position) {

						type.setText(sports[position]);
						dialog.dismiss();
					}
				}).setNegativeButton("取消", null).show();
	}

	public void setTime(View v){
		LayoutInflater inflater = LayoutInflater.from(this);
		final View timepickerview=inflater.inflate(R.layout.timepicker, null);
		ScreenInfo screenInfo = new ScreenInfo(ModifySportActivity.this);
		wheelMain = new WheelMain(timepickerview, true);
		wheelMain.screenheight = screenInfo.getHeight();
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		// The picker opens at midnight today, and unlike the meal screen it accepts future times.
		wheelMain.initDateTimePicker(year, month, day,0,0);
		new AlertDialog.Builder(ModifySportActivity.this)
				.setTitle("设置时间")
				.setView(timepickerview)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						startTime.setText(wheelMain.getTime());
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	public void input(View v){
		View vv = LayoutInflater.from(ModifySportActivity.this).inflate(R.layout.edit_text,null);
		// Reassigned on each open, so the confirm handler reads the box from the latest dialog.
		et = (EditText)vv.findViewById(R.id.edit);
		new AlertDialog.Builder(ModifySportActivity.this)
				.setTitle("运动时长")
				.setView(vv)
				.setNegativeButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface d, int p) {
						// An empty box sets empty text.
						lastTime.setText(et.getText().toString()==null?"":et.getText().toString());
						d.dismiss();
					}
				}).show();
	}
	
	public void save(){
		
	}
}
