/*
 * Checks the rating dialog, the store links and the row of promo icons on MainActivity. Installed
 * packages are faked through the shadow package manager. The rotation state is seeded before the
 * screen is built by writing the last rotation time into the shared preferences file and saving an
 * index through PromoRotator, so the icons chosen on opening can be predicted.
 */
package com.torneto.crackscreen;

import static com.torneto.crackscreen.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.torneto.crackscreen.promo.DisplayUtils;
import com.torneto.crackscreen.promo.PromoRotator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

/** Rating, and the promo icons. */
@RunWith(RobolectricTestRunner.class)
public class PromoTest {
  @Before
  public void setUp() throws Exception {
    resetBilling();
  }

  /**
   * Gives the drawable resource the icon's image was created from, for comparison with appIcon.
   */
  private static int iconRes(MainActivity main, int icon) {
    return shadowOf(((ImageView) main.findViewById(icon)).getDrawable()).getCreatedFromResId();
  }

  /**
   * Looks up the apps_N drawable by name; getIdentifier gives 0 when no such drawable exists.
   */
  private static int appIcon(int appIndex) {
    return app().getResources().getIdentifier("apps_" + appIndex, "drawable", app().getPackageName());
  }

  private static ShadowPackageManager packages() {
    return shadowOf(app().getPackageManager());
  }

  /**
   * A launchable package also gets a launcher activity registered for an ACTION_MAIN,
   * CATEGORY_LAUNCHER intent limited to that package, the query a launch-intent lookup makes.
   */
  private static void install(String pkg, boolean launchable) {
    PackageInfo info = new PackageInfo();
    info.packageName = pkg;
    packages().installPackage(info);
    if (launchable) {
      ResolveInfo launcher = new ResolveInfo();
      launcher.activityInfo = new ActivityInfo();
      launcher.activityInfo.packageName = pkg;
      launcher.activityInfo.name = pkg + ".Main";
      packages().addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), launcher);
    }
  }

  /**
   * Marks the last rotation as millisAgo before now and stores the index, so the next screen
   * decides from these values whether to rotate.
   */
  private static void lastRotation(long millisAgo, int index) {
    app().getSharedPreferences("addghosttophoto.shared.name", 0).edit()
        .putLong("addghosttophoto.othergamesrotationtime", System.currentTimeMillis() - millisAgo).commit();
    PromoRotator.saveRotationIndex(app(), index);
  }

  @Test
  public void rateNowMarksTheAppRatedAndOpensItsStorePage() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class,
        new Intent(app(), MainActivity.class).putExtra("BREAK_DONE", true)).setup().get();
    // With the BREAK_DONE extra, the latest dialog's positive button marks the app rated and opens
    // its market page.
    click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
    assertTrue(AppPrefs.isAppRated(app()));
    Intent store = shadowOf(main).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    assertEquals(Uri.parse("market://details?id=com.torneto.crackscreen"), store.getData());
  }

  @Test
  public void storeLinkFallsBackToTheWebPage() {
    MainActivity main = mainScreen();
    // With activity checking on, starting an intent that nothing resolves fails, so the market
    // link fails and only the web page registered below can open.
    shadowOf((Application) app()).checkActivities(true);
    Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.torneto.addghost"));
    ResolveInfo browser = new ResolveInfo();
    browser.activityInfo = new ActivityInfo();
    browser.activityInfo.packageName = "com.example.browser";
    browser.activityInfo.name = "com.example.browser.Main";
    packages().addResolveInfoForIntent(web, browser);
    // The expected web URL is built from the first package name.
    DisplayUtils.getInstance(main).openStoreLink(main, "com.torneto.addghost", "com.sam.addghost");
    assertEquals(web.getData(), shadowOf(main).getNextStartedActivity().getData());
  }

  @Test
  public void promoIconsSkipInstalledAppsAndOpenTheirApp() {
    // Installed but with no launcher, this app still counts as installed and is skipped, so og_0
    // shows apps_12.
    install("com.just4funmobile.donthugme", false);
    MainActivity main = mainScreen();
    assertEquals(appIcon(12), iconRes(main, R.id.og_0));
    for (int icon : ICONS) {
      assertEquals(View.VISIBLE, main.findViewById(icon).getVisibility());
    }

    // Before the promoted app is installed, a click opens its market page; after a launchable
    // install, the same icon starts the app itself.
    main.findViewById(R.id.og_0).performClick();
    assertEquals(Uri.parse("market://details?id=com.torneto.butterflyinphone"), shadowOf(main).getNextStartedActivity().getData());
    install("com.torneto.butterflyinphone", true);
    main.findViewById(R.id.og_0).performClick();
    assertEquals("com.torneto.butterflyinphone", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
  }

  @Test
  public void iconsRotateAfterTwoMinutesAndTheIndexWraps() {
    // One minute after the last rotation nothing moves, and index 0 shows apps_210.
    lastRotation(60 * 1000, 0);
    assertEquals(appIcon(210), iconRes(mainScreen(), R.id.og_0));
    // Three minutes after, the icons rotate: og_0 shows apps_201 and the saved index goes from 0
    // to 8.
    lastRotation(3 * 60 * 1000, 0);
    assertEquals(appIcon(201), iconRes(mainScreen(), R.id.og_0));
    assertEquals(8, PromoRotator.getRotationIndex(app()));
    // From 14 the next index wraps back to 0, and og_0 shows apps_210 again.
    lastRotation(3 * 60 * 1000, 14);
    assertEquals(appIcon(210), iconRes(mainScreen(), R.id.og_0));
    assertEquals(0, PromoRotator.getRotationIndex(app()));
  }

  @Test
  public void aVisibleIconShakesEveryFiveSeconds() throws Exception {
    MainActivity main = mainScreen();
    // Real time passes beyond the five-second period before idleMain runs the pending main-thread
    // work; an animation on any icon counts.
    Thread.sleep(5500);
    idleMain();
    int shaking = 0;
    for (int icon : ICONS) {
      shaking += shadowOf((View) main.findViewById(icon)).getAnimations().size();
    }
    assertTrue(shaking > 0);
  }
}
