package com.talnevik.ota_library.Tools;

import android.os.Handler;
import android.os.Looper;

/**
 * A hidden-menu challenge: the menu must be opened `times` times within `seconds` of the first
 * opening. start() counts the first opening and each counting() adds one. Success or Failed ends
 * the challenge, so the next opening starts a new one.
 */
public class KakushiWaza {

    public interface KakushiWazaListener {
        void Success();

        void Failed();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private KakushiWazaListener listener;
    private boolean started = false;
    private int times;
    private int count;

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            started = false;
            listener.Failed();
        }
    };

    public void start(int times, int seconds, KakushiWazaListener listener) {
        this.times = times;
        this.listener = listener;
        this.count = 0;
        started = true;
        handler.postDelayed(timeout, seconds * 1000L);
        counting();
    }

    public boolean isStarted() {
        return started;
    }

    public void counting() {
        if (!started) return;
        if (++count >= times) {
            handler.removeCallbacks(timeout);
            started = false;
            listener.Success();
        }
    }
}
