/*
 * Stand-in for the ad network's banner, which cannot be had here: loadAd puts a plain strip that
 * says it is an ad banner at the bottom of the activity. No ad is requested.
 */
package com.torneto.crackscreen.houseads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torneto.crackscreen.R;

public class BannerAdHelper {
  private final Activity activity;
  private String adUnitId;
  /**
   * banner is null until loadAd runs and again after destroy; setVisibility and destroy check it
   * before use.
   */
  private TextView banner;

  public BannerAdHelper(Activity activity) {
    this.activity = activity;
  }

  public void setAdUnitId(String adUnitId) {
    this.adUnitId = adUnitId;
  }

  public void loadAd() {
    if (banner == null) {
      banner = new TextView(activity);
      // String concatenation turns a null adUnitId into the text null, as when setAdUnitId was
      // never called.
      banner.setText(activity.getString(R.string.ad_banner) + " (" + adUnitId + ")");
      banner.setGravity(Gravity.CENTER);
      banner.setTextColor(Color.BLACK);
      banner.setBackgroundColor(Color.LTGRAY);
      // addContentView lays the strip over the existing content; gravity BOTTOM in the FrameLayout
      // params pins it to the bottom edge at its wrapped height.
      activity.addContentView(banner, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }
  }

  public void setVisibility(int visibility) {
    if (banner != null) {
      banner.setVisibility(visibility);
    }
  }

  public void destroy() {
    if (banner != null) {
      ((ViewGroup) banner.getParent()).removeView(banner);
      // Clearing the field lets a later loadAd build and add a new strip.
      banner = null;
    }
  }
}
