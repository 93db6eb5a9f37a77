/*
 * Decides at launch whether to ask for consent: the locale's country is checked against a fixed
 * list, and one SharedPreferences key holds the answer. Both dialog buttons go through
 * saveConsent, which writes the answer before moving on to LoadingActivity, and resetConsent
 * removes the key so the question comes back on the next launch.
 */
package com.torneto.crackscreen.gdpr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.torneto.crackscreen.LoadingActivity;
import com.torneto.crackscreen.R;

import java.util.Arrays;
import java.util.List;

/**
 * Launch entry. Where consent is required and no answer is stored, it asks once whether ads may be
 * personalised and stores the answer; then it goes on to LoadingActivity.
 */
public class GDPRCheckActivity extends Activity {
	private static final String PREFS_NAME = "com.torneto.crackscreen.gdpr";
	private static final String KEY_PERSONALIZED_ADS = "PERSONALIZED_ADS";
	/** The EEA, the UK and Switzerland. */
	private static final List<String> CONSENT_COUNTRIES = Arrays.asList("AT", "BE", "BG", "HR", "CY",
			"CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL",
			"PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB", "CH");

	/**
	 * Stands in for the ad network's consent look-up, which cannot be had here: consent is
	 * required when the country of the device's locale is in the EEA, the UK or Switzerland.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isConsentRequired(Context context) {
		// The deprecated locale field gives the primary locale; an empty country code is not in
		// the list, so consent is then not required.
		return CONSENT_COUNTRIES.contains(context.getResources().getConfiguration().locale.getCountry());
	}

	/** Clears the stored answer, so the next launch asks again. */
	public static void resetConsent(Context context) {
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().remove(KEY_PERSONALIZED_ADS).commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// contains tests for the key only, so a stored false answer skips the dialog just as a
		// true one does.
		if (!isConsentRequired(this) || getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).contains(KEY_PERSONALIZED_ADS)) {
			startLoading();
			return;
		}
		// Not cancelable, so the dialog can end only through a button, and both buttons move on to
		// LoadingActivity.
		new AlertDialog.Builder(this)
				.setTitle(R.string.advertisements_consent)
				.setMessage(R.string.consent_question)
				.setCancelable(false)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						saveConsent(true);
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						saveConsent(false);
					}
				})
				.show();
	}

	private void saveConsent(boolean personalizedAds) {
		// commit writes synchronously, so the answer is stored before LoadingActivity starts.
		getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_PERSONALIZED_ADS, personalizedAds).commit();
		startLoading();
	}

	private void startLoading() {
		startActivity(new Intent(this, LoadingActivity.class));
		// finish takes this activity off the back stack, so Back from the next screen does not
		// return to it.
		finish();
	}
}
