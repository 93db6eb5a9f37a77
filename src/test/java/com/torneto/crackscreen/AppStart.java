/*
 * Walks the app's launch path: each loop builds the activity named by the current intent, lets the
 * main looper run for two seconds and takes the intent that activity started. The loop stops at
 * MainActivity or when an activity starts nothing, and the assertion then requires MainActivity.
 * The main screen's view tree is printed depth first, followed by a showing dialog's title,
 * message and positive button.
 */
package com.torneto.crackscreen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * Starts the app as Android does, with Robolectric as the host: the launcher activity from the
 * PackageManager, then each activity it starts until MainActivity is up; prints the main screen.
 * Run it with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

  @Test
  public void start() throws Exception {
    Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    Activity activity;
    do {
      System.out.println("started " + intent.getComponent().getShortClassName());
      activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
          .setup().get();
      // Two seconds covers LoadingActivity's 1500 ms delay, so the splash has started MainActivity
      // before the next intent is read.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
      intent = shadowOf(activity).getNextStartedActivity();
    } while (!(activity instanceof MainActivity) && intent != null);
    assertTrue(activity instanceof MainActivity);

    System.out.println("== " + activity.getTitle() + " ==");
    print(activity.getWindow().getDecorView());
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    if (dialog != null && dialog.isShowing()) {
      System.out.println("dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage()
          + " [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
    }
  }

  private static void print(View view) {
    // A view that is not visible is skipped together with all its children, since the return comes
    // before the recursion.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView) {
      // Checkable views get [x] or [ ] after the text; other TextViews get nothing.
      String checked = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? " [x]" : " [ ]") : "";
      System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText().toString().replace('\n', ' ') + checked);
    } else if (view.getId() != View.NO_ID && !(view instanceof ViewGroup)) {
      System.out.println(view.getClass().getSimpleName() + ": " + view.getResources().getResourceEntryName(view.getId()));
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
