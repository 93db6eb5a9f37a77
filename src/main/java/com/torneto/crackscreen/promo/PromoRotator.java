/*
 * Fills a fixed set of ImageViews with icons of promoted apps that are not installed, rotating
 * which apps come first over time. init must be called first to supply the view ids and click
 * handler. rotateAndShow reads the saved rotation index and time, advances the index by one
 * screen's worth of views when more than two minutes have passed, refreshes each item's installed
 * flag, then walks the item list from that index, wrapping around, and binds missing apps to views
 * in order. Rotation state lives in SharedPreferences, while the items array and shownItems are
 * static and shared.
 */
package com.torneto.crackscreen.promo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

public class PromoRotator {
  private static final String PREFS_NAME = "addghosttophoto.shared.name";
  private static final String KEY_OTHERGAMES_ROTATION_TIME = "addghosttophoto.othergamesrotationtime";
  private static final String KEY_OTHERGAMES_ROTATION_INDEX = "addghosttophoto.othergamesrotationindex";
  public static final int firstIndex = 0;
  // promoted apps in rotation order
  public static final PromoItem[] items = {
    new PromoItem(210),
    new PromoItem(12),
    new PromoItem(11),
    new PromoItem(6),
    new PromoItem(4),
    new PromoItem(0),
    new PromoItem(1),
    new PromoItem(10),
    new PromoItem(201),
    new PromoItem(15),
    new PromoItem(3),
    new PromoItem(20),
    new PromoItem(19),
    new PromoItem(9),
    new PromoItem(17),
    new PromoItem(22),
  };
  /**
   * Obtained in init and used by every icon's click listener.
   */
  static DisplayUtils clickHandler;
  static int[] viewIds;
  /**
   * Replaced on each rotateAndShow with the items actually bound to a view, in display order.
   */
  static ArrayList<PromoItem> shownItems;

  public static void init(Context context, int[] viewIds) {
    PromoRotator.viewIds = viewIds;
    clickHandler = DisplayUtils.getInstance(context);
  }

  public static final long getLastRotationTime(Context context) {
    SharedPreferences prf = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    // Long.MIN_VALUE means rotation has never started.
    return prf.getLong(KEY_OTHERGAMES_ROTATION_TIME, Long.MIN_VALUE);
  }

  public static final void saveRotationTime(Context context) {
    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putLong(KEY_OTHERGAMES_ROTATION_TIME, System.currentTimeMillis());
    editor.commit();
  }

  public static final int getRotationIndex(Context context) {
    SharedPreferences prf = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    return prf.getInt(KEY_OTHERGAMES_ROTATION_INDEX, 0);
  }

  public static final void saveRotationIndex(Context context, int index) {
    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putInt(KEY_OTHERGAMES_ROTATION_INDEX, index);
    editor.commit();
  }

  /**
   * Sets installed on every item in the shared array, checking the primary package and then the
   * alternate one, and returns how many have neither.
   */
  private static int countMissingApps(Context context) {
    int count = 0;
    for (int i = 0; i < items.length; i++) {
      items[i].installed = DisplayUtils.isAppInstalled(getPackageForId(items[i].appIndex), context);
      if (!items[i].installed) {
        items[i].installed = DisplayUtils.isAppInstalled(getAltPackageForId(items[i].appIndex), context);
      }
      if (!items[i].installed) {
        count++;
      }
    }
    return count;
  }

