/*
 * Shows a text field in a dialog; OK splits its text into uppercase address strings and hands the
 * list to the listener, while Cancel only notifies it.
 */
package com.sollavel.Dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.sollavel.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes the MAC addresses to list, typed one a line or separated by commas or spaces.
 */
public class MACAddressFilterDialog extends DialogFragment {
	public static final String TAG = MACAddressFilterDialog.class.getSimpleName();
	/**
	 * Must be set through setListener before either button is pressed, since newInstance does not
	 * set it.
	 */
	private AddressFilterListener listener;

	public static interface AddressFilterListener {
		void OK(List<String> addresses);

		void Cancel();
	}

	public static MACAddressFilterDialog newInstance() {
		return new MACAddressFilterDialog();
	}

	public void setListener(AddressFilterListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final EditText addressInput = new EditText(getActivity());
		return new AlertDialog.Builder(getActivity()).setTitle(null)
				.setMessage(R.string.dialog_mac_filter)
				.setView(addressInput)
				.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						List<String> addresses = new ArrayList<String>();
						// Splits on any run of whitespace, commas or semicolons and drops the
						// empty first piece a leading separator leaves, so " aa:bb, cc" gives
						// AA:BB and CC; the address format itself is not checked.
						for (String address : addressInput.getText().toString().split("[\\s,;]+")) {
							if (!address.isEmpty()) addresses.add(address.toUpperCase());
						}
						listener.OK(addresses);
					}
				})
				.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.Cancel();
					}
				}).create();
	}
}
