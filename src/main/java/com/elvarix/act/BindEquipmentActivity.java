/*
 * Shows one device type either as bound, with serial number and record count, or as unbound, with
 * a serial-number field and bind button. The starting state and EquipmentType come from the
 * launching Intent, so initData must run before setWidgets and initHeader, which read them. Bind
 * and unbind requests go through DataExchangeUtil with this activity as the callback. Each request
 * gets a fresh pid, which OnReceivedData compares with mBindPid and mUnbindPid to tell which
 * request answered. On success it flips mIsEquipmentBinded and reruns setWidgets and initHeader to
 * redraw the screen in the other state.
 */
package com.elvarix.act;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dd.CircularProgressButton;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.squareup.picasso.Picasso;
import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.EquipmentType;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.OnReceivedDataFromHttpUtil;

/**
 * 如果一个设备没有绑定过，则应该显示绑定页面。
 * 如果一个设备已被绑定，则直接显示设备信息
 * */
public class BindEquipmentActivity extends BaseActivity implements OnReceivedDataFromHttpUtil {
	/**
	 * These are Intent extra keys: a boolean bound flag (default false) and the EquipmentType
	 * serialized as JSON with Gson.
	 */
	public static final String ISBINDED = "is_the_equipment_binded";
	public static final String EQUIPMENTTYPEPASSEDIN = "equipment_type_passed_in";

	private boolean mIsEquipmentBinded = false;
	private EquipmentType mEquipmentType;
	

	private CircularProgressButton mBindCircularButton;
	
	// 已绑定设备的布局
	private View mBindedArea;
	private TextView mBindedAreaTitleView;
	private TextView mBindedAreaSerialNoView;
	private TextView mBindedAreaExpireView;
	private TextView mBindedAreatRecordNum;
	
	//未绑定的布局
	private View mBindingArea;
	private TextView mBindingDeviceTitleView;
	private EditText mSNNumView;
	
	private View mGetEquipmentView;
	
	private int[] mImgViewIDs = new int[]{R.id.img0, R.id.img1, R.id.img2, R.id.img3, R.id.img4}; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ZionApplication.initStatusBar(this);
		setContentView(R.layout.act_binding_equipment);
		
