/*
 * Posts one delayed Runnable from onCreate; when it fires, the activity copies its launch extras
 * into a new intent, starts MainActivity and finishes, so the hand-over happens once per launch.
 */
package com.torneto.crackscreen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

/**
 * Splash screen. After a short delay it starts MainActivity with the extras of the intent that
 * started it, so BREAK_DONE from the service's notification reaches MainActivity, and finishes.
 */
public class LoadingActivity extends Activity {
	private static final int SPLASH_MILLIS = 1500;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent mainIntent = new Intent(LoadingActivity.this, MainActivity.class);
				// getExtras is null when the launching intent carries none, as with the plain
				// intent that GDPRCheckActivity starts this with.
				Bundle extras = getIntent().getExtras();
				if (extras != null)
					mainIntent.putExtras(extras);
				startActivity(mainIntent);
				finish();
			}
		}, SPLASH_MILLIS);
	}
}
