/*
 * Asks the user to choose between two flows and passes FLOW_1 or FLOW_2 to the listener set with
 * setListener, then closes. A third button hands a back press to the host activity instead of
 * choosing a flow. newInstance makes the dialog non-cancelable, so these buttons are the user's
 * only way out. The title bar is removed so only the inflated layout shows.
 */
package com.sollavel.Dialog;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.sollavel.R;

public class FlowSelectionDialog extends DialogFragment {
	public static final String TAG = FlowSelectionDialog.class.getSimpleName();
	private Button btnOneBinFile, btnTwoBinFiles, btnBackToScanPage;
	/**
	 * Codes passed to OnSelected: 1 for the first flow button and 2 for the second.
	 */
	public static int FLOW_1 = 1;
	public static int FLOW_2 = 2;

	public static interface FlowSelectionListener {
		void OnSelected(int flow);
	}

	private FlowSelectionListener flowSelectionListener;

	public static FlowSelectionDialog newInstance() {
		final FlowSelectionDialog flowSelectionDialog = new FlowSelectionDialog();
		flowSelectionDialog.setCancelable(false);
		return flowSelectionDialog;
	}

	/**
	 * Call this before the user can tap a flow button, because the click handlers call this
	 * listener directly.
	 */
	public void setListener(FlowSelectionListener flowSelectionListener) {
		this.flowSelectionListener = flowSelectionListener;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.flow_selection_dialog, null, false);
		btnOneBinFile = rootView.findViewById(R.id.flow_1_select_button);
		btnTwoBinFiles = rootView.findViewById(R.id.flow_2_select_button);
		btnBackToScanPage = rootView.findViewById(R.id.back_to_scan_page_button);

		btnOneBinFile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				flowSelectionListener.OnSelected(FLOW_1);
				dismiss();
			}
		});
		btnTwoBinFiles.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				flowSelectionListener.OnSelected(FLOW_2);
				dismiss();
			}
		});
		btnBackToScanPage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hands the press to the host activity's back handling instead of dismissing the
				// dialog. What happens next depends on that activity.
				getActivity().onBackPressed();
			}
		});
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
