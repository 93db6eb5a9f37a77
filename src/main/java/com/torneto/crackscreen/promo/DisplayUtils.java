/*
 * Static queries read screen sizes in dp from the current configuration and check whether a
 * package is installed, while the shared instance opens another app or its store page. openApp
 * tries pkg, then altPkg, and falls back to openStoreLink when neither has a launch intent.
 */
package com.torneto.crackscreen.promo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class DisplayUtils {
  private static DisplayUtils instance;

  public static DisplayUtils getInstance(Context context) {
    // Created lazily on the first call and held in the static field afterwards.
    if (instance == null) {
      instance = new DisplayUtils();
    }
    return instance;
  }

  public static int getSmallestWidthDp(Context context) {
    // The smaller of width and height, so it stays the same when the screen rotates.
    return context.getResources().getConfiguration().smallestScreenWidthDp;
  }

  public static int getScreenWidthDp(Context context) {
    return context.getResources().getConfiguration().screenWidthDp;
  }

  public static boolean isAppInstalled(String packageName, Context context) {
    try {
      context.getPackageManager().getPackageInfo(packageName, 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  /**
   * Opens the store page of pkg in the store app, or on the web when nothing handles the store
   * link.
   */
  public void openStoreLink(Activity activity, String pkg, String altPkg) {
    try {
      // The market scheme is handled by an installed store app; with none, startActivity throws
      // ActivityNotFoundException.
      activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
    } catch (ActivityNotFoundException e) {
      activity.startActivity(new Intent(Intent.ACTION_VIEW,
        Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
    }
  }

  /**
   * Launches pkg, or altPkg, whichever is installed; otherwise opens the store page of pkg.
   */
  public void openApp(Activity activity, String pkg, String altPkg) {
    PackageManager pm = activity.getPackageManager();
    // Null when the package is not installed or has no launcher activity.
    Intent launch = pm.getLaunchIntentForPackage(pkg);
    if (launch == null) {
      launch = pm.getLaunchIntentForPackage(altPkg);
    }
    if (launch != null) {
      activity.startActivity(launch);
    } else {
      openStoreLink(activity, pkg, altPkg);
    }
  }
}
