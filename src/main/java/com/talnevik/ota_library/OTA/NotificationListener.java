/*
 * Takes notification texts; OTA_Main sends progress as a percentage such as 07%.
 */
package com.talnevik.ota_library.OTA;

public interface NotificationListener {
    void ModifyTitle(CharSequence title);

    void SetAndShow(CharSequence title, CharSequence text);

    void SetProgress(String PercentProgress);
}
