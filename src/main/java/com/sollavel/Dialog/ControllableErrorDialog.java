/*
 * Shows a title and a scrollable error message in a custom layout, with an OK button that notifies
 * the listener and then closes the dialog. newInstance puts both texts in the fragment arguments
 * and keeps the listener on the instance. onCreateView reads the texts back and binds them to the
 * views. changeMessage can replace the message after the view exists.
 */
package com.sollavel.Dialog;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.talnevik.ota_library.Tools.Log;
import com.sollavel.R;

public class ControllableErrorDialog extends DialogFragment {
	public static final String TAG = ControllableErrorDialog.class.getSimpleName();
	private static final String EXTRAS_TITLE = "EXTRAS_TITLE";
	private static final String EXTRAS_ERROR_MESSAGE = "EXTRAS_ERROR_MESSAGE";
	private TextView tvTitle, tvErrorMessage;
	private Button btnOk, btnCancel;
	private onClickListener listener;

	public static interface onClickListener {
		void onOK();
	}

	public static ControllableErrorDialog newInstance(onClickListener listener, String title, String message) {
		Log.i(TAG, "newInstance(" + title + ", " + message + ")");
		final ControllableErrorDialog dialogFragment = new ControllableErrorDialog();
		final Bundle bundle = new Bundle();
		bundle.putString(EXTRAS_TITLE, title);
		bundle.putString(EXTRAS_ERROR_MESSAGE, message);
		dialogFragment.setArguments(bundle);
		dialogFragment.setOnClickListener(listener);
		return dialogFragment;
	}

	private void setOnClickListener(onClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Until onCreateView has run, tvErrorMessage is null, so the call only logs and the new text
	 * is dropped. The arguments are not updated, so a rebuilt view shows the original message
	 * again.
	 */
	public void changeMessage(String message) {
		Log.i(TAG, "changeMessage(" + message + ")");
		Log.i(TAG, "tvErrorMessage!=null: " + (tvErrorMessage != null));
		if (tvErrorMessage != null) {
			tvErrorMessage.setText(message);
		}
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView()");
		View rootView = inflater.inflate(R.layout.controllable_error_dialog, container);
		tvTitle = rootView.findViewById(R.id.title);
		tvErrorMessage = rootView.findViewById(R.id.error_message);
		btnOk = rootView.findViewById(R.id.error_dialog_ok);
		// The scrolling movement method lets a long message scroll inside the TextView instead of
		// being cut off.
		tvErrorMessage.setMovementMethod(ScrollingMovementMethod.getInstance());

		Log.i(TAG, "tvErrorMessage!=null: " + (tvErrorMessage != null));
		// With no arguments, the title and message keep whatever text the layout defines.
		if (getArguments() != null) {
			String title = getArguments().getString(EXTRAS_TITLE);
			String errorMessage = getArguments().getString(EXTRAS_ERROR_MESSAGE);
			tvTitle.setText(title);
			tvErrorMessage.setText(errorMessage);
		}

		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener runs first, while the fragment is still attached, and only then
				// does dismiss close the dialog.
				listener.onOK();
				dismiss();
			}
		});

		// Removes the dialog's default title bar, since the title is shown by the layout's own
		// TextView.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return rootView;
	}
}
