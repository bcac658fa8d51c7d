/*
 * Lists Bluetooth devices from the caller's list, one row each. add lets a scan callback append a
 * device while skipping one whose address is already listed, then refreshes the view. getView
 * reuses rows through a ViewHolder kept as the tag, and shows a fixed label when the name is
 * absent or can't be read.
 */
package com.elvarix.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvarix.R;

import java.util.List;

/**
 * Bluetooth devices found by a scan, one row each with name and address.
 */
public class MyBluetoothDeviceAdapter extends BaseAdapter {

	private Context mContext;
	private List<BluetoothDevice> mList;

	public MyBluetoothDeviceAdapter(Context context, List<BluetoothDevice> list) {
		this.mContext = context;
		this.mList = list;
	}

	/** Adds a device not listed yet (by address) and refreshes the list. */
	public void add(BluetoothDevice device) {
		if (device == null) {
			return;
		}
		// A linear check by address, so a device reported many times by a scan still adds only one
		// row. With n devices listed, each call makes up to n comparisons.
		for (BluetoothDevice d : mList) {
			if (d.getAddress().equals(device.getAddress())) {
				return;
			}
		}
		mList.add(device);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_listview_devices_bluetooth_act, parent, false);
			new ViewHolder(convertView);
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		BluetoothDevice device = mList.get(position);
		// Stays null if the name lookup throws. Both that case and a device that reports no name
		// then fall back to the label below.
		String name = null;
		try {
			name = device.getName();
		} catch (SecurityException e) {
			// Without the Bluetooth permission the name can't be read.
		}
		holder.mName.setText(name == null ? "未知设备" : name);
		holder.mAddress.setText(device.getAddress());
		return convertView;
	}

	class ViewHolder {
		TextView mName;
		TextView mAddress;

		public ViewHolder(View convertView) {
			mName = (TextView) convertView.findViewById(R.id.name_item_listview_devices_bluetooth);
			mAddress = (TextView) convertView.findViewById(R.id.address_item_listview_devices_bluetooth);
			convertView.setTag(this);
		}
	}
}
