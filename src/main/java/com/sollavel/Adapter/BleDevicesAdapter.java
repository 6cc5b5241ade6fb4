/*
 * Keeps three parallel lists of devices, names and signal strengths and draws each index as a
 * two-line list row. addDevice is the only way in: it either appends to all three lists or
 * overwrites the name and RSSI at the device's existing index, then asks the list to redraw.
 */
package com.sollavel.Adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The scan screen's rows: one a device, with its name, address and RSSI. A device added again
 * updates its row.
 */
public class BleDevicesAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	/**
	 * The three lists share indexes, so position i in devices, names and rssis always describes
	 * one row, and every change must touch all three together.
	 */
	private final List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
	private final List<String> names = new ArrayList<String>();
	private final List<Integer> rssis = new ArrayList<Integer>();

	public BleDevicesAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void addDevice(BluetoothDevice device, int rssi, String name) {
		// indexOf relies on BluetoothDevice.equals, which compares addresses, so a repeat sighting
		// of the same address finds its earlier index instead of adding a row.
		int index = devices.indexOf(device);
		if (index < 0) {
			devices.add(device);
			names.add(name);
			rssis.add(rssi);
		} else {
			names.set(index, name);
			rssis.set(index, rssi);
		}
		notifyDataSetChanged();
	}

	public BluetoothDevice getDevice(int position) {
		return devices.get(position);
	}

	public List<BluetoothDevice> returnDevices() {
		return devices;
	}

	/**
	 * Empties all three lists together but asks for no redraw, so a visible list keeps its old
	 * rows until the next addDevice or another refresh.
	 */
	public void clear() {
		devices.clear();
		names.clear();
		rssis.clear();
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView
				: inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
		// A null or empty name shows the fallback label; the second line joins address and RSSI,
		// so an RSSI of -67 shows the address, two spaces and -67 dBm.
		String name = names.get(position);
		((TextView) row.findViewById(android.R.id.text1)).setText(name == null || name.isEmpty() ? "Unknown device" : name);
		((TextView) row.findViewById(android.R.id.text2)).setText(devices.get(position).getAddress() + "  " + rssis.get(position) + " dBm");
		return row;
	}
}
