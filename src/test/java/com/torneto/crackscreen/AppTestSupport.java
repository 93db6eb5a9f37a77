/*
 * Static helpers the app's Robolectric tests share: they reset state that outlives a test, build
 * MainActivity, drive dialogs, and reach into CrackScreenService and the window manager through
 * reflection and shadows. Clicks idle the main looper afterwards, so work they post has run before
 * the test looks.
 */
package com.torneto.crackscreen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.android.billingclient.api.BillingClient;
import com.torneto.crackscreen.billing.BillingManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Shared steps of the app's tests. */
final class AppTestSupport {
  static final String REMOVE_ADS_SKU = "com.just4funmobile.crackscreen.purchase.removeads";
  static final int[] ICONS = {R.id.og_0, R.id.og_1, R.id.og_2, R.id.og_3, R.id.og_4, R.id.og_5, R.id.og_6, R.id.og_7};

  private AppTestSupport() {
  }

  static Context app() {
    return RuntimeEnvironment.getApplication();
  }

  /** Singletons live on between tests of one run: each test starts with a new billing connection and an empty store. */
  static void resetBilling() throws Exception {
    Field instance = BillingManager.class.getDeclaredField("instance");
    instance.setAccessible(true);
    // A static field is set with a null target, as it belongs to no instance.
    instance.set(null, null);
    // Clears what earlier tests gave the billing client, such as an owned purchase.
    BillingClient.reset();
  }

  static MainActivity mainScreen() {
    // setup runs create, start, postCreate, resume and visible, so the screen is ready for clicks.
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  static void idleMain() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  static AlertDialog latestDialog() {
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  static void click(AlertDialog dialog, int which) {
    // performClick runs the button's listener; idling afterwards lets posted work, such as the
    // dialog dismissing, finish.
    dialog.getButton(which).performClick();
    idleMain();
  }

  static String message(AlertDialog dialog) {
    return shadowOf(dialog).getMessage().toString();
  }

  /** Start with the overlay permission granted; returns the service intent that dialog 0's button starts. */
  static Intent startFromMainScreen(MainActivity main) {
    ShadowSettings.setCanDrawOverlays(true);
    main.findViewById(R.id.button_start).performClick();
    click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
    // Pressing the dialog's button is expected to finish the main screen as it starts the service.
    assertTrue(main.isFinishing());
    // Returns the intent passed to startService, or null if the activity started none.
    return shadowOf(main).getNextStartedService();
  }

  static Looper serviceLooper(CrackScreenService service) throws Exception {
    // looper is a private field of the service; reading it lets tests idle the service's own
    // thread rather than the main one.
    Field looper = CrackScreenService.class.getDeclaredField("looper");
    looper.setAccessible(true);
    return (Looper) looper.get(service);
  }

  /** The crack overlays that are added to the window manager now. */
  static List<View> overlays() {
    WindowManager wm = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
    List<View> overlays = new ArrayList<>();
    for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
      // Only views holding iv_break count, so dialogs and toasts in the same window manager are
      // left out.
      if (view.findViewById(R.id.iv_break) != null) {
        overlays.add(view);
      }
    }
    return overlays;
  }
}
