package com.sollavel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.sollavel.Fragment.BleDevicesList;
import com.talnevik.ota_library.Tools.Log;

/**
 * The launcher: shows the scan screen. Its preferences are static so that every screen reads and
 * writes the same settings.
 */
public class MainActivity extends FragmentActivity {
    public static SharedPreferences sharedPref;
    public static SharedPreferences.Editor editor;
    public static boolean intoUpdate = false;
    public static int enterOnce = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the fragment reads them.
        sharedPref = getPreferences(Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        Log.SetLogRecording(true);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, BleDevicesList.newInstance())
                    .commit();
        }
    }
}
