/*
 * Follows the app from its launcher activity through consent and the splash into MainActivity, and
 * checks what MainActivity does after a crack: stopping the service, offering the rate and
 * remove-ads dialogs, and the info dialog with or without a consent button. Tests marked de-rDE
 * run with a German locale, so GDPRCheckActivity requires consent; the others use the default
 * locale, where it does not.
 */
package com.torneto.crackscreen;

import static com.torneto.crackscreen.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.torneto.crackscreen.gdpr.GDPRCheckActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** Launch, fixing the screen from the notification, info and consent. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

  @Before
  public void setUp() throws Exception {
    resetBilling();
  }

  private static Intent launcherIntent() {
    // The manifest's launcher activity, so these tests start where the system would.
    return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
  }

  /** Follows the splash: returns the intent that LoadingActivity starts MainActivity with. */
  private static Intent throughSplash(Intent loadingIntent) {
    LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, loadingIntent).setup().get();
    // The first child of the content frame is the root of activity_loading.
    ViewGroup splash = (ViewGroup) ((ViewGroup) loading.findViewById(android.R.id.content)).getChildAt(0);
    assertTrue(splash.getChildAt(0) instanceof GradientView);
    assertTrue(splash.getChildAt(1) instanceof ImageViewCustom);
    // Nothing starts before the 1500 ms delay has passed.
    assertNull(shadowOf(loading).getNextStartedActivity());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertTrue(loading.isFinishing());
    Intent main = shadowOf(loading).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    return main;
  }

  @Test
  public void launchOutsideTheEeaGoesThroughTheSplashToTheMainScreen() {
    GDPRCheckActivity gdpr = Robolectric.buildActivity(GDPRCheckActivity.class, launcherIntent()).setup().get();
    // The default locale's country is not in the consent list, so no dialog appears.
    assertNull(latestDialog());
    Intent loading = shadowOf(gdpr).getNextStartedActivity();
    assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
    MainActivity main = Robolectric.buildActivity(MainActivity.class, throughSplash(loading)).setup().get();
    assertFalse(main.isFinishing());
  }

  @Test
  @Config(qualifiers = "de-rDE")
  public void launchInTheEeaAsksForConsentOnce() {
    GDPRCheckActivity gdpr = Robolectric.buildActivity(GDPRCheckActivity.class, launcherIntent()).setup().get();
    AlertDialog ask = latestDialog();
    assertTrue(ask.isShowing());
    // Until a button is pressed the activity starts nothing.
    assertNull(shadowOf(gdpr).getNextStartedActivity());
    // No is stored as false; the key alone is enough for the next launch to skip the question.
    click(ask, DialogInterface.BUTTON_NEGATIVE);
    assertEquals(LoadingActivity.class.getName(), shadowOf(gdpr).getNextStartedActivity().getComponent().getClassName());

    GDPRCheckActivity again = Robolectric.buildActivity(GDPRCheckActivity.class, launcherIntent()).setup().get();
    // The latest dialog is still the first one: with an answer stored no new dialog is built.
    assertSame(ask, latestDialog());
    assertNotNull(shadowOf(again).getNextStartedActivity());
  }

  @Test
  public void notificationFixesTheScreenAndOffersTheRateDialog() throws Exception {
    Intent start = new Intent(app(), CrackScreenService.class).putExtra("INIT_TYPE", 0);
    ServiceController<CrackScreenService> service = Robolectric.buildService(CrackScreenService.class, start).create().startCommand(0, 1);
    shadowOf(serviceLooper(service.get())).idle();
    assertEquals(1, overlays().size());
    // Clears the home and EmptyActivity starts so they do not mix with later ones.
    shadowOf((Application) app()).clearNextStartedActivities();

    Notification notification = shadowOf(service.get()).getLastForegroundNotification();
    Intent fix = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals("fix_crackscreen", fix.getAction());
    MainActivity main = Robolectric.buildActivity(MainActivity.class, throughSplash(fix)).setup().get();
    // MainActivity is expected to stop the service when it arrives with the notification's extras.
    assertEquals(CrackScreenService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
    // Under Robolectric a stopService request is only recorded, so the test destroys the service
    // itself to see the overlay removed.
    service.destroy();
    assertTrue(overlays().isEmpty());
    AlertDialog rate = latestDialog();
    assertEquals("Please help us!", shadowOf(rate).getTitle().toString());
  }

  private static CharSequence dialogTitleAfterBreak() {
    AlertDialog before = latestDialog();
    Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class).putExtra("BREAK_DONE", true)).setup();
    AlertDialog shown = latestDialog();
    // Null when building MainActivity showed no new dialog, found by comparing with the dialog
    // that was latest before.
    return shown == before ? null : shadowOf(shown).getTitle();
  }

  @Test
  public void afterABreakTheRateDialogComesFirstThenTheHourlyRemoveAdsOffer() {
    assertEquals("Please help us!", dialogTitleAfterBreak().toString());
    // Rate dialog shown less than 5 minutes ago: the remove-ads offer instead, then nothing for an hour.
    assertEquals(app().getString(R.string.removeads_title), dialogTitleAfterBreak().toString());
    assertEquals(app().getString(R.string.removeads_msg_without_prize), message(latestDialog()));
    assertNull(dialogTitleAfterBreak());
    // Rated: no rate dialog even after 5 minutes.
    AppPrefs.setRateDialogTime(app(), 0);
    // Rate-dialog time 0 puts the last rate dialog more than five minutes back, so only being
    // rated keeps it away.
    AppPrefs.setAppRated(app());
    // Rated and still inside the hour after the remove-ads offer, so no dialog at all.
    assertNull(dialogTitleAfterBreak());
  }

  @Test
  public void infoShowsDialog3OutsideTheEea() {
    MainActivity main = mainScreen();
    main.findViewById(R.id.button_info).performClick();
    AlertDialog info = latestDialog();
    assertEquals(app().getString(R.string.info_msg), message(info));
    // Outside the consent countries the negative button, which carries the consent choice, is not
    // shown.
    assertNotEquals(android.view.View.VISIBLE, info.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
  }

  @Test
  @Config(qualifiers = "de-rDE")
  public void consentButtonOfDialog4ResetsConsentAndRelaunches() {
    GDPRCheckActivity first = Robolectric.buildActivity(GDPRCheckActivity.class, launcherIntent()).setup().get();
    // Answering yes stores consent before the main screen opens.
    click(latestDialog(), DialogInterface.BUTTON_POSITIVE);

    MainActivity main = mainScreen();
    main.findViewById(R.id.button_info).performClick();
    AlertDialog info = latestDialog();
    assertEquals(app().getString(R.string.advertisements_consent), info.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    click(info, DialogInterface.BUTTON_NEGATIVE);
    assertTrue(main.isFinishing());
    Intent relaunch = shadowOf(main).getNextStartedActivity();
    assertEquals(GDPRCheckActivity.class.getName(), relaunch.getComponent().getClassName());
    // CLEAR_TOP drops the activities above GDPRCheckActivity if it is still in the task.
    assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

    Robolectric.buildActivity(GDPRCheckActivity.class, relaunch).setup();
    // A new dialog with the consent question shows the stored answer was cleared.
    assertNotSame(info, latestDialog());
    assertEquals(app().getString(R.string.consent_question), message(latestDialog()));
  }

  @Test
  @Config(qualifiers = "de-rDE")
  public void paidUsersGetDialog3InTheEea() throws Exception {
    // An owned remove-ads purchase is expected to drop the consent button even where consent is
    // required.
    com.android.billingclient.api.BillingClient.addOwnedPurchase(REMOVE_ADS_SKU);
    MainActivity main = mainScreen();
    main.findViewById(R.id.button_info).performClick();
    assertNotEquals(android.view.View.VISIBLE, latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
  }
}
