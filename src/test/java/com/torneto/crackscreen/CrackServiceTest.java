/*
 * Drives CrackScreenService for each way of showing the crack: a touch on EmptyActivity, a shake
 * of the accelerometer and a delay. The service works on its own looper, so each step idles that
 * looper, and overlays are read back from the shadow window manager. Choices are either saved
 * through AppPrefs and sent by the main screen's Start button, or put straight into the start
 * intent. Later tests check the overlay's size in portrait, landscape and on a narrow screen, and
 * the error shown when no window may be added.
 */
package com.torneto.crackscreen;

import static com.torneto.crackscreen.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerImpl;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;

/** The crack service's three triggers and rotation. */
@RunWith(RobolectricTestRunner.class)
public class CrackServiceTest {
  private ServiceController<CrackScreenService> controller;
  /**
   * The service's private looper, fetched after each start so deliver and accelerometer can run
   * its queued work.
   */
  private Looper looper;

  @Before
  public void setUp() throws Exception {
    resetBilling();
    // ShadowMediaPlayer needs media info for a data source before it can play it; this gives the
    // smash sound a length of 100 ms and no preparation delay.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.torneto.crackscreen/" + R.raw.smash),
        new ShadowMediaPlayer.MediaInfo(100, 0));
    // Without an accelerometer registered, getDefaultSensor finds none for the shake mode to
    // listen to.
    shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
  }

  @After
  public void tearDown() {
    // The overlay is static: each test removes its own.
    if (controller != null) {
      controller.destroy();
    }
  }

  private static SensorManager sensors() {
    return (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
  }

  /** Saves the choices as the main screen does and takes the intent that its Start button sends. */
  private static Intent mainScreenStart(int type, int image, int seconds, boolean sound) {
    AppPrefs.setInitType(app(), type);
    AppPrefs.setImageIndex(app(), image);
    AppPrefs.setInitTypeTime(app(), seconds);
    AppPrefs.setPlaySound(app(), sound);
    Intent start = startFromMainScreen(mainScreen());
    // Clears what the main screen started, so getNextStartedActivity later returns only what the
    // service starts.
    shadowOf((Application) app()).clearNextStartedActivities();
    return start;
  }

  private static Intent plainStart(int type, int image) {
    // Only the mode and the image index; delay, sound and the other choices are not set.
    return new Intent(app(), CrackScreenService.class).putExtra("INIT_TYPE", type).putExtra("IMAGE_SELECTED", image);
  }

  private CrackScreenService start(Intent intent) throws Exception {
    // Start id 1 for the first command; deliver uses 2 for later ones on the same service.
    controller = Robolectric.buildService(CrackScreenService.class, intent).create().startCommand(0, 1);
    looper = serviceLooper(controller.get());
    shadowOf(looper).idle();
    return controller.get();
  }

  private void deliver(Intent intent) {
    controller.withIntent(intent).startCommand(0, 2);
    shadowOf(looper).idle();
  }

  private static ImageView crackImage() {
    List<View> overlays = overlays();
    assertEquals(1, overlays.size());
    return overlays.get(0).findViewById(R.id.iv_break);
  }

  private static void assertShows(ImageView image, int glass, boolean visible) {
    assertEquals(glass, shadowOf(image.getDrawable()).getCreatedFromResId());
    // Hidden is expected as INVISIBLE, not GONE.
    assertEquals(visible ? View.VISIBLE : View.INVISIBLE, image.getVisibility());
  }

  private void accelerometer(float x, float y, float z) {
    SensorEvent event = SensorEventBuilder.newBuilder(sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] {x, y, z}).build();
    // Idling the service looper afterwards runs any work the listener posted there.
    shadowOf(sensors()).sendSensorEventToListeners(event);
    shadowOf(looper).idle();
  }

  private static boolean soundPlayed(CrackScreenService service) {
    // player is a field of the service; STARTED means start was called on it.
    return shadowOf(service.player).getState() == ShadowMediaPlayer.State.STARTED;
  }

  @Test
  public void touchOnTheEmptyActivityRevealsTheCrackWithSound() throws Exception {
    // Mode 0 with image 3, five seconds and sound on.
    CrackScreenService service = start(mainScreenStart(0, 3, 5, true));
    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertEquals(app().getString(R.string.remove_screen_not), shadowOf(notification).getContentText().toString());
    // The notification's tap intent carries BREAK_DONE, which LoadingActivity passes on to
    // MainActivity.
    assertTrue(shadowOf(notification.contentIntent).getSavedIntent().getBooleanExtra("BREAK_DONE", false));
    // Most recent first: EmptyActivity after the home screen.
    Intent empty = shadowOf((Application) app()).getNextStartedActivity();
    assertEquals(EmptyActivity.class.getName(), empty.getComponent().getClassName());
    assertTrue(shadowOf((Application) app()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    ImageView image = crackImage();
    // Mode 0 adds the overlay at once but keeps the crack hidden until the touch.
    assertShows(image, R.drawable.glass3, false);

    EmptyActivity touched = Robolectric.buildActivity(EmptyActivity.class, empty).setup().get();
    // A single ACTION_DOWN at (10, 10) is the touch; no move or up events follow.
    touched.findViewById(R.id.layout_emptyactivity).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
    assertTrue(touched.isFinishing());
    // The service intent started by the finishing EmptyActivity goes to the running service as a
    // second command.
    deliver(shadowOf(touched).getNextStartedService());
    // Same ImageView: the reveal changes the existing overlay instead of adding another.
    assertSame(image, crackImage());
    assertShows(image, R.drawable.glass3, true);
    assertTrue(soundPlayed(service));
  }

  @Test
  public void shakeRevealsTheCrackOnce() throws Exception {
    CrackScreenService service = start(mainScreenStart(1, 1, 5, false));
    ImageView image = crackImage();
    // The first reading leaves the crack hidden; it gives the next reading something to differ
    // from.
    accelerometer(0f, 9.8f, 0f);
    assertShows(image, R.drawable.glass1, false);
    // From (0, 9.8, 0) to (6, 2, 3) every axis moves, by 6, 7.8 and 3.
    accelerometer(6f, 2f, 3f);
    assertShows(image, R.drawable.glass1, true);
    assertFalse(soundPlayed(service));
  }

  @Test
  public void shakeNeedsAChangeAboveNineAndPausesForOneAndAHalfSeconds() throws Exception {
    start(plainStart(1, 0));
    accelerometer(0f, 9.8f, 0f);
    // Only z changes, by 8.9, below the nine in the test's name, so nothing shows.
    accelerometer(0f, 9.8f, 8.9f);
    assertShows(crackImage(), R.drawable.glass0, false);
    accelerometer(6f, 2f, 3f);
    assertShows(crackImage(), R.drawable.glass0, true);

    // A new start command hides the crack again; the shake right after it falls in the pause and
    // is ignored.
    deliver(plainStart(1, 0));
    accelerometer(0f, 9.8f, 0f);
    accelerometer(6f, 2f, 3f);
    assertShows(crackImage(), R.drawable.glass0, false);
    // The pause is measured in real time: only this sleep of 1600 ms, just over one and a half
    // seconds, lets the next shake count.
    Thread.sleep(1600);
    accelerometer(0f, 9.8f, 0f);
    accelerometer(6f, 2f, 3f);
    assertShows(crackImage(), R.drawable.glass0, true);
  }

  @Test
  public void revealKeepsTheEarlierImageAndMode() throws Exception {
    start(plainStart(1, 4));
    ImageView image = crackImage();
    // The reveal command carries another mode and image, which the test expects to be ignored.
    deliver(new Intent(app(), CrackScreenService.class).putExtra("SHOW_and_shake", true)
        .putExtra("INIT_TYPE", 2).putExtra("IMAGE_SELECTED", 0));
    // Fifteen seconds of looper time would let a delayed show from mode 2 run if the command had
    // started one.
    shadowOf(looper).idleFor(Duration.ofSeconds(15));
    assertSame(image, crackImage());
    // Still glass4, from image 4 of the first start.
    assertShows(image, R.drawable.glass4, true);
  }

  @Test
  public void delayShowsTheCrackAfterTheChosenSeconds() throws Exception {
    // Mode 2, image 2, a three-second delay and sound on.
    CrackScreenService service = start(mainScreenStart(2, 2, 3, true));
    shadowOf(looper).idleFor(Duration.ofSeconds(2));
    // In delay mode nothing is added to the window manager before the time is up.
    assertTrue(overlays().isEmpty());
    shadowOf(looper).idleFor(Duration.ofSeconds(1));
    assertShows(crackImage(), R.drawable.glass2, true);
    assertTrue(soundPlayed(service));
  }

  @Test
  public void stoppingTheServiceDuringTheDelayCancelsTheCrack() throws Exception {
    start(mainScreenStart(2, 2, 3, true));
    controller.destroy();
    try {
      // Idling past the three seconds would run the delayed show if it were still queued.
      shadowOf(looper).idleFor(Duration.ofSeconds(5));
    } catch (IllegalStateException threadEnded) {
      // The stopped service's thread has quit.
    }
    assertTrue(overlays().isEmpty());
  }

  /** Refuses every window, as the system does without the overlay permission. */
  @Implements(value = WindowManagerImpl.class, isInAndroidSdk = false)
  public static class RefusingWindowManager extends ShadowWindowManagerImpl {
    @Implementation
    @Override
    public void addView(View view, ViewGroup.LayoutParams params) {
      // BadTokenException is what addView throws when a window may not be added.
      throw new WindowManager.BadTokenException();
    }
  }

  @Test
  @Config(shadows = RefusingWindowManager.class)
  public void aRefusedOverlayOnAScreenWithANavigationBarShowsTheError() throws Exception {
    // A real height of 520 above the 470 of the usable screen leaves 50 pixels for a navigation
    // bar.
    shadowOf(ShadowDisplay.getDefaultDisplay()).setRealHeight(520);
    start(plainStart(0, 0));
    // The toast is read after idling the main looper, where work posted to the main thread runs.
    idleMain();
    assertEquals(app().getString(R.string.service_error), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void rotationRefitsTheOverlay() throws Exception {
    CrackScreenService service = start(plainStart(0, 0));
    ViewGroup.LayoutParams tall = overlays().get(0).getLayoutParams();
    // 320x470 screen, 108x192 image: the width fits and the height overflows.
    assertEquals(320, tall.width);
    // Width 320 sets the scale: 192 × 320 / 108 ≈ 568.9, and the expected height is 568.
    assertEquals(568, tall.height);

    // +land switches the qualifiers to landscape, and the changed configuration is then passed to
    // the service.
    RuntimeEnvironment.setQualifiers("+land");
    service.onConfigurationChanged(app().getResources().getConfiguration());
    shadowOf(looper).idle();
    ViewGroup.LayoutParams wide = overlays().get(0).getLayoutParams();
    assertEquals(568, wide.width);
    assertEquals(568, wide.height);
    // Both sides are 568, the long side of the portrait fit, so the image turned by 270 degrees
    // fits the same box.
    assertEquals(270f, crackImage().getRotation(), 0f);
  }

  @Test
  @Config(qualifiers = "w300dp-h640dp")
  public void aScreenNarrowerThanTheImageFitsTheHeight() throws Exception {
    start(plainStart(0, 0));
    ViewGroup.LayoutParams params = overlays().get(0).getLayoutParams();
    // Height 640 sets the scale here: 108 × 640 / 192 = 360, wider than the 300 dp screen.
    assertEquals(360, params.width);
    assertEquals(640, params.height);
    assertEquals(0f, crackImage().getRotation(), 0f);
  }
}
