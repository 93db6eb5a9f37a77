/*
 * The main screen lets the user pick a crack image, a trigger (touch, shake or timer) and sound,
 * then starts CrackScreenService and closes itself. Choices come back from ImageSelectionActivity
 * and InitTypeActivity through onActivityResult, are saved with AppPrefs, and are packed into the
 * service intent at start. On Android M and later, starting first requires the overlay permission,
 * looping through the settings screen and a retry dialog. Billing callbacks toggle the ad area and
 * remove-ads button. onResume uses the BREAK_DONE flag and stored timestamps to choose between the
 * rate, remove-ads or first-run dialog, and a background thread shakes promo icons.
 */
package com.torneto.crackscreen;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.torneto.crackscreen.billing.BillingListener;
import com.torneto.crackscreen.billing.BillingManager;
import com.torneto.crackscreen.gdpr.GDPRCheckActivity;
import com.torneto.crackscreen.houseads.BannerAdHelper;
import com.torneto.crackscreen.promo.DisplayUtils;
import com.torneto.crackscreen.promo.PromoRotator;

import java.util.Random;

/**
 * The deprecation warnings come from the managed dialog API (showDialog, onCreateDialog,
 * onPrepareDialog) used throughout.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends Activity implements BillingListener {

	/**
	 * The eight promo icon views; PromoRotator.init and the shake thread both pick from this same
	 * list.
	 */
	private static final int[] iconIds = {R.id.og_0, R.id.og_1, R.id.og_2, R.id.og_3, R.id.og_4, R.id.og_5, R.id.og_6, R.id.og_7};
	
	private int imageIndex = 0;
	private int initType = 0;
	Button initButton;
	CheckBox soundCheckBox;

	// infostrings
	private String infoIntro, infoTouch, infoPhoneShake, infoTimePart1,
			infoTimePart2, infoWarning, infoBody, infoFooter, infoWarningAgain,
			infoWarningNormal, infoWarningNormalAgain;
	// flags
	boolean breakDone;
	// billing
	BillingManager billingManager;
	// external
	Context appContext;
	// helpers
	DisplayUtils screenHelper;
	// ads
	private BannerAdHelper bannerAd;
	
	
	/**
	 * A null price falls back to the message without a price; otherwise the price is inserted into
	 * the format string.
	 */
	private String formatRemoveAdsMessage(String price) {
		if (price == null)
			return this.getResources().getString(R.string.removeads_msg_without_prize);
		
		return String.format(this.getResources().getString(R.string.removeads_msg_with_prize), price);
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	private void requestOverlayPermission() {
		// If the permission is missing, the system settings page for this package opens with
		// request code 546. The crack dialog then waits for onActivityResult.
		if (!Settings.canDrawOverlays(this)) {
			Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
					Uri.parse("package:" + getPackageName()));
			startActivityForResult(intent, 546);
		} else
			showCrackDialog();
	}
	
	private String buildInfoHtml() {
		String info = infoIntro;
		// Example for initType 2 with a 5-second delay: intro, then part1 + " 5 " + part2, then
		// body, warning and footer, each separated by two line breaks. Any other type value adds
		// no trigger sentence.
		switch (initType) {
		case 0:
			info += "<BR><BR>" + infoTouch;
			break;
		case 1:
			info += "<BR><BR>" + infoPhoneShake;
			break;
		case 2:
			info += "<BR><BR>" + infoTimePart1 + " "
					+ AppPrefs.getInitTypeTime(this) + " " + infoTimePart2;
			break;
		}
		info += "<BR><BR>" + infoBody + "<BR><BR>";
		// The shake trigger uses its own warning text, prefixed by a space; touch and timer share
		// the other one.
		if (initType == 1)
			info += " " + infoWarningAgain;
		else
			info += infoWarning;
		info += "<BR><BR>" + infoFooter;
		return info;
	}

	/**
	 * Mirrors buildInfoHtml with newline separators and the plain warning texts, for when the HTML
	 * cannot be parsed.
	 */
	private String buildInfoPlain() {
		String info = infoIntro;
		switch (initType) {
		case 0:
			info += "\n\n" + infoTouch;
			break;
		case 1:
			info += "\n\n" + infoPhoneShake;
			break;
		case 2:
			info += "\n\n" + infoTimePart1 + " "
					+ AppPrefs.getInitTypeTime(this) + " " + infoTimePart2;
			break;
		}
		info += "\n\n" + infoBody + "\n\n";
		if (initType == 1)
			info += " " + infoWarningNormalAgain;
		else
			info += infoWarningNormal;
		info += "\n\n" + infoFooter;
		return info;
	}

	private void showCrackDialog() {
		// Dialog 0 is cached after its first creation; its message is rebuilt each time in
		// onPrepareDialog.
		showDialog(0);
	}

	private void loadInfoStrings() {
		infoIntro = this.getResources().getString(R.string.info1);
		infoPhoneShake = this.getResources().getString(R.string.info2);
		infoTimePart1 = this.getResources().getString(R.string.info3_1OF2);
		infoTimePart2 = this.getResources().getString(R.string.info3_2OF2);
		infoTouch = this.getResources().getString(R.string.info4);
		infoBody = this.getResources().getString(R.string.info5);
		infoWarning = this.getResources().getString(R.string.info6);
		infoWarningAgain = this.getResources().getString(R.string.info6_again);
		infoWarningNormal = this.getResources()
				.getString(R.string.info6_normal);
		infoWarningNormalAgain = this.getResources().getString(
				R.string.info6_normal_again);
		infoFooter = this.getResources().getString(R.string.info7);
	}

	private void updateInitButtonText() {
		String text;
		// The timer label puts the delay on a second line. For example, a 5-second delay shows the
		// timer text, then "(5 " plus the seconds unit and ")". Type 0 shows the touch label, and
		// any other value falls through to the shake label.
		if (this.initType==2) 
			text = this.getResources().getString(R.string.init_time) + "\n(" + AppPrefs.getInitTypeTime(this) + " " + this.getResources().getString(R.string.sec) + ")";
		else if (this.initType==0) 
			text = this.getResources().getString(R.string.init_touch);
		else 
			text = this.getResources().getString(R.string.init_phone_shake);
		
		this.initButton.setText(text);
	}
	
	private void startCrackService() {
		// The trigger type comes from the field, while image, delay and sound are read back from
		// preferences. All of them are saved before this point.
		Intent serviceIntent = new Intent(this, CrackScreenService.class);
		serviceIntent.putExtra("INIT_TYPE", this.initType);
		serviceIntent.putExtra("IMAGE_SELECTED", AppPrefs.getImageIndex(this));
		serviceIntent.putExtra("INITTYPE_TIME_AMOUNT", AppPrefs.getInitTypeTime(this));
		serviceIntent.putExtra("PLAYSOUND", AppPrefs.isPlaySound(this));
		startService(serviceIntent);
		// The main screen closes once the service starts.
		finish();
	}
	
	private void stopCrackService() {
		Intent serviceIntent = new Intent(this, CrackScreenService.class);
		// Called from onCreate, so opening this screen ends any running crack session.
		stopService(serviceIntent);
	}

	// BILLING EVENTS
	private void updateAdVisibility() {
		// A completed purchase hides both the remove-ads button and the ad area; otherwise both
		// are shown.
		if (BillingManager.hasPurchaseSuccess(this)) {
			findViewById(R.id.button_removeAds).setVisibility(View.GONE);
			findViewById(R.id.houseads_placement).setVisibility(View.GONE);
		} else {
			findViewById(R.id.houseads_placement).setVisibility(View.VISIBLE);
			findViewById(R.id.button_removeAds).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPurchaseFound() {
		updateAdVisibility();
	}

	@Override
	public void onPriceReceived(String price) {
		// nothing at the moment
	}

	@Override
	public void onPurchaseError() {
		updateAdVisibility();
	}

	@Override
	public void onPurchaseSuccess() {
		updateAdVisibility();
	}

	// BUTTONS
	public void clickedRemoveAds(View view) {
		// When billing is missing or not yet connected, the tap does nothing.
		if (this.billingManager!=null && this.billingManager.isConnected())
		this.billingManager.launchPurchaseFlow(
				"com.just4funmobile.crackscreen.purchase.removeads");
	}

	
	// BUTTONS
	public void clicked_ChangeInit(View view) {
		Intent myIntent = new Intent(this, InitTypeActivity.class);
		// The current type and delay are passed so the picker opens on them; the answer returns
		// under request code 2.
		myIntent.putExtra("INITTYPE_SELECTED", this.initType);
		myIntent.putExtra("INITTYPE_TIME_AMOUNT", AppPrefs.getInitTypeTime(this));
		startActivityForResult(myIntent, 2);
	}

	public void clicked_Info(View view) {
		int infoId;
		// When consent applies and ads have not been removed, dialog 4 adds a button to reset ad
		// consent; otherwise the plain info dialog 3 is used.
		if (GDPRCheckActivity.isConsentRequired(this) && !BillingManager.hasPurchaseSuccess(this))
			infoId = 4;
		else
			infoId = 3;
		showDialog(infoId);
	}

	
	public void clicked_Start(View view) {
		// The overlay permission must be granted at runtime only on M and later; older versions go
		// straight to the confirmation dialog.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			requestOverlayPermission();
		else
			showCrackDialog();
	}

	
	@Override
	public void onBillingConnected() {
		updateAdVisibility();
	}

	@Override
	public void onBillingConnectionError() {
		// Only the button is hidden here; the ad area keeps whatever visibility it had.
		findViewById(R.id.button_removeAds).setVisibility(View.GONE);
	}

	@Override
	public void onPurchaseNotFound() {
		updateAdVisibility();
	}

	// ACTIVITY RESULT
	@Override
	@TargetApi(Build.VERSION_CODES.M)
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bundle extras;
		// With no result data, for example when the picker was closed without a choice, the extras
		// stay null and the saved state is left as it was.
		if (data != null)
			extras = data.getExtras();
		else
			extras = null;

		if (requestCode == 1) {
			if (extras != null) {
				// Request 1 is the image picker; the index is kept in the field for the next
				// picker launch and is saved for the service.
				this.imageIndex = extras.getInt("IMAGE_SELECTED");
				AppPrefs.setImageIndex(this, this.imageIndex);
			}
			return;
		} else if (requestCode == 2) {
			if (extras != null) {
				// Request 2 is the trigger picker; type and delay are saved and the button label
				// is refreshed to show them.
				this.initType = extras.getInt("INITTYPE_SELECTED");
				AppPrefs.setInitType(this, this.initType);
				
				AppPrefs.setInitTypeTime(this, extras.getInt("INITTYPE_TIME_AMOUNT"));
				updateInitButtonText();
			}
			return;
		} else if (requestCode == 546) {
			// Request 546 returns from the overlay settings page. A still-missing permission shows
			// dialog 10, whose retry button calls requestOverlayPermission again.
			if (!Settings.canDrawOverlays(this))
				showDialog(10);
			else
				showCrackDialog();
			return;
		}

	}

	// ACTIVITY LIFE CYCLE
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// BREAK_DONE marks a return after a crack session; onResume uses it to offer the rate
			// or remove-ads dialog.
			this.breakDone = extras.getBoolean("BREAK_DONE", false);
			// Removed from the launch intent so later reads of that intent no longer see the flag.
			getIntent().removeExtra("BREAK_DONE");
		}

		setContentView(R.layout.activity_main);
		int smallestWidthDp = DisplayUtils.getSmallestWidthDp(this);

		// A smallest width of 600dp or more picks the tablet ad unit id.
		boolean isTablet = (smallestWidthDp >= 600);
		// The banner is created only while ads are not removed; otherwise bannerAd stays null, and
		// onDestroy checks for that.
		if (!BillingManager.hasPurchaseSuccess(this)) {
			this.bannerAd = new BannerAdHelper(this);
			this.bannerAd.setAdUnitId(this.getResources().getString(isTablet ? R.string.mopub_banner_tablet_id : R.string.mopub_banner_phone_id));
			// Below Jelly Bean no ad is loaded and the banner is hidden.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				bannerAd.loadAd();
			else
				bannerAd.setVisibility(View.GONE);
		}
		
		// init vars
		this.screenHelper = DisplayUtils.getInstance(this);
		// Kept for the dialog listeners, which read the rated flag and write it through this
		// reference.
		this.appContext = this;
		loadInfoStrings();
		this.initButton = this.findViewById(R.id.button2);
		this.imageIndex = AppPrefs.getImageIndex(this);
		this.initType = AppPrefs.getInitType(this);

		updateInitButtonText();
		
		this.soundCheckBox = this.findViewById(R.id.checkBox1);
		this.soundCheckBox.setChecked(AppPrefs.isPlaySound(this));
		// Each toggle is saved at once, so the next service start reads the new sound choice.
		this.soundCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppPrefs.setPlaySound(MainActivity.this, isChecked);
			}
		});
		
		// billing
		this.billingManager = BillingManager.getInstance(this);
		this.billingManager.setListener(this);
		// updateAdVisibility runs right after, from the stored purchase state, before any
		// connection callback arrives.
		this.billingManager.startConnection();
		updateAdVisibility();

		// volume key config
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// promo icon rotator
		PromoRotator.init(this, iconIds);

		this.stopCrackService();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		String prize;
		Dialog dialog;
		// Managed dialogs are created once per id and then reused, so per-showing text belongs in
		// onPrepareDialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		switch (id) {
		case 0:
			builder.setTitle(R.string.info_title);
			// The empty message is a placeholder; onPrepareDialog sets the real trigger-specific
			// text each time.
			builder.setMessage("");
			builder.setPositiveButton(this.getResources().getString(R.string.info_button), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// start service and close main screen
					MainActivity.this.startCrackService();
					dialog.dismiss();
				}
			});
			dialog = builder.create();
			break;
		case 1:
			LayoutInflater inflater = LayoutInflater.from(this);
			View rateView = inflater.inflate(R.layout.rate_layout, null);
			String rateText = String.format(getString(R.string.rate), BitmapScaler.getStoreName());
			((TextView) rateView.findViewById(R.id.msg_text)).setText(rateText);
			
			builder.setTitle("Please help us!");
			builder.setIcon(R.mipmap.ic_launcher_round);
			builder.setView(rateView);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.ratenow, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The flag is set before the store opens, so onResume never offers the rate
					// dialog again.
					AppPrefs.setAppRated(MainActivity.this.appContext);
					MainActivity.this.screenHelper.openStoreLink(
							MainActivity.this,
							PromoRotator.getPackageForId(18),
							PromoRotator.getAltPackageForId(18));
				}
			});
			
			// Rate later only closes the dialog; the five-minute timestamp already set in onResume
			// delays the next offer.
			builder.setNegativeButton(R.string.ratelater, null);
			dialog = builder.create();
			break;

		case 3:
			builder.setTitle(R.string.app_name);
			builder.setIcon(R.mipmap.ic_launcher_round);
			builder.setMessage(R.string.info_msg);
			builder.setPositiveButton(this.getResources().getString(R.string.OK), null);
			dialog = builder.create();
			break;

		case 4:
			builder.setTitle(R.string.app_name);
			builder.setIcon(R.mipmap.ic_launcher_round);
			builder.setMessage(R.string.info_msg);
			builder.setPositiveButton(R.string.OK, null);
			builder.setNegativeButton(R.string.advertisements_consent, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// Consent is cleared, then the app's launch intent is started with CLEAR_TOP
					// after finishing this screen, so the consent check runs again.
					GDPRCheckActivity.resetConsent(MainActivity.this);
					// Recreate the app
					Intent intent = MainActivity.this.getBaseContext().getPackageManager().getLaunchIntentForPackage(MainActivity.this.getBaseContext().getPackageName());
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					MainActivity.this.finish();
					MainActivity.this.startActivity(intent);
				}
			});
			dialog = builder.create();
			break;

		case 5:
			// The price may be null, in which case the message without a price is used.
			prize = BillingManager.getPurchasePrize(this);
			builder.setTitle(R.string.removeads_title);
			builder.setIcon(R.mipmap.ic_launcher);
			builder.setMessage(MainActivity.this.formatRemoveAdsMessage(prize));
			builder.setPositiveButton(R.string.removeads_possitive, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The purchase starts only while billing is connected; otherwise the button
					// just closes the dialog.
					if (MainActivity.this.billingManager.isConnected())
						MainActivity.this.billingManager.launchPurchaseFlow("com.just4funmobile.crackscreen.purchase.removeads");
				}
			});
			builder.setNegativeButton(R.string.removeads_negative, null);
			dialog = builder.create();
			break;

		case 10:
			builder.setTitle(R.string.permission_title);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.permission_msg);
			builder.setPositiveButton(R.string.permission_again, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					MainActivity.this.requestOverlayPermission();
				}
			});
			builder.setNegativeButton(R.string.permission_cancel, null);
			dialog = builder.create();
			break;

		default:
			// Unknown ids yield no dialog.
			dialog = null;
		}

		return dialog;
	}

	@Override
	public void onDestroy() {
		if (this.bannerAd != null)
			this.bannerAd.destroy();
		super.onDestroy();
		// The shake thread is only started on Ice Cream Sandwich or later, so it is only stopped
		// under the same check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Clearing the flag ends the loop. The interrupt wakes the sleep, whose exception the
			// loop catches before it rechecks the flag.
			this.shakeRunning = false;
			if (this.shakeThread != null) {
				this.shakeThread.interrupt();
				this.shakeThread = null;
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		switch (id) {
		case 0:
			try {
				((AlertDialog) dialog).setMessage(Html.fromHtml(buildInfoHtml()));
			} catch (IndexOutOfBoundsException e) {
				((AlertDialog) dialog).setMessage(buildInfoPlain());
			}
			break;
		}

	}

	// shakes a random promo icon every few seconds
	ShakeThread shakeThread;

	/**
	 * Every five seconds, posts work to the UI thread that shakes one randomly chosen promo icon.
	 * It runs until shakeRunning is cleared.
	 */
	public class ShakeThread extends Thread {
		@Override
		public void run() {
			MainActivity.this.shakeRunning = true;
			while (MainActivity.this.shakeRunning)
				try {
					Thread.sleep(5000);
					MainActivity.this.uiHandler.post(new Runnable() {
						@Override
						public void run() {
							// Nothing is animated until onResume has run at least once.
							if (resumed) {
								// pick a random icon
								int randomIndex = new Random().nextInt(iconIds.length);
								View iconView = findViewById(iconIds[randomIndex]);
								// validation only
								if (iconView != null && iconView.getVisibility() == View.VISIBLE)
									iconView.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.icon_shake));
							}
						}
					});
				} catch (Exception e) {
				}
		}
	}

	// Runs code on UI thread
	Handler uiHandler = new Handler();

	// set once the activity has been resumed
	boolean resumed = false;
	private boolean shakeRunning = true;

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;

        PromoRotator.rotateAndShow(this);
        if (this.breakDone) {
        	// The timestamp defaults to 0, so the first check after a break passes. Example: if it
        	// was last shown at t, it reappears only once now - t exceeds 300000 ms (5 minutes),
        	// and only while the app is not rated.
        	if (!AppPrefs.isAppRated(this.appContext) && System.currentTimeMillis()-AppPrefs.getRateDialogTime(this) > 5*60*1000)  {
        		// The time is saved before showing, so dismissing with rate later still waits
        		// another five minutes.
        		AppPrefs.setRateDialogTime(this, System.currentTimeMillis());
        		showDialog(1);
        	} else if (!BillingManager.hasPurchaseSuccess(this) && (System.currentTimeMillis() - AppPrefs.getRemoveAdsLastTime(this)) > 60 * 60 * 1000) {
        		AppPrefs.markRemoveAdsShown(this);
        		showDialog(5);
        	}
        } else if (AppPrefs.isFirstTime(this)) {
        	// The flag is cleared first, so the first-run info dialog appears once and only on a
        	// launch that is not a return from a crack session.
        	AppPrefs.clearFirstTime(this);
        	showDialog(3);
        }
        // Cleared so later resumes of this instance do not repeat the post-session prompts.
        this.breakDone = false;

        // Only one shake thread is started per activity instance; onDestroy clears the field after
        // stopping it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && this.shakeThread == null) {
        	this.shakeThread = new ShakeThread();
        	this.shakeThread.start();
        }
    }
    
	protected void onStop() {
	    super.onStop();
	}

	public void selectImage(View view) {
		Intent myIntent = new Intent(MainActivity.this, ImageSelectionActivity.class);
		// The current index is passed so the picker can show it; the choice returns under request
		// code 1.
		myIntent.putExtra("IMAGE_SELECTED", this.imageIndex);
		startActivityForResult(myIntent, 1);
	}
}
