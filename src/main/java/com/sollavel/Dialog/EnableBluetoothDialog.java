/*
 * Builds a message dialog with an enable and a cancel button, each forwarding to the
 * onClickListener given to newInstance.
 */
package com.sollavel.Dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.sollavel.R;

/**
 * Asks to switch Bluetooth on. It cannot be cancelled, so one of the two callbacks always follows.
 */
public class EnableBluetoothDialog extends DialogFragment {
	public static final String TAG = EnableBluetoothDialog.class.getSimpleName();
	/**
	 * A plain field set only by newInstance; it is not part of the fragment's arguments.
	 */
	private onClickListener listener;

	public static interface onClickListener {
		void onEnableBluetooth();

		void onCancel();
	}

	/**
	 * Made non-cancelable here, so the setting holds for every instance, including one the
	 * framework builds through this constructor.
	 */
	public EnableBluetoothDialog() {
		// Public no-argument constructor required for DialogFragment
		setCancelable(false);
	}

	public static EnableBluetoothDialog newInstance(onClickListener listener) {
		final EnableBluetoothDialog dialogFragment = new EnableBluetoothDialog();
		dialogFragment.listener = listener;
		return dialogFragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity()).setTitle(null)
				.setMessage(R.string.dialog_enable_bluetooth)
				.setPositiveButton(R.string.dialog_enable, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog closes itself after either button; the listener only decides
						// what follows.
						listener.onEnableBluetooth();
					}
				})
				.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onCancel();
					}
				}).create();
	}
}
