/*
 * Shows a message taken either from a string resource id or from literal text, stored in the
 * fragment arguments under one of two keys. Every public newInstance overload funnels into the
 * private Bundle version, which sets arguments and cancelability, and the listener overloads then
 * attach at most one kind of listener. The button handlers and onCancel forward to whichever
 * listener is set.
 */
package com.sollavel.Dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.sollavel.R;

/**
 * A message with OK, or with OK and Cancel for an onClickListener. The boolean of newInstance
 * says whether Back or a touch outside closes it; that counts as onDismiss or onCancel.
 */
public class ErrorDialog extends DialogFragment {
	public static final String TAG = ErrorDialog.class.getSimpleName();
	private static final String EXTRAS_MESSAGE_ID = "EXTRAS_MESSAGE_ID";
	private static final String EXTRAS_MESSAGE = "EXTRAS_MESSAGE";
	/**
	 * At most one of the two listeners is set by any newInstance overload; with neither, OK simply
	 * closes the dialog.
	 */
	private onOneClickListener oneClickListener;
	private onClickListener clickListener;

	public static interface onOneClickListener {
		void onDismiss();
	}

	public static interface onClickListener {
		void onOK();

		void onCancel();
	}

	public static ErrorDialog newInstance(onOneClickListener listener, int messageId, boolean cancelable) {
		final ErrorDialog dialogFragment = newInstance(messageId, cancelable);
		dialogFragment.oneClickListener = listener;
		return dialogFragment;
	}

	public static ErrorDialog newInstance(onOneClickListener listener, String message, boolean cancelable) {
		final ErrorDialog dialogFragment = newInstance(message, cancelable);
		dialogFragment.oneClickListener = listener;
		return dialogFragment;
	}

	public static ErrorDialog newInstance(onClickListener listener, int messageId, boolean cancelable) {
		final ErrorDialog dialogFragment = newInstance(messageId, cancelable);
		dialogFragment.clickListener = listener;
		return dialogFragment;
	}

	/**
	 * Overloads without a listener give a dialog with OK alone.
	 */
	public static ErrorDialog newInstance(int messageId, boolean cancelable) {
		final Bundle bundle = new Bundle();
		bundle.putInt(EXTRAS_MESSAGE_ID, messageId);
		return newInstance(bundle, cancelable);
	}

	public static ErrorDialog newInstance(String message, boolean cancelable) {
		final Bundle bundle = new Bundle();
		bundle.putString(EXTRAS_MESSAGE, message);
		return newInstance(bundle, cancelable);
	}

	/**
	 * Every public overload passes through here, so each dialog has arguments holding exactly one
	 * of the two message keys.
	 */
	private static ErrorDialog newInstance(Bundle bundle, boolean cancelable) {
		final ErrorDialog dialogFragment = new ErrorDialog();
		dialogFragment.setArguments(bundle);
		dialogFragment.setCancelable(cancelable);
		return dialogFragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle arguments = getArguments();
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(null);
		// The text key wins when present; otherwise the id key is read as a string resource.
		if (arguments.containsKey(EXTRAS_MESSAGE)) {
			builder.setMessage(arguments.getString(EXTRAS_MESSAGE));
		} else {
			builder.setMessage(arguments.getInt(EXTRAS_MESSAGE_ID));
		}
		// OK always appears; it calls onOK for the two-button form or onDismiss for the one-button
		// form.
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (clickListener != null) clickListener.onOK();
				if (oneClickListener != null) oneClickListener.onDismiss();
			}
		});
		// A Cancel button exists only with an onClickListener, which makes the two-button form.
		if (clickListener != null) {
			builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					clickListener.onCancel();
				}
			});
		}
		return builder.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (clickListener != null) clickListener.onCancel();
		if (oneClickListener != null) oneClickListener.onDismiss();
	}
}
