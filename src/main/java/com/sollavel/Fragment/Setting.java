/*
 * Lets the user view and edit three UUIDs, each shown as four characters, and store them through
 * UuidManager. onCreateView inflates the layout, sizes the two buttons to half the device width
 * and installs a layout listener that hides them while the view is much shorter than the window.
 * onActivityCreated then fills the three fields from the stored values and wires the buttons, so
 * it relies on the views found in onCreateView. Default refills the fields from a new Uuid without
 * saving; Save checks that each field holds four characters, appends UUID_TAIL to each to make a
 * full UUID string, saves all three and shows a result dialog.
 */
package com.sollavel.Fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.talnevik.ota_library.OTA.Uuid;
import com.talnevik.ota_library.OTA.UuidManager;
import com.sollavel.Dialog.ErrorDialog;
import com.sollavel.R;
import com.sollavel.Utils;

import java.util.UUID;

/**
 * A simple {@link Fragment} subclass. Use the {@link Setting#newInstance}
 * factory method to create an instance of this fragment.
 */
public class Setting extends Fragment
{
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Everything of a UUID after its first group; Save appends it to each four-character field
     * before parsing.
     */
    private static final String UUID_TAIL = "-0000-1000-8000-00805f9b34fb";
    private String mParam1;
    private String mParam2;

    /**
     * Each field holds the last four characters of the first group of one UUID; Save requires
     * exactly four in every field.
     */
    private EditText service,resp,write;
    private Button defaultBtn,saveBtn;
    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener;

    public Setting()
    {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment Setting.
     */
    public static Setting newInstance(String param1, String param2)
    {
        // The framework keeps the arguments Bundle when it recreates the fragment, so onCreate
        // reads the parameters back from there rather than from fields.
        Setting fragment = new Setting();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_setting,container,false);
        service = view.findViewById(R.id.update_code_service);
        resp = view.findViewById(R.id.resp_indication_characteristic);
        write = view.findViewById(R.id.write_code_request_charateristic);
        defaultBtn = view.findViewById(R.id.setdefault);
        saveBtn = view.findViewById(R.id.save);
        // Each button gets half the width returned by Utils.getDeviceWidth, so the pair shares one
        // row; with a width of 1080 each is 540 wide.
        defaultBtn.setLayoutParams(new LinearLayout.LayoutParams(Utils.getDeviceWidth(getActivity())/2,ViewGroup.LayoutParams.MATCH_PARENT));
        saveBtn.setLayoutParams(new LinearLayout.LayoutParams(Utils.getDeviceWidth(getActivity())/2,ViewGroup.LayoutParams.MATCH_PARENT));
        keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override public void onGlobalLayout()
            {
                // Hide the buttons while the soft keyboard takes up a large part of the screen
                View rootView = view.getRootView();
                // The gap between the root and this fragment's view is compared with a third of
                // the root height: root 1920 and view 1000 give 920, above 640, so the buttons
                // hide; a view of 1700 gives 220 and they show again.
                int heightDiff = rootView.getHeight() - view.getHeight();
                if (heightDiff > rootView.getHeight() / 3)
                {
                    defaultBtn.setVisibility(View.INVISIBLE);
                    saveBtn.setVisibility(View.INVISIBLE);
                } else
                {
                    defaultBtn.setVisibility(View.VISIBLE);
                    saveBtn.setVisibility(View.VISIBLE);
                }
            }
        };
        // Added on every onCreateView and removed in onDestroyView, so each view instance carries
        // one listener.
        view.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
        return view;
    }

    @Override public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Reads the stored UUIDs; this runs after onCreateView, whose fields it fills.
        UuidManager uuidManager = new UuidManager(getActivity());
        Uuid uuid = uuidManager.get();
        // UUID.toString gives hex groups of 8-4-4-4-12; split takes the first group of eight and
        // substring(4) keeps its last four, so 0000abcd-... shows as abcd.
        service.setText(uuid.getUUID_UPDATE_CODE_SERVICE().toString().split("-")[0].substring(4));
        resp.setText(uuid.getUUID_RESP_INDICATION_CHARACTERISTIC().toString().split("-")[0].substring(4));
        write.setText(uuid.getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC().toString().split("-")[0].substring(4));

        defaultBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                // Only the fields change here; nothing is stored until Save is pressed.
                Uuid uuid = new Uuid();
                service.setText(uuid.getUUID_UPDATE_CODE_SERVICE().toString().split("-")[0].substring(4));
                resp.setText(uuid.getUUID_RESP_INDICATION_CHARACTERISTIC().toString().split("-")[0].substring(4));
                write.setText(uuid.getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC().toString().split("-")[0].substring(4));
            }
        });

        saveBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                // Only length is checked here; whether the text parses is left to UUID.fromString.
                if (service.getText().toString().length() == 4 && resp.getText().toString().length() == 4 && write.getText().toString().length() == 4)
                {
                    // A new Uuid is filled with all three values and saved as a whole through a
                    // fresh UuidManager bound to the activity.
                    Uuid uuid = new Uuid();
                    uuid.setUUID_UPDATE_CODE_SERVICE(UUID.fromString(service.getText().toString() + UUID_TAIL));
                    uuid.setUUID_RESP_INDICATION_CHARACTERISTIC(UUID.fromString(resp.getText().toString() + UUID_TAIL));
                    uuid.setUUID_WRITE_CODE_REQUEST_CHARACTERISTIC(UUID.fromString(write.getText().toString() + UUID_TAIL));
                    new UuidManager(getActivity()).save(uuid);
                    // Both dialogs are shown on the activity's own FragmentManager and do nothing
                    // when dismissed.
                    ErrorDialog.newInstance(new ErrorDialog.onOneClickListener()
                    {
                        @Override public void onDismiss()
                        {

                        }
                    }, R.string.dialog_save_successfully, true).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                } else
                {
                    ErrorDialog.newInstance(new ErrorDialog.onOneClickListener()
                    {
                        @Override public void onDismiss()
                        {

                        }
                    }, R.string.dialog_error_uuid, true).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                }
            }
        });
    }

    @Override public void onDestroyView()
    {
        // The listener sits in the window's tree observer, which outlives this view.
        getView().getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
        super.onDestroyView();
    }

    @Override public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override public void onDetach()
    {
        super.onDetach();
    }


}
