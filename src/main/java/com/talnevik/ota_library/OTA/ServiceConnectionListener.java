/*
 * Callbacks for a service becoming connected and becoming disconnected.
 */
package com.talnevik.ota_library.OTA;

public interface ServiceConnectionListener {
    void onServiceConnected();

    void onServiceDisconnected();
}
