/*
 * Non-cancelable alert that asks whether to enable the update. OK calls onEnableUpdate and Cancel
 * calls onCancel on the listener given to newInstance.
 */
package com.sollavel.Dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.sollavel.R;

public class EnableUpdateDialog extends DialogFragment {
	public static final String TAG = "EnableUpdateDialog";
	private onClickListener listener;

	public static interface onClickListener {
		void onEnableUpdate();

		void onCancel();
	}

	/**
	 * Because setCancelable(false) blocks a back press and outside taps, the user can close the
	 * dialog only with one of its two buttons, and each button reports to the listener.
	 */
	public EnableUpdateDialog() {
		// Public no-argument constructor required for DialogFragment
		setCancelable(false);
	}

	public static EnableUpdateDialog newInstance(onClickListener listener) {
		final EnableUpdateDialog dialogFragment = new EnableUpdateDialog();
		dialogFragment.setOnClickListener(listener);
		return dialogFragment;
	}

	private void setOnClickListener(onClickListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// AlertDialog buttons close the dialog by themselves after their click handler runs, so
		// these handlers do not call dismiss.
		return new AlertDialog.Builder(getActivity()).setTitle(null)
				.setMessage(R.string.dialog_enable_update)
				.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onEnableUpdate();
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
