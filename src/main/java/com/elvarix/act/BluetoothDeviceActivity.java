/*
 * Searches for nearby Bluetooth devices and lists them as they are found. On creation it binds the
 * list to an adapter and, if Bluetooth is off, asks the system to turn it on. Tapping search
 * registers two broadcast receivers, shows a progress dialog, and starts discovery on a worker
 * thread that polls isDiscoveryFinished every 100 ms, then dismisses the dialog on the main
 * thread. The discovery-finished receiver or a dismissal of the dialog sets that flag. onDestroy
 * dismisses the dialog and unregisters the receivers if they are still registered.
 */
package com.elvarix.act;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.umeng.socialize.utils.Log;
import com.elvarix.R;
import com.elvarix.adapter.MyBluetoothDeviceAdapter;
import com.elvarix.helper.UiHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 此页面，搜索蓝牙设备
 */
public class BluetoothDeviceActivity extends BaseActivity implements View.OnClickListener{
	private Button mSearchDeviceButton;
	private ListView mShowDevicesListview;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Request code passed with the enable-Bluetooth intent in openBluetooth.
	 */
	private static final int REQUEST_ENABLE = 1;
	private static final int REQUEST_DISCOVERABLE = 2;
	private List<BluetoothDevice> devices=new ArrayList<BluetoothDevice>();
	private MyBluetoothDeviceAdapter mBluetoothDeviceAdapter;
	/**
	 * Written on the main thread (receiver, dismiss listener) and read by the polling worker
	 * thread; volatile makes those writes visible to the worker's loop.
	 */
	private volatile boolean isDiscoveryFinished;
	/**
	 * Created during construction on the main thread, so work posted to it from the worker thread
	 * runs on the UI thread.
	 */
	private Handler handler=new Handler();
	private Dialog dialog;
	/**
	 * True only while both receivers are registered, so onDestroy unregisters them only in that
	 * case; unregistering a receiver that is not registered throws IllegalArgumentException.
	 */
	private boolean receiversRegistered;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_bluetoothdevice);
		initWidgets();
		initHeader();
		initBluetooth();
	}
	
	/**
	 * 初使化页头至顶部
	 */
	private void initHeader(){
		setHeaderTitle("我的血糖仪");
	}
	
	/**
	 * 初使化蓝牙
	 */
	private void initBluetooth(){
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		openBluetooth();
	}
	
	/**
	 * 开启蓝牙
	 */
	private void openBluetooth(){
		// Only starts the system enable request when the adapter is off; nothing here waits for
		// the answer.
		if(!mBluetoothAdapter.isEnabled()){
			Intent enabler = new Intent();  
            enabler.setAction(BluetoothAdapter.ACTION_REQUEST_ENABLE);  
            startActivityForResult(enabler, REQUEST_ENABLE);
		}
	}
	/**
	 * 获取控件
	 */
	private void initWidgets(){
		mSearchDeviceButton=(Button)findViewById(R.id.button_searchdevice_act);
		mShowDevicesListview=(ListView)findViewById(R.id.listview_bluetoothdevice_act);
		mSearchDeviceButton.setOnClickListener(this);
		mBluetoothDeviceAdapter=new MyBluetoothDeviceAdapter(this, devices);
		mShowDevicesListview.setAdapter(mBluetoothDeviceAdapter);
	}
	

	@Override
	protected void onResume() {
		super.onResume();
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(dialog!=null&&dialog.isShowing()){
			dialog.dismiss();
		}
		if(receiversRegistered){
			unregisterReceiver(foundReceiver);
			unregisterReceiver(discoveryReceiver);
			receiversRegistered=false;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_searchdevice_act:
			// When Bluetooth is off, a tap only asks again to enable it; the user must tap once
			// more to search.
			if(!mBluetoothAdapter.isEnabled()){
				openBluetooth();
			}else{
				//注册蓝牙搜索结束广播接收器
				IntentFilter filter=new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
				// Both receivers are registered on each search. They are unregistered together in
				// discoveryReceiver when ACTION_DISCOVERY_FINISHED arrives, or in onDestroy if it has not.
				registerReceiver(discoveryReceiver, filter);
				//注册找到设备广播接收器
				IntentFilter filterFound=new IntentFilter(BluetoothDevice.ACTION_FOUND);
				registerReceiver(foundReceiver, filterFound);
				receiversRegistered=true;
				//显示等待对话框
				dialog=UiHelper.showProgressDialog(BluetoothDeviceActivity.this, "搜索中......", true);
				// Runs however the dialog closes, whether the user closes it or the worker
				// dismisses it: it stops any running discovery and sets the flag so the polling
				// loop ends.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						if(mBluetoothAdapter.isDiscovering()){
							mBluetoothAdapter.cancelDiscovery();
						}
						isDiscoveryFinished=true;
					}
				});
				//新一轮搜索尚未结束
				isDiscoveryFinished=false;
				// Polling runs off the main thread so the 100 ms sleeps never block the UI.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						//开始搜索
						mBluetoothAdapter.startDiscovery();
						try {
							//判断是否搜索结束,进而结束dialog
							while(!isDiscoveryFinished){
								Thread.sleep(100);
							}
							//结束dialog
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									// Dismissing here runs the dismiss listener, which sets
									// isDiscoveryFinished again with no further effect.
									dialog.dismiss();
								}
							});
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 蓝牙设备搜索结束广播接收器
	 */
	private BroadcastReceiver discoveryReceiver=new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			//注销广播捕获
			BluetoothDeviceActivity.this.unregisterReceiver(foundReceiver);
			// Unregisters foundReceiver and itself from inside onReceive, then clears
			// receiversRegistered so onDestroy does not unregister them a second time.
			BluetoothDeviceActivity.this.unregisterReceiver(this);
			receiversRegistered=false;
			isDiscoveryFinished=true;
		}
	};
	
	
	/**
	 * 找到设备的广播接收器
	 */
	private BroadcastReceiver foundReceiver=new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// ACTION_FOUND broadcasts carry the found device under EXTRA_DEVICE.
			BluetoothDevice device=intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			Log.i("BluetoothDeviceActivity", "bluetoothdevice:name:"+device.getName()+",address:"+device.getAddress()+",state:"+device.getBondState());
			mBluetoothDeviceAdapter.add(device);
		}
	};
}