  public static void rotateAndShow(final Activity activity) {
    long lastRotationTime = getLastRotationTime(activity);
    // On the first call the clock starts now, so the first display never advances the index.
    if (lastRotationTime == Long.MIN_VALUE) {
      lastRotationTime = System.currentTimeMillis();
      saveRotationTime(activity);
    }
    int rotationIndex = getRotationIndex(activity);
    if (System.currentTimeMillis() - lastRotationTime > 2 * 60 * 1000) { // 2 minutes
      // Moves on by as many items as there are views; past the end it resets to 0 rather than
      // wrapping, e.g. with 16 items and 3 views, 12 becomes 15 but 15 becomes 0.
      rotationIndex = rotationIndex + viewIds.length;
      if (rotationIndex > items.length - 1) {
        rotationIndex = 0;
      }
      saveRotationIndex(activity, rotationIndex);
      saveRotationTime(activity);
    }
    countMissingApps(activity);  // update PromoRotator.items[].installed flag
    shownItems = new ArrayList<>();
    // Hides every slot first, so slots left without a missing app stay hidden.
    for (int i = 0; i < viewIds.length; i++) {
      ImageView item = activity.findViewById(viewIds[i]);
      item.setVisibility(View.INVISIBLE);
    }
    // Looks at each item at most once, starting at rotationIndex and wrapping to 0, stopping once
    // every view has an app.
    for (int i = 0, j = 0; i < items.length && j < viewIds.length; i++) {
      if (rotationIndex > items.length - 1) {
        rotationIndex = 0;
      }
      final PromoItem item = items[rotationIndex];
      rotationIndex++;
      if (!item.installed) {
        ImageView image = activity.findViewById(viewIds[j]);
        if (image != null) {
          shownItems.add(item);
          image.setImageResource(item.getIconResId(activity));
          image.setVisibility(View.VISIBLE);
          image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              clickHandler.openApp(activity, getPackageForId(item.appIndex),
                getAltPackageForId(item.appIndex));
            }
          });
          item.viewId = viewIds[j];
        }
        // Advances even when the view was not found, so a missing view still uses up a slot.
        j++;
      }
    }
  }

  /**
   * Returns the primary package for an app index; unknown indices give the literal string "null".
   */
  public static final String getPackageForId(int appIndex) {
    switch (appIndex) {
      case 0:
        return "com.torneto.mouseonscreen";
      case 1:
        return "com.torneto.snakeonscreen";
      case 3:
        return "com.torneto.antsonscreen";
      case 4:
        return "com.torneto.spiderinphone";
      case 6:
        return "com.torneto.firephonescreen";
      case 7:
        return "com.jut4fun.geckoinphone";
      case 8:
        return "com.torneto.virtualcola";
      case 9:
        return "com.torneto.simplevoicechanger";
      case 10:
        return "com.torneto.buginphone";
      case 11:
        return "com.torneto.lizardinphone";
      case 12:
        return "com.torneto.butterflyinphone";
      case 14:
        return "com.torneto.frogwalkingonscreen";
      case 15:
        return "com.torneto.ladybuginphone";
      case 16:
        return "com.torneto.snailinphone";
      case 17:
        return "com.torneto.flyinphone";
      case 18:
        return "com.torneto.crackscreen";
      case 19:
        return "com.torneto.addghost";
      case 20:
        return "com.torneto.snowonscreenwinter";
      case 22:
        return "com.torneto.electricthunderscreen";
      case 200:
        return "com.just4funmobile.bunnyinphone";
      case 201:
        return "com.just4funmobile.catwalksinphone";
      case 202:
        return "com.torneto.fishinphone";
      case 203:
        return "com.just4funmobile.crocodileinphone";
      case 210:
        return "com.just4funmobile.donthugme";
      default:
        return "null";
    }
  }

  /**
   * Same mapping as getPackageForId but with the second package checked for installation and
   * passed to openApp; some indices map to the same package in both.
   */
  public static final String getAltPackageForId(int appIndex) {
    switch (appIndex) {
      case 0:
        return "com.sam.mouseonscreen";
      case 1:
        return "com.torneto.snakeonscreen";
      case 3:
        return "com.torneto.earthworminphone";
      case 4:
        return "com.sam.spiderinphone";
      case 6:
        return "com.sam.firephonescreen";
      case 7:
        return "com.jut4fun.geckoinphone";
      case 8:
        return "com.sam.virtualcola";
      case 9:
        return "com.sam.simplevoicechanger";
      case 10:
        return "com.sam.buginphone";
      case 11:
        return "com.sam.lizardinphone";
      case 12:
        return "com.torneto.butterflyinphone";
      case 14:
        return "com.torneto.frogwalkingonscreen";
      case 15:
        return "com.torneto.ladybuginphone";
      case 16:
        return "com.torneto.snailinphone";
      case 17:
        return "com.sam.flyinphone";
      case 18:
        return "com.sam.crackscreen";
      case 19:
        return "com.sam.addghost";
      case 20:
        return "com.sam.snowonscreenwinter";
      case 22:
        return "com.sam.electricthunderscreen";
      case 200:
        return "com.just4funmobile.bunnyinphone";
      case 201:
        return "com.just4funmobile.catwalksinphone";
      case 202:
        return "com.torneto.fishinphone";
      case 203:
        return "com.just4funmobile.crocodileinphone";
      case 210:
        return "com.just4funmobile.donthugme";
      default:
        return "null";
    }
  }
}
