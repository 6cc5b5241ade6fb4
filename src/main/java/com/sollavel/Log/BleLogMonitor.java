package com.sollavel.Log;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Records the system log into TalnevikLogWriter's file while startRecoringFlag is on. The state
 * is static, so the instance the scan screen keeps steers the running service.
 */
public class BleLogMonitor extends Service {
    private static final String TAG = BleLogMonitor.class.getSimpleName();
    public static boolean startRecoringFlag = false;
    private static final TalnevikLogWriter writer = new TalnevikLogWriter();
    private Thread reader;

    public void setFileName(String fileName) {
        writer.setFileName(fileName);
    }

    public void setStartRecoringFlag(boolean flag) {
        startRecoringFlag = flag;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (reader == null) {
            reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    record();
                }
            });
            reader.setDaemon(true);
            reader.start();
        }
        return START_STICKY;
    }

    private void record() {
        try {
            Process logcat = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "time"});
            BufferedReader lines = new BufferedReader(new InputStreamReader(logcat.getInputStream()));
            String line;
            while ((line = lines.readLine()) != null) {
                // The writer echoes each line to the log under this tag; those are not recorded.
                writer.setSwitchFlag(startRecoringFlag);
                if (startRecoringFlag && !line.contains(TAG)) {
                    writer.i(TAG, line);
                }
            }
        } catch (Exception e) {
            android.util.Log.w(TAG, "The system log cannot be read: " + e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
