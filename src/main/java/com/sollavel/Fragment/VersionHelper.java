package com.sollavel.Fragment;

import android.app.Activity;

/**
 * Packaged helper for fragments in this package.
 */
class VersionHelper
{

    /**
     * Refresh the options menu on an Activity
     * @param activity the Activity.
     */
    static void refreshActionBarMenu(Activity activity)
    {
            // Makes the Activity rebuild its options menu before showing it again.
            activity.invalidateOptionsMenu();
    }

}
