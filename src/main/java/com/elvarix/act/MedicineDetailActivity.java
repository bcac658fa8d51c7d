/*
 * Shows the details of one medicine fetched from the server. Each time the screen resumes, it
 * sends a request with the "duid" from the intent and passes itself as the callback.
 * OnReceivedData parses the reply on a new thread and stores the Medicine in a field. It then
 * posts initWidgetsValue to the main thread, which fills the header and text views, rebuilds
 * itemContents and refreshes the list. The adapter pairs itemNames[i] with itemContents[i], and an
 * empty value shows a placeholder.
 */
package com.elvarix.act;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.act.widget.NoScrollListview;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.Medicine;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.OnReceivedDataFromHttpUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MedicineDetailActivity extends BaseActivity implements OnReceivedDataFromHttpUtil{

	/**
	 * Created on the main thread when the activity is constructed, so runnables posted from the
	 * parsing thread run where views may be touched.
	 */
	private Handler handler = new Handler();
	private NoScrollListview listview;

	private TextView mTxtNameView;
	private TextView mTxtGnameView;
	private TextView mLeverView;
	private TextView mFDALeverView;
	private TextView mCopyrightView;
	private TextView mUnitScaleDoseView;
	
	
	/**
	 * Section titles. Their positions must match the contents array built in initWidgetsValue,
	 * because getView reads both with the same index.
	 */
	private String[] itemNames = new String[]{"适应症", "用法用量", "不良反应", "禁忌", "注意事项", "药物相互作用"};
	/**
	 * Empty until a reply is parsed, so getCount returns 0 and the list shows no rows before then.
	 */
	private List<String> itemContents = new ArrayList<>();
	private Medicine medicine;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ZionApplication.initStatusBar(this);
		setContentView(R.layout.act_medicine_detail);
		
		initWidgets();
		initHeader();
	}

	private void initHeader() {
		setHeaderTitle("");

		showLeftButton("返回", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initWidgets() {
		mTxtNameView = (TextView) findViewById(R.id.text_name_act_medicine_detail);
		
		mTxtGnameView = (TextView) findViewById(R.id.text_gname_act_medicine_detail);
		mLeverView = (TextView) findViewById(R.id.lever_act_medicine_detail);
		mFDALeverView = (TextView) findViewById(R.id.fdalever_act_medicine_detail);
		mCopyrightView = (TextView) findViewById(R.id.copyright_act_medicine_detail);
		mUnitScaleDoseView = (TextView) findViewById(R.id.unit_scale_dose_act_medicine_detail);
		
		listview = (NoScrollListview) findViewById(R.id.listview_act_medicine_detail);
		
		// Bound before any data exists; rows appear only once initWidgetsValue calls
		// notifyDataSetChanged.
		listview.setAdapter(mAdapter);
	}
	
	/**
	 * Needs medicine to be set, so it is only reached through the runnable posted by handleResult.
	 * Each empty or null field is replaced by a placeholder instead of being left blank.
	 */
	private void initWidgetsValue() {
		
		setHeaderTitle(TextUtils.isEmpty(medicine.name) ? "暂无名称" : medicine.name);
		mTxtNameView.setText(TextUtils.isEmpty(medicine.name) ? "暂无名称" : medicine.name);
		
		mTxtGnameView.setText(TextUtils.isEmpty(medicine.generic_name) ? "暂无通用名" : medicine.generic_name);
		mLeverView.setText("哺乳期安全等级： " 
				+ (TextUtils.isEmpty(medicine.Medication_safety_level_in_lactation) ? "暂无信息" : medicine.Medication_safety_level_in_lactation));
		mFDALeverView.setText("FDA妊娠药物分级： " 
				+ (TextUtils.isEmpty(medicine.FDA_pregnancy_drug_classification) ? "暂无信息" : medicine.FDA_pregnancy_drug_classification));
		mCopyrightView.setText("厂商： " 
				+ (TextUtils.isEmpty(medicine.manufacturer) ? "暂无信息" : medicine.manufacturer));
		
		mUnitScaleDoseView.setText("单位："
				+ (TextUtils.isEmpty(medicine.unit) ? "暂无信息" : medicine.unit)
				+ " 规格："
				+ (TextUtils.isEmpty(medicine.dose) ? "暂无信息" : medicine.dose)
				+ "\n剂型："
				+ (TextUtils.isEmpty(medicine.drug_form) ? "暂无信息" : medicine.drug_form));
		
		
		// The order must follow itemNames, so indication goes under the first title and drug
		// interactions under the sixth. Null entries are kept and shown as the placeholder by
		// getView.
		String[] contents = new String[]{medicine.indication,
				medicine.usage,
				medicine.side_effects,
				medicine.contraindication,
				medicine.attention,
				medicine.Drug_interactions};
		
		
		// Clearing first means a second reply replaces the rows instead of appending, so the list
		// always holds six rows after a reply.
		itemContents.clear();
		itemContents.addAll(Arrays.asList(contents));

		
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Runs on every return to the screen, not only after creation, so the medicine is fetched
	 * again each time. The request list holds just the one duid.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		String duid = getIntent().getStringExtra("duid");
		
		List<String> duids = new LinkedList<>();
		duids.add(duid);
		
		DataExchangeUtil.pullMedicines(this,
				Config.getVersion(),
				DuidUtil.getPid(),
				Config.getToken(),
				duids);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private BaseAdapter mAdapter = new BaseAdapter(){

		@Override
		public int getCount() {
			return itemContents.size();
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			// Inflates a row only when none is recycled and caches its ViewHolder in the tag, so
			// reused rows skip the findViewById lookups.
			if(view == null){
				view = getLayoutInflater().inflate(R.layout.item_list_act_medicine_detail, null);
				ViewHolder viewHolder = new ViewHolder(view);
				view.setTag(viewHolder);
			}
			ViewHolder viewHolder = (ViewHolder) view.getTag();
			
			viewHolder.mTextTypeView.setText(itemNames[i]);
			viewHolder.mTextContentView.setText(TextUtils.isEmpty(itemContents.get(i)) ? "暂无信息" : itemContents.get(i));
			
			return view;
		}
	};
	
	static class ViewHolder{
		TextView mTextTypeView;
		TextView mTextContentView;

		ViewHolder(View view){
			mTextTypeView = (TextView) view.findViewById(R.id.text_type_item_list_medicine);
			mTextContentView = (TextView) view.findViewById(R.id.text_content_item_list_medicine);
		}
	}

	/**
	 * Receives the raw response string; parsing is moved to a new thread, and UI work comes back
	 * through the handler.
	 */
	@Override
	public void OnReceivedData(final String result) {
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				handleResult(result);
			}
		}).start();
	}

	/**
	 * On success, the "content" object is turned into a Medicine with Gson. A JSONException is
	 * printed and the screen is left unchanged. Any other result shows a toast and closes the
	 * screen.
	 */
	public void handleResult(final String result){
		Log.d("MedicineDetailActivity", "medicinedetail:result:" + result);
		if(DataExchangeUtil.isResultSuccess(result)){

			try {
				JSONObject jsonObject = new JSONObject(result);
				JSONObject medicineJson = jsonObject.getJSONObject("content");
				final Medicine medicine = new Gson().fromJson(medicineJson.toString(), Medicine.class);
				if(medicine != null){
					// Assigned before posting so that initWidgetsValue reads the newly parsed
					// object.
					MedicineDetailActivity.this.medicine = medicine;
					handler.post(new Runnable() {
						@Override
						public void run() {
							initWidgetsValue();
						}
					});
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}else{
			UiHelper.toast(MedicineDetailActivity.this, "拉取药品信息异常！程序员GG正在修复中！");
			finish();
		}

	}
}
