/*
 * Static helper that reads a package's application flags through the PackageManager to tell
 * whether the system holds it in the stopped state.
 */
package com.google.android.gms.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class b_2 {

    private b_2() {
    }

    /**
     * True when the package is installed but stopped, so a bind to it is refused. False otherwise,
     * also when it is not installed.
     */
    public static boolean a(Context context, String packageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            // FLAG_STOPPED is one bit of flags, so any other bits set do not change the answer.
            return (info.flags & ApplicationInfo.FLAG_STOPPED) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
