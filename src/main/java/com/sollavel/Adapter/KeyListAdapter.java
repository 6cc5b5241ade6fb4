/*
 * Loads the saved keys from a private preference file, one per line, into an editable list where
 * each row pairs a radio button with a text field. The chosen index keyNumber is shared by every
 * row's click handler, and each field's watcher writes its text straight back into keys at its
 * position. clickOk checks the chosen key, persists the non-blank rows through save and reports
 * the outcome, with the key's number among the saved rows, to OnOkClickedListener.
 */
package com.sollavel.Adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved decryption keys, one editable row each, with at most one chosen. Touching the chosen
 * row's button again leaves none chosen. The keys are saved when OK accepts them.
 */
public class KeyListAdapter extends BaseAdapter {
	/**
	 * Status codes passed as the first argument of onCheckResult.
	 */
	public static final int KEY_SETTING_SUCCESSFULLY = 0;
	public static final int KEY_SETTING_UNCHOSE = 1;
	public static final int KEY_SETTING_FORMAT_ERROR = 2;
	private static final String PREFS = "decryption_keys";
	private static final String KEYS = "KEYS";
	private final Context context;
	private final SharedPreferences prefs;
	private final List<String> keys = new ArrayList<String>();
	/**
	 * Index of the chosen row in keys, or -1 for none; the radio handlers toggle it and getView
	 * reads it to check the right button.
	 */
	private int keyNumber;

	public static interface OnOkClickedListener {
		void onCheckResult(int status, String key, int keyNumber);
	}

	public KeyListAdapter(Context context, int keyNumber) {
		this.context = context;
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String saved = prefs.getString(KEYS, "");
		// Blank pieces, such as the one an empty preference gives, are skipped, so keys never
		// starts with an empty entry.
		for (String key : saved.split("\n")) {
			if (!key.isEmpty()) keys.add(key);
		}
		// An index past the loaded keys becomes -1: keyNumber 3 with two saved keys leaves no row
		// chosen.
		this.keyNumber = keyNumber < keys.size() ? keyNumber : -1;
	}

	public void addKey() {
		// A new row starts empty; save drops it unless text is typed into it.
		keys.add("");
		notifyDataSetChanged();
	}

	/**
	 * A chosen key must be 16 bytes written as hex; spaces are allowed between the digits.
	 */
	public void clickOk(OnOkClickedListener listener) {
		if (keyNumber < 0) {
			// Even with nothing chosen the rows are saved, and save then returns -1 as the number.
			listener.onCheckResult(KEY_SETTING_UNCHOSE, "", save());
			return;
		}
		String key = keys.get(keyNumber);
		// Spaces are removed before matching, so 32 hex digits in groups separated by spaces pass;
		// any other character, or 31 or 33 digits, fails.
		if (!key.replaceAll(" ", "").matches("[0-9A-Fa-f]{32}")) {
			// On a bad format nothing is saved, and the number reported is the row index in keys,
			// not a place among saved rows.
			listener.onCheckResult(KEY_SETTING_FORMAT_ERROR, key, keyNumber);
			return;
		}
		listener.onCheckResult(KEY_SETTING_SUCCESSFULLY, key, save());
	}

	/**
	 * Saves the rows that are not blank; returns the chosen key's number among them, or -1.
	 */
	private int save() {
		StringBuilder builder = new StringBuilder();
		int saved = 0;
		int chosen = -1;
		for (int i = 0; i < keys.size(); i++) {
			String key = keys.get(i).trim();
			if (key.isEmpty()) continue;
			// Numbers the chosen row by its place among the non-blank rows: with rows A, blank, B
			// and B chosen at index 2, the result is 1.
			if (i == keyNumber) chosen = saved;
			builder.append(key).append('\n');
			saved++;
		}
		// Keys are trimmed and joined by newlines, matching the split in the constructor; apply
		// writes in the background.
		prefs.edit().putString(KEYS, builder.toString()).apply();
		return chosen;
	}

	@Override
	public int getCount() {
		return keys.size();
	}

	@Override
	public Object getItem(int position) {
		return keys.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Each call builds a fresh row and ignores convertView, so every watcher and click handler
		// here belongs to this position alone.
		LinearLayout row = new LinearLayout(context);
		RadioButton chosen = new RadioButton(context);
		chosen.setChecked(position == keyNumber);
		chosen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicking the chosen row again clears the choice; any other row becomes the
				// choice, and the redraw unchecks the rest.
				keyNumber = keyNumber == position ? -1 : position;
				notifyDataSetChanged();
			}
		});
		EditText keyText = new EditText(context);
		keyText.setText(keys.get(position));
		keyText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Keeps keys in step with typing, so clickOk and save see the edited text without
				// reading the views.
				keys.set(position, s.toString());
			}
		});
		row.addView(chosen);
		row.addView(keyText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		return row;
	}
}
