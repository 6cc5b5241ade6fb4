/*
 * Receives OTA_Main's error reports: a numeric code and its message.
 */
package com.talnevik.ota_library.OTA;

public interface ErrorReportListener {
    void ErrorReport(int errorCode, String message);
}
