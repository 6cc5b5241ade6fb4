/*
 * Shows a non-cancelable alert that asks the user to pick one of two modes and reports the choice
 * to the listener given to newInstance. The positive button calls OTAMode and the negative button
 * calls ThreeByteMode.
 */
package com.sollavel.Dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.sollavel.R;

public class ChooseOTAModeDialog extends DialogFragment {
	public static final String TAG = ChooseOTAModeDialog.class.getSimpleName();
	private onClickListener listener;

	public static interface onClickListener {
		void OTAMode();

		void ThreeByteMode();
	}

	/**
	 * setCancelable(false) stops a back press or an outside tap from closing the dialog, so the
	 * user has to press one of the two buttons.
	 */
	public ChooseOTAModeDialog() {
		// Public no-argument constructor required for DialogFragment
		setCancelable(false);
	}

	/**
	 * The listener is kept on the instance, not in the fragment arguments, so create the dialog
	 * through this factory to give the button handlers a target.
	 */
	public static ChooseOTAModeDialog newInstance(onClickListener listener) {
		final ChooseOTAModeDialog dialogFragment = new ChooseOTAModeDialog();
		dialogFragment.setOnClickListener(listener);
		return dialogFragment;
	}

	private void setOnClickListener(onClickListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity()).setTitle(null).setMessage(R.string.dialog_choose_mode)
				.setPositiveButton(R.string.dialog_ota, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.OTAMode();
					}
				}).setNegativeButton(R.string.dialog_3byte, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.ThreeByteMode();
					}
				}).create();

	}
}
