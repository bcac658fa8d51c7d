/*
 * Shows the catalogue of equipment types, each marked with the user's own binding state, using two
 * chained server requests. Each time the screen starts, it requests the type list under a fresh
 * request id. OnReceivedData routes each reply by comparing its pid with the stored ids. The
 * type-list reply replaces the list and triggers the second request, for the user's own devices.
 * That reply copies status, counter, device id and serial number onto the matching types, and
 * stores in the user info whether device type 1 is bound. The adapter then chooses a row layout
 * from each type's status, and every row opens BindEquipmentActivity.
 */
package com.elvarix.act;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.EquipmentType;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.OnReceivedDataFromHttpUtil;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyEquipmentActivity extends BaseActivity implements OnReceivedDataFromHttpUtil{

	/**
	 * Replaced wholesale by the first reply and updated in place by the second. The adapter reads
	 * this field on every call.
	 */
	private List<EquipmentType> mEquipmentList = new LinkedList<EquipmentType>();

	/**
	 * Any row click serialises its EquipmentType to JSON for BindEquipmentActivity. The bound flag
	 * is true only for status 1.
	 */
	private BaseAdapter mEquipmentTypeAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return mEquipmentList.size();
		}

		@Override
		public Object getItem(int position) {
			return mEquipmentList.get(position);
		}

		@Override
		public long getItemId(int position) {
			
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final EquipmentType equipmentType = mEquipmentList.get(position);
			View item_v=null;
			// Status 0 gets the to-bind layout, 1 the bound layout with serial number and counter,
			// and any other value the unbound layout with counter.
			switch(equipmentType.status){
			case 0:	
				item_v = MyEquipmentActivity.this
						.getLayoutInflater().inflate(R.layout.item_tobind_equipment, null);
				((TextView)item_v.findViewById(R.id.tobind_title)).setText(equipmentType.product_type);
				
				item_v.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MyEquipmentActivity.this, BindEquipmentActivity.class);
						intent.putExtra("is_the_equipment_binded", false);
						intent.putExtra("equipment_type_passed_in", new Gson().toJson(equipmentType));
						MyEquipmentActivity.this.startActivity(intent);
						
					}
				});
				break;
			case 1:
				// The expiry text is set to a placeholder and then made INVISIBLE, which hides it
				// but keeps its space in the row.
				item_v = MyEquipmentActivity.this
				.getLayoutInflater().inflate(R.layout.item_binded_equipment, null);
				((TextView)item_v.findViewById(R.id.binded_title)).setText(equipmentType.product_type);
				((TextView)item_v.findViewById(R.id.binded_serial_no)).setText("设备编号: " + equipmentType.serial_no);
				((TextView)item_v.findViewById(R.id.binded_result_num)).setText("" + equipmentType.counter);
				((TextView)item_v.findViewById(R.id.binded_expire_at)).setText("有效期: -");
				((TextView)item_v.findViewById(R.id.binded_expire_at)).setVisibility(View.INVISIBLE);
				
				item_v.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MyEquipmentActivity.this, BindEquipmentActivity.class);
						intent.putExtra("is_the_equipment_binded", true);
						intent.putExtra("equipment_type_passed_in", new Gson().toJson(equipmentType));
						MyEquipmentActivity.this.startActivity(intent);
						
					}
				});
				break;
				
			default:
				item_v = MyEquipmentActivity.this
				.getLayoutInflater().inflate(R.layout.item_unbinded_equipment, null);
				((TextView)item_v.findViewById(R.id.unbinded_title)).setText(equipmentType.product_type);
				((TextView)item_v.findViewById(R.id.unbinded_result_num)).setText("" + equipmentType.counter);
				
				item_v.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MyEquipmentActivity.this, BindEquipmentActivity.class);
						intent.putExtra("is_the_equipment_binded", false);
						intent.putExtra("equipment_type_passed_in", new Gson().toJson(equipmentType));
						MyEquipmentActivity.this.startActivity(intent);
						
					}
				});
				break;
			}

			return item_v;
		}
	};
	
	/**
	 * Request ids returned by DuidUtil.getPid(). They are the only way OnReceivedData can tell
	 * which request a reply answers.
	 */
	private String mGetEquipmentTypePid;
	private String mGetMyEquipmentPid;

	private ListView mEquipmentTypeListView;

	private View mSMTCArea;
	private View mGPRSArea;
	private View mOtherArea;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ZionApplication.initStatusBar(this);
		setContentView(R.layout.act_my_equipment);

		initWidgets();
		initHeader();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Running in onStart rather than onCreate refetches both lists every time the screen
		// becomes visible again, for example after returning from BindEquipmentActivity.
		initData();
	}

	private void initData() {
		mGetEquipmentTypePid = DuidUtil.getPid();
		DataExchangeUtil.pullEquipmentTypeList(this,
				Config.getVersion(), mGetEquipmentTypePid,
				Config.getToken());

	}

	private void initHeader() {
		((TextView) findViewById(R.id.header_title)).setText("我的设备");
		showLeftButton("返回", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initWidgets() {

		mEquipmentTypeListView = (ListView) findViewById(R.id.equipment_type_list);
		mEquipmentTypeListView.setAdapter(mEquipmentTypeAdapter);
		
		
		mSMTCArea = findViewById(R.id.smtc);
		mGPRSArea = findViewById(R.id.gprs_glucose);
		mOtherArea = findViewById(R.id.other_equipment);

		mSMTCArea.setOnClickListener(mClickListener);
		mGPRSArea.setOnClickListener(mClickListener);
		mOtherArea.setOnClickListener(mClickListener);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The smtc area opens the bind screen with the bound flag true and the GPRS area with
			// false; any other id, including the other-equipment area, does nothing. Neither
			// passes an equipment type.
			switch (v.getId()) {
			case R.id.smtc:
				Intent intent = new Intent(MyEquipmentActivity.this, BindEquipmentActivity.class);
				intent.putExtra("is_the_equipment_binded", true);
				MyEquipmentActivity.this.startActivity(intent);
				break;

			case R.id.gprs_glucose:
				 // This reuses the variable declared under the smtc case, which is legal because
				 // the whole switch body is one scope.
				 intent = new Intent(MyEquipmentActivity.this, BindEquipmentActivity.class);
				intent.putExtra("is_the_equipment_binded", false);
				MyEquipmentActivity.this.startActivity(intent);
				break;

			default:
				break;
			}
		}
	};

	@Override
	public void OnReceivedData(String response) {
		Log.d("equipment", "获得的设备列表：" + response);
		String pid = DataExchangeUtil.getPid(response);
        if(DataExchangeUtil.isResultSuccess(response))
        {
			if((mGetEquipmentTypePid != null) && pid.equalsIgnoreCase(mGetEquipmentTypePid)){
				try {
					JSONObject jsonObj = new JSONObject(response);
					// The adapter reads this field on each call, so it is notified as soon as the
					// list is replaced, and again after the second reply.
					mEquipmentList = new Gson().fromJson(jsonObj.getString("content"), new TypeToken<List<EquipmentType>>(){}.getType());
					mEquipmentTypeAdapter.notifyDataSetChanged();
	                Log.d("equipment", new Gson().toJson(mEquipmentList));
	                
	                // The second request is sent only after the type list has been parsed, so the
	                // merge always has types to match against.
	                this.getMyEquipment();
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else if((mGetMyEquipmentPid != null) && pid.equalsIgnoreCase(mGetMyEquipmentPid)){
				// Each device entry updates only the first type with the same device_type_id
				// (compared ignoring case) and then breaks. Types with no entry keep the status
				// they came with in the type list.
				try {
					JSONObject jsonObj = new JSONObject(response);
					JSONArray myEquipmentAry = jsonObj.getJSONArray("content");
					
					boolean is_SMTC_binded = false;
					for(int i = 0; i < myEquipmentAry.length(); i++){
						JSONObject tempJsonObj = myEquipmentAry.getJSONObject(i);
						for (EquipmentType equipmentType : mEquipmentList) {
							if(equipmentType.device_type_id.equalsIgnoreCase(tempJsonObj.getString("device_type_id"))){
								equipmentType.status = tempJsonObj.getInt("status");
								equipmentType.counter = tempJsonObj.getInt("counter");
								equipmentType.device_id = tempJsonObj.getInt("device_id");
								
								if(equipmentType.status == 1){//已绑定的设备还需要设备编号
									equipmentType.serial_no = tempJsonObj.getString("serial_no");
									
									// Example: an entry with device_type_id "1" and status 1 sets
									// is_SMTC_binded to true. Any other bound type leaves it
									// unchanged.
									int device_type_id = Integer.parseInt(equipmentType.device_type_id);
									if(device_type_id == 1) is_SMTC_binded = true;
								}
								
								break;
							}
						}
						
					}
					
					// The flag starts false for every reply, so a reply with no bound type-1
					// device clears a previously stored true. The modified user info object is
					// then handed back to Config.setUserInfo.
					Config.getUserInfo().is_SMTC_binded = is_SMTC_binded;
					Config.setUserInfo(Config.getUserInfo());
					
					mEquipmentTypeAdapter.notifyDataSetChanged();
					
				} catch (JSONException e) {
					// A JSONException stops the merge partway, leaves the earlier entries already
					// applied, and skips the adapter notification for this reply.
					e.printStackTrace();
				}
					
				
			}
        }
        else
        UiHelper.toast(this, DataExchangeUtil.getError(response).description);
		
	}

	/**
	 * A new pid is drawn for each call, so only the reply to the latest device-list request is
	 * routed to the merge branch.
	 */
	private void getMyEquipment() {
		
		mGetMyEquipmentPid = DuidUtil.getPid();
		DataExchangeUtil.pullMyEquipmentList(this,
				Config.getVersion(), mGetMyEquipmentPid,
				Config.getToken());
		
	}

}
