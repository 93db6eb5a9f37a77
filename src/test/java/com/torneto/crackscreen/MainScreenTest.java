/*
 * Drives MainActivity under Robolectric and checks how saved preferences show on the main screen
 * and flow into the intent that starts CrackScreenService. A child screen is opened by clicking a
 * main-screen button and reading the started-for-result request from the activity's shadow. The
 * child is then built from that same intent, and its result is handed back through receiveResult,
 * so the main activity's own result handling saves the choice. Preferences are written through
 * AppPrefs before mainScreen() is called, because the screen shows them as soon as it opens.
 * Overlay permission is faked with the static ShadowSettings flag.
 */
package com.torneto.crackscreen;

import static com.torneto.crackscreen.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** The main screen, sound, image, trigger and Start. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
  @Before
  public void setUp() throws Exception {
    // The only per-test setup; preferences need no clearing because Robolectric gives each test a
    // fresh application.
    resetBilling();
  }

  @Test
  public void mainScreenShowsSavedChoicesAdsAndStopsTheService() {
    // Type 2 is the timed trigger, so with 30 seconds the button label carries the time, as in the
    // text expected below.
    AppPrefs.setInitType(app(), 2);
    AppPrefs.setInitTypeTime(app(), 30);
    AppPrefs.setPlaySound(app(), false);
    MainActivity main = mainScreen();

    assertEquals("Start after time\n(30 sec)", ((Button) main.findViewById(R.id.button2)).getText().toString());
    assertFalse(((CheckBox) main.findViewById(R.id.checkBox1)).isChecked());
    for (int icon : ICONS) {
      assertEquals(View.VISIBLE, main.findViewById(icon).getVisibility());
    }
    // Right after launch the latest dialog holds info_msg, and the first-time flag is already
    // cleared.
    assertEquals(app().getString(R.string.info_msg), message(latestDialog()));
    assertFalse(AppPrefs.isFirstTime(app()));
    // With no purchase set up in this test, the remove-ads button and the house ads stay visible.
    assertEquals(View.VISIBLE, main.findViewById(R.id.button_removeAds).getVisibility());
    assertEquals(View.VISIBLE, main.findViewById(R.id.houseads_placement).getVisibility());
    ViewGroup content = main.findViewById(android.R.id.content);
    // The banner is found as the last child of the content view, not through an id.
    TextView banner = (TextView) content.getChildAt(content.getChildCount() - 1);
    assertEquals("Ad banner (banner-phone)", banner.getText().toString());
    // Opening the main screen sends a stop request for CrackScreenService, read here from the
    // shadow.
    assertEquals(CrackScreenService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void soundBoxIsSavedAndPassedToTheNextStart() {
    MainActivity main = mainScreen();
    CheckBox sound = main.findViewById(R.id.checkBox1);
    // Sound is on when nothing is saved.
    assertTrue(sound.isChecked());
    sound.performClick();
    assertFalse(AppPrefs.isPlaySound(app()));
    // The default of true means a false result can only come from the PLAYSOUND extra.
    assertFalse(startFromMainScreen(main).getBooleanExtra("PLAYSOUND", true));
  }

  /**
   * Clicking the image button must request the child with the current index, 5 when none is saved;
   * the child is built from that very intent so it sees the same extra.
   */
  private static ImageSelectionActivity openImageSelection(MainActivity main) {
    main.findViewById(R.id.button_select_image).performClick();
    IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(5, request.intent.getIntExtra("IMAGE_SELECTED", -1));
    return Robolectric.buildActivity(ImageSelectionActivity.class, request.intent).setup().get();
  }

  /**
   * The child's own intent serves as the request intent, which lets the shadow find the request
   * code recorded when the child was started before passing its result code and data to the main
   * activity.
   */
  private static void returnResult(MainActivity main, Activity child) {
    assertTrue(child.isFinishing());
    shadowOf(main).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
  }

  @Test
  public void chosenImageIsReturnedAndSaved() {
    MainActivity main = mainScreen();
    ImageSelectionActivity selection = openImageSelection(main);
    Gallery gallery = selection.findViewById(R.id.gallery1);
    // Six images; adapter position 1 shows the brake1 thumbnail, so positions match the image
    // numbers.
    assertEquals(6, gallery.getAdapter().getCount());
    ImageView thumb = (ImageView) gallery.getAdapter().getView(1, null, gallery);
    assertEquals(R.drawable.brake1_thb, shadowOf(thumb.getDrawable()).getCreatedFromResId());

    // Clicking position 2 with no view swaps the large preview to brake2 before anything is
    // returned.
    gallery.performItemClick(null, 2, 2);
    ImageView full = selection.findViewById(R.id.imageview);
    assertEquals(R.drawable.brake2, shadowOf(full.getDrawable()).getCreatedFromResId());
    selection.findViewById(R.id.button_select).performClick();
    assertEquals(Activity.RESULT_OK, shadowOf(selection).getResultCode());
    returnResult(main, selection);
    // The index reaches prefs only through the main activity's result handling in returnResult,
    // and then rides on the next start.
    assertEquals(2, AppPrefs.getImageIndex(app()));
    assertEquals(2, startFromMainScreen(main).getIntExtra("IMAGE_SELECTED", -1));
  }

  @Test
  public void backFromImageSelectionReturnsTheSelection() {
    MainActivity main = mainScreen();
    ImageSelectionActivity selection = openImageSelection(main);
    ((Gallery) selection.findViewById(R.id.gallery1)).setSelection(4);
    // Back, like the select button, returns RESULT_OK with the gallery's current selection, here
    // 4.
    selection.onBackPressed();
    assertEquals(Activity.RESULT_OK, shadowOf(selection).getResultCode());
    assertEquals(4, shadowOf(selection).getResultIntent().getIntExtra("IMAGE_SELECTED", -1));
  }

  private static InitTypeActivity openInitType(MainActivity main) {
    main.findViewById(R.id.button2).performClick();
    IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
    // Request code 2 belongs to the trigger screen; image selection is checked only by its extra.
    assertEquals(2, request.requestCode);
    return Robolectric.buildActivity(InitTypeActivity.class, request.intent).setup().get();
  }

  @Test
  public void chosenTriggerIsSavedAndShownOnTheButton() {
    MainActivity main = mainScreen();
    InitTypeActivity initType = openInitType(main);
    RadioGroup group = initType.findViewById(R.id.radioGroup1);
    // With nothing saved, the trigger screen opens on the timed option with 5 seconds.
    assertEquals(R.id.radio_ontime, group.getCheckedRadioButtonId());
    assertEquals("5", ((EditText) initType.findViewById(R.id.et_inittype_time_amount)).getText().toString());

    group.check(R.id.radio_onshake);
    ((EditText) initType.findViewById(R.id.et_inittype_time_amount)).setText("45");
    // OK saves the typed time even though shake was chosen: type 1 and 45 both land in prefs, and
    // the button switches to the shake label.
    initType.findViewById(R.id.button_ok).performClick();
    returnResult(main, initType);
    assertEquals(1, AppPrefs.getInitType(app()));
    assertEquals(45, AppPrefs.getInitTypeTime(app()));
    assertEquals(app().getString(R.string.init_phone_shake), ((Button) main.findViewById(R.id.button2)).getText().toString());
  }

  @Test
  public void secondsOutsideThreeToOneHundredTwentyGiveTen() {
    MainActivity main = mainScreen();
    // Each pair is typed text and expected seconds: empty, 2 and 121 fall back to 10 with a toast,
    // while the bounds 3 and 120 pass unchanged with no toast.
    String[][] cases = {{"", "10"}, {"2", "10"}, {"121", "10"}, {"3", "3"}, {"120", "120"}};
    for (String[] c : cases) {
      // Reset per case so that a null latest toast proves this round showed none.
      ShadowToast.reset();
      // The same main screen is reused, so each round takes its own new request from the shadow.
      InitTypeActivity initType = openInitType(main);
      ((EditText) initType.findViewById(R.id.et_inittype_time_amount)).setText(c[0]);
      initType.onBackPressed();
      assertEquals(c[0], Integer.parseInt(c[1]), shadowOf(initType).getResultIntent().getIntExtra("INITTYPE_TIME_AMOUNT", -1));
      assertEquals(c[0], c[1].equals("10") ? "Please enter a time between 3 - 120 s." : null, ShadowToast.getTextOfLatestToast());
    }
  }

  @Test
  public void startAsksForTheOverlayPermissionThenStartsTheService() {
    AppPrefs.setImageIndex(app(), 3);
    AppPrefs.setInitType(app(), 0);
    MainActivity main = mainScreen();
    // The flag is static, so it is set after the screen is built and before Start is clicked.
    ShadowSettings.setCanDrawOverlays(false);
    main.findViewById(R.id.button_start).performClick();
    IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.intent.getAction());
    // 546 is the permission request code; the repeated request must use it too.
    assertEquals(546, ask.requestCode);

    // A cancelled result while overlays are still denied brings up the permission dialog, whose
    // positive button asks again.
    shadowOf(main).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
    AlertDialog denied = latestDialog();
    assertEquals(app().getString(R.string.permission_msg), message(denied));
    click(denied, DialogInterface.BUTTON_POSITIVE);
    ask = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(546, ask.requestCode);

    ShadowSettings.setCanDrawOverlays(true);
    // Overlays are allowed and the result is OK, so the crack dialog follows; info4 is its text
    // for type 0.
    shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, null);
    AlertDialog crack = latestDialog();
    assertTrue(message(crack).contains(app().getString(R.string.info4)));
    click(crack, DialogInterface.BUTTON_POSITIVE);
    // Confirming starts the service with the saved type and image, the default 5 seconds and sound
    // on, then finishes the main screen.
    Intent service = shadowOf(main).getNextStartedService();
    assertEquals(CrackScreenService.class.getName(), service.getComponent().getClassName());
    assertEquals(0, service.getIntExtra("INIT_TYPE", -1));
    assertEquals(3, service.getIntExtra("IMAGE_SELECTED", -1));
    assertEquals(5, service.getIntExtra("INITTYPE_TIME_AMOUNT", -1));
    assertTrue(service.getBooleanExtra("PLAYSOUND", false));
    assertTrue(main.isFinishing());
  }

  @Test
  public void crackDialogTellsTheChosenTrigger() {
    // Row n holds the texts expected for trigger type n; type 2 names the default 5 seconds, and
    // type 1 uses info6_again instead of info6.
    String[][] expected = {
      {app().getString(R.string.info4), app().getString(R.string.info6)},
      {app().getString(R.string.info2), app().getString(R.string.info6_again)},
      {"The screen cracks after 5 seconds.", app().getString(R.string.info6)}};
    for (int type = 0; type < 3; type++) {
      AppPrefs.setInitType(app(), type);
      MainActivity main = mainScreen();
      // Overlays are allowed, so Start goes straight to the crack dialog with no permission
      // request.
      ShadowSettings.setCanDrawOverlays(true);
      main.findViewById(R.id.button_start).performClick();
      String text = message(latestDialog());
      for (String part : expected[type]) {
        assertTrue(text, text.contains(part));
      }
    }
  }
}
