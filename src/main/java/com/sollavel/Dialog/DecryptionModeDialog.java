/*
 * Lets the user pick or add a decryption key from a list and returns the result to the listener.
 * It reads the last used key number from the activity's private preferences and passes it to a
 * KeyListAdapter. On OK it asks the adapter to check the selection. A success or an empty choice
 * saves the key number the adapter reports and closes the dialog. Cancel calls onCancel and
 * closes.
 */
package com.sollavel.Dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import com.talnevik.ota_library.Tools.Log;
import com.sollavel.Adapter.KeyListAdapter;
import com.sollavel.R;

public class DecryptionModeDialog extends DialogFragment {
	public static final String TAG = DecryptionModeDialog.class.getSimpleName();
	/**
	 * Preference name under which the index of the last chosen key is stored between openings.
	 */
	private String KEY_NUMBER_USED = "KEY_NUMBER_USED";
	public SharedPreferences sharedPref;
	public SharedPreferences.Editor editor;
	private onClickListener listener;

	public static interface onClickListener {
		void onOK(String key);

		void onCancel();
	}

	public static DecryptionModeDialog newInstance(onClickListener listener) {
		final DecryptionModeDialog decryptionDialogFragment = new DecryptionModeDialog();
		decryptionDialogFragment.setOnClickListener(listener);
		return decryptionDialogFragment;
	}

	private void setOnClickListener(onClickListener listener) {
		this.listener = listener;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.decryption_key_setting_dialog, null);
		final ListView lvKeys = rootView.findViewById(R.id.lv_key_list);

		Button btnOk = rootView.findViewById(R.id.decryption_dialog_ok);
		Button btnCancel = rootView.findViewById(R.id.decryption_dialog_cancel);
		Button btnAddKey = rootView.findViewById(R.id.add_key_button);

		sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
		editor = sharedPref.edit();
		// Returns -1 when nothing has been saved yet, and that value goes to the adapter
		// unchanged.
		int keyNumber = sharedPref.getInt(KEY_NUMBER_USED, -1);
		Log.i(TAG, "keyNumber: " + keyNumber);
		final KeyListAdapter keyListAdapter = new KeyListAdapter(getActivity(), keyNumber);
		lvKeys.setAdapter(keyListAdapter);

		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The adapter checks the selection and answers through onCheckResult. Only the two
				// status codes handled below close the dialog; any other status leaves it open for
				// another try.
				keyListAdapter.clickOk(new KeyListAdapter.OnOkClickedListener() {
					@Override
					public void onCheckResult(int status, String key, int keyNumber) {
						Log.i(TAG, "status: " + status + ", key: " + key + ", keyNumber: " + keyNumber);
						if (status == KeyListAdapter.KEY_SETTING_SUCCESSFULLY) {
							editor.putInt(KEY_NUMBER_USED, keyNumber);
							editor.apply();

							listener.onOK(key);
							dismiss();
						} else if (status == KeyListAdapter.KEY_SETTING_UNCHOSE) {
							editor.putInt(KEY_NUMBER_USED, keyNumber);
							editor.apply();

							listener.onOK("");
							dismiss();
						}
					}
				});
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onCancel();
				dismiss();
			}
		});
		btnAddKey.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The adapter handles adding a key entirely; nothing is saved to preferences here.
				keyListAdapter.addKey();
			}
		});
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return rootView;
	}
}
