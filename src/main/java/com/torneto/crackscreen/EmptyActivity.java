/*
 * A full-screen blank screen, locked to portrait on most API levels, that swallows key presses and
 * reacts only to the first finger down. Two boolean extras read once in onCreate decide what a
 * touch does: ask CrackScreenService to show its image and shake, and/or close the activity. With
 * no extras both stay off, so touches are simply consumed.
 */
package com.torneto.crackscreen;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class EmptyActivity extends Activity implements View.OnTouchListener{
	private boolean showImage;
	private boolean finishOnTouch;
	
	
	/**
	 * Sets or clears only the given bits in the window's layout flags and leaves the rest alone;
	 * setAttributes must follow, or the edited params never reach the window.
	 */
	public static void setWindowFlag(Activity activity, final int bits, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.empty_activity);
		
		//translucent status bar
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true);
		}
		//lay out behind the system bars
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		   getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		}
		//Lollipop transparent status and navigation bar		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Clears the translucent flag that the KitKat-only branch would set, so the
            // transparent bar colours set below can apply.
            setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
        }
		
		// Portrait is requested on every API level except Oreo (26).
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// A missing extras bundle and a missing key both resolve to false.
		Bundle extras = getIntent().getExtras();
	    if (extras != null) {
	    	showImage = extras.getBoolean("SHOW_IMAGE",false);
	    	finishOnTouch = extras.getBoolean("FINISH_ON_TOUCH", false);
	    } else {
	    	showImage = false;
	    	finishOnTouch = false;
	    }
	    
	    LinearLayout curScreenView = findViewById(R.id.layout_emptyactivity);
		curScreenView.setOnTouchListener(EmptyActivity.this);
	}
	/**
	 * Returning true marks every key as handled, so keys such as back do not get their default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    return true;
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
	    return true;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_DOWN acts; moves and ups fall through to return true. For example, with
		// showImage true and finishOnTouch false, each new touch starts the service again and the
		// screen stays open.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (showImage) { 
				Intent showPicService = new Intent(this,CrackScreenService.class);
				showPicService.putExtra("SHOW_and_shake",true);
				startService(showPicService);
				if (finishOnTouch) {
					finish();
				}
				return false;
			} else if (finishOnTouch){
				finish();
				return false;
			}
		}
		return true;
	}
}
