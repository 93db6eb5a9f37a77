/*
 * Keeps the app's settings and prompt timers in one private preferences file: the chosen crack
 * image, the trigger type and its delay, the sound flag, the first-run and rated flags, the times
 * the rate and remove-ads prompts last appeared, and a rotating tip counter. Each method opens the
 * file itself from the Context it is given. No state is held in the class, so the accessors can be
 * called from any screen or service in any order. Getters return a fixed default for any key that
 * has never been written.
 */
package com.torneto.crackscreen;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static accessors over the "SCREENBREAK" preferences file, opened in private mode. Every setter
 * writes with commit(), which is synchronous.
 */
public class AppPrefs {
	/**
	 * All keys share one file, so each key string must stay unique; renaming one makes its getter
	 * fall back to the default and orphans the old value.
	 */
	private static final String Key_RateDialogTime = "crackyourscreen.just4funmobile.ratedialog";
	private static final String Key_tipCounter = "crackyourscreen.just4funmobile.tipcounter";
	private static final String Key_RemoveAdsLastTime = "crackyourscreen.just4funmobile.removeadslasttime";
	
	private static final String Key_Init_Type = "INIT_TYPE";
	private static final String Key_Init_Type_time = "INIT_TYPE_TIME";
	private static final String Key_Image_Index = "IMAGE_INDEX";
	private static final String Key_playSound = "PLAY_SOUND";
	private static final String Key_firstTime = "crackyourscreen.just4funmobile.firstTime";
	private static final String Key_APPRATE = "APPRATE";

	/**
	 * Changing the file name points every accessor at a fresh file, so every getter returns its
	 * default until something is written again.
	 */
	private static final String storeName = "SCREENBREAK";
	
	
	/**
	 * Returns the stored position and saves the next one, wrapping to 0. For example, with max 3
	 * the calls return 0, 1, 2, 0, … while storing 1, 2, 0, 1, … The first call on a fresh file
	 * returns 0.
	 */
	public static final int cycleTipCounter(final Context context, final int max) {
		// handle save
		final SharedPreferences savedData = context.getSharedPreferences(storeName, Context.MODE_PRIVATE);
		
		int value = savedData.getInt(Key_tipCounter, 0);
		// inc and check 
		int newVal = value + 1;
		// The wrap happens once newVal reaches max, so positions run 0..max-1. With max of 1 or
		// less, 0 is always stored.
		if (newVal>max-1) newVal = 0;
		
		SharedPreferences.Editor editor = savedData.edit();
		editor.putInt(Key_tipCounter, newVal); 
		editor.commit();
		
		// The value read before the increment is returned, so callers use the current position
		// while the next one is already saved.
		return value;
	}

	/**
	 * Stores a millisecond timestamp; MainActivity.onResume shows the rate dialog again only after
	 * five minutes have passed since this value.
	 */
	public static final void setRateDialogTime(final Context context, final long time) {
		// handle save
		final SharedPreferences savedData = context.getSharedPreferences(storeName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = savedData.edit();
		editor.putLong(Key_RateDialogTime, time);
		editor.commit();
	}
	
	public static final boolean isAppRated(final Context context) {
		return context.getSharedPreferences(storeName, Context.MODE_PRIVATE).getBoolean(Key_APPRATE, false);
	}
	
	public static final void setAppRated(final Context context) {
		final SharedPreferences.Editor editor = context.getSharedPreferences(storeName, Context.MODE_PRIVATE).edit();
		editor.putBoolean(Key_APPRATE, true);
		editor.commit();
	}
	
	public static final int getImageIndex(final Context context) {
		// Returns 5 when no image has been chosen yet.
		return context.getSharedPreferences(storeName, Context.MODE_PRIVATE).getInt(Key_Image_Index, 5);
	}

	public static final void setImageIndex(final Context context, final int index) {
		final SharedPreferences.Editor editor = context.getSharedPreferences(storeName, Context.MODE_PRIVATE).edit();
		editor.putInt(Key_Image_Index, index); 
		editor.commit();
	}
	
	/**
	 * The delay is stored as an int number of seconds; the start button and the crack service both
	 * read it back from here.
	 */
	public static final void setInitTypeTime(final Context context, final int time) {
		// handle save
		final SharedPreferences.Editor editor = context.getSharedPreferences(storeName, Context.MODE_PRIVATE).edit();
		editor.putInt(Key_Init_Type_time, time); 
		editor.commit();
	}
	
	/**
	 * Stays true until clearFirstTime runs, which MainActivity does right before showing the
	 * first-run info dialog.
	 */
	public static final boolean isFirstTime(final Context context) {
		return context.getSharedPreferences(storeName, Context.MODE_PRIVATE).getBoolean(Key_firstTime, true);
	}
	
	public static final int getInitTypeTime(final Context context) {
		return context.getSharedPreferences(storeName, Context.MODE_PRIVATE).getInt(Key_Init_Type_time, 5);
	}
	
	public static final void setInitType(final Context context, final int type) {
		final SharedPreferences.Editor editor = context.getSharedPreferences(storeName, Context.MODE_PRIVATE).edit();
		editor.putInt(Key_Init_Type, type);
		editor.commit();
	}
	
	/**
	 * MainActivity treats 0 as touch, 1 as shake and 2 as the timer trigger.
	 */
	public static final int getInitType(final Context context) {
		// defaults to the time based init type
		return context.getSharedPreferences(storeName, Context.MODE_PRIVATE).getInt(Key_Init_Type, 2);
	}
	
	public static final long getRateDialogTime(final Context context) {
		// The default of 0 makes the first five-minute check in MainActivity.onResume pass at
		// once.
		return context.getSharedPreferences(storeName, Context.MODE_PRIVATE).getLong(Key_RateDialogTime, 0);
	}
	
	public static final long getRemoveAdsLastTime(final Context context) {
		return context.getSharedPreferences(storeName, Context.MODE_PRIVATE).getLong(Key_RemoveAdsLastTime, 0);
	}
	
	/**
	 * Stamps the current time; MainActivity waits an hour after this before offering the
	 * remove-ads dialog again.
	 */
	public static final void markRemoveAdsShown(final Context context) {
		final SharedPreferences.Editor editor = context.getSharedPreferences(storeName, Context.MODE_PRIVATE).edit();
		editor.putLong(Key_RemoveAdsLastTime, System.currentTimeMillis());
		editor.commit();
	}
	
	public static final void clearFirstTime(final Context context) {
		final SharedPreferences.Editor editor = context.getSharedPreferences(storeName, Context.MODE_PRIVATE).edit();
		editor.putBoolean(Key_firstTime, false);
		editor.commit();
	}
	
	public static final boolean isPlaySound(final Context context) {
		// Sound is on until the user clears the checkbox.
		return context.getSharedPreferences(storeName, Context.MODE_PRIVATE).getBoolean(Key_playSound, true);
	}

	public static final void setPlaySound(final Context context, boolean bool) {
		final SharedPreferences.Editor editor = context.getSharedPreferences(storeName, Context.MODE_PRIVATE).edit();
		editor.putBoolean(Key_playSound, bool);
		editor.commit();
	}

}