		initData();
		initWidgets();
		setWidgets();
		initHeader();
	}
	
	private void initData(){
		mIsEquipmentBinded = getIntent().getBooleanExtra(ISBINDED, false);
		// This extra is required: Gson returns null for a null string, and setWidgets reads
		// mEquipmentType unconditionally.
		mEquipmentType = new Gson().fromJson(getIntent().getStringExtra(EQUIPMENTTYPEPASSEDIN), EquipmentType.class);
		Log.d("equipment", new Gson().toJson(mEquipmentType));
	}

	private void initWidgets() {
		// 已绑定的布局
		mBindedArea = findViewById(R.id.binded_area);
		mBindedAreaTitleView = (TextView) findViewById(R.id.binded_area_title);
		mBindedAreaSerialNoView = (TextView) findViewById(R.id.binded_area_serial_no);
		mBindedAreaExpireView = (TextView) findViewById(R.id.binded_area_expire_at);
		
		// The expiry view is hidden here, and nothing later shows it again.
		mBindedAreaExpireView.setVisibility(View.INVISIBLE);
		mBindedAreatRecordNum = (TextView) findViewById(R.id.binded_area_record_num);
		
		// 未绑定的布局
		mBindingArea = findViewById(R.id.binding_area);
		mBindingDeviceTitleView =  (TextView) findViewById(R.id.binding_device_title);
		mSNNumView = (EditText) findViewById(R.id.binding_sn_position);
		mBindCircularButton = (CircularProgressButton) findViewById(R.id.binding_bind_circle_button);
		
		mSNNumView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Any edit returns the button to its idle state (0), clearing a success or error
				// mark from an earlier attempt.
				mBindCircularButton.setProgress(0);
			}
		});
		
		mBindCircularButton.setProgress(0);
		
		mBindCircularButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 50 is the button's in-progress state; the binding_bind_button path calls
				// tryToBindEquipment without setting it.
				mBindCircularButton.setProgress(50);
				tryToBindEquipment();
			}
		});
		
		// 公用的按钮
		mGetEquipmentView = findViewById(R.id.binding_get_equipment_button);
		
		findViewById(R.id.binding_bind_button).setOnClickListener(mOnClickListener);
		mGetEquipmentView.setOnClickListener(mOnClickListener);
	}
	

	private void setWidgets(){
		// 已绑定
		if(mIsEquipmentBinded == true){
			mBindedArea.setVisibility(View.VISIBLE);
			mBindingArea.setVisibility(View.GONE);
			mBindedAreaTitleView.setText(mEquipmentType.product_type);
			mBindedAreaSerialNoView.setText("设备编号: " + mEquipmentType.serial_no);
			mBindedAreatRecordNum.setText(mEquipmentType.counter + "");
		} 
		// 未绑定
		else {
			mBindedArea.setVisibility(View.GONE);
			mBindingArea.setVisibility(View.VISIBLE);
			
			mBindingDeviceTitleView.setText(mEquipmentType.product_type);
			mSNNumView.setHint(mEquipmentType.instruction != null ? mEquipmentType.instruction : "请输入产品序列号");
		}
		
		// 加上图片
		if(mEquipmentType.img_src != null){
			ImageView imageView = null;
			// At most five images are shown: with seven URLs, only the first five image views are
			// filled.
			for(int i= 0; i < mEquipmentType.img_src.length && i < mImgViewIDs.length ; i ++){
				imageView = (ImageView) findViewById(mImgViewIDs[i]);
				imageView.setVisibility(View.VISIBLE);
				Picasso.with(this).load(mEquipmentType.img_src[i].url).into(imageView);
			}
		}
	}
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.binding_bind_button:
				tryToBindEquipment();
				break;
			case R.id.binding_get_equipment_button:
				UiHelper.showCallDialog(BindEquipmentActivity.this, 
										"请拨打客服电话", 
										mEquipmentType.service_phone, 
										new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// ACTION_DIAL opens the dialer with the number filled in; the user still
						// places the call.
						Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mEquipmentType.service_phone));
						startActivity(dialIntent);
					}
				}, mGetEquipmentView);
				break;

			default : break;
			}
		}
	};
	
	/**
	 * These hold the pids of the latest bind and unbind requests. Each new request overwrites the
	 * pid, so a reply to an earlier request of the same kind no longer matches.
	 */
	String mBindPid = null;
	String mUnbindPid = null;
	/**
	 * Holds the submitted serial number, so a successful bind can record it; the reply is only
	 * read for device_id.
	 */
	private String mSerial_no;

	
	
	
	
	private void tryToBindEquipment(){
		// A blank entry sets the button to its error state (-1) and shows a toast. Otherwise the
		// field is disabled until a reply re-enables it.
		String sn = mSNNumView.getText().toString().trim();
		if(sn != null && sn.length() > 0){
			mSNNumView.setEnabled(false);
			mSerial_no = sn;
			// 开始提交任务
			mBindPid = DuidUtil.getPid();
			DataExchangeUtil.bindEuipment(this, Config.getVersion(), mBindPid, Config.getToken(), 
					mEquipmentType.device_type_id, sn);
		}else {
			mBindCircularButton.setProgress(-1);
			UiHelper.toast(this, "请输入产品序列号");
		}
		
	}

	/**
	 * Runs again after each state change; the bound state adds a right-hand unbind button.
	 */
	private void initHeader() {
        TextView titleText = (TextView) findViewById(R.id.header_title);
        if(mIsEquipmentBinded){
        	titleText.setText("设备信息");
        	super.showLeftButton("返回", new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					BindEquipmentActivity.this.finish();
				}
			});
        	super.showRightButton("解绑", new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The unbound branch below does not hide this button, so after an unbind it
					// can still be tapped; this check makes such a tap do nothing.
					if (mIsEquipmentBinded) {
						tryToUnbindEquipment();
					}
				}
			});
        } else {
        	titleText.setText("绑定设备");
        	super.showLeftButton("返回", new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					BindEquipmentActivity.this.finish();
				}
			});
        }
    }
	

	
	private void tryToUnbindEquipment() {
		mUnbindPid = DuidUtil.getPid();
		// Uses the device_id and serial_no on mEquipmentType, which a successful bind fills in.
		DataExchangeUtil.unbindEuipment(this, Config.getVersion(), mUnbindPid, Config.getToken(), 
				mEquipmentType.device_id, mEquipmentType.serial_no);
	}



	@Override
	protected void onResume() {
		super.onResume();
	}
	 

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	@Override
	public void OnReceivedData(String result) {
		Log.d("equipment", "绑定设备：" + result);
		
		String pid = DataExchangeUtil.getPid(result);
		
		// Only a successful reply whose pid matches a pending request changes state; a successful
		// reply matching neither pid is ignored.
		if(DataExchangeUtil.isResultSuccess(result) == true){
			if (mBindPid != null && mBindPid.equalsIgnoreCase(pid)) {
				// 绑定成功, 解析 device id, 然后将已绑定的页面布局 显示出来
				mBindCircularButton.setProgress(100);
				mEquipmentType.status = 1;
				try {
					// Reads content.device_id; a missing field or wrong type falls back to -1.
					mEquipmentType.device_id = new JsonParser().parse(result).getAsJsonObject()
						.get("content").getAsJsonObject().get("device_id").getAsInt();					
				} catch (Exception e) {
					mEquipmentType.device_id = -1;
				}
				mEquipmentType.serial_no = mSerial_no;
				
				mIsEquipmentBinded = true;
				this.setWidgets();
				this.initHeader();
			} else if (mUnbindPid != null && mUnbindPid.equalsIgnoreCase(pid)) {
				// 解绑定成功, 将页面布局修改为绑定页面布局
				mEquipmentType.status = 2;
				mIsEquipmentBinded = false;
				
				// 恢复原状
				mBindCircularButton.setProgress(0);
				// Re-enables the field that tryToBindEquipment disabled, so the user can bind
				// again.
				mSNNumView.setEnabled(true);
				
				this.setWidgets();
				this.initHeader();
			}
			
		} else {
			// Every failure shows the server's error description, but only a failed bind resets
			// the button and field; a failed unbind leaves the screen as it was.
			UiHelper.toastLong(this, DataExchangeUtil.getError(result).description);
			if (mBindPid != null && mBindPid.equalsIgnoreCase(pid)) {
				mBindCircularButton.setProgress(-1);
				mSNNumView.setEnabled(true);
			}
		}
	}
}
