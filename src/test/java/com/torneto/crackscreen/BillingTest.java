/*
 * Drives the remove-ads purchase through the main screen's button, through the remove-ads dialog
 * after a break and through restoring an owned purchase. Each test resets billing first, so
 * nothing bought in one test carries into the next.
 */
package com.torneto.crackscreen;

import static com.torneto.crackscreen.AppTestSupport.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.torneto.crackscreen.billing.BillingManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Removing ads through BillingManager and the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

  @Before
  public void setUp() throws Exception {
    resetBilling();
  }

  private static void assertAdsShown(MainActivity main, boolean shown) {
    int visibility = shown ? View.VISIBLE : View.GONE;
    assertEquals(visibility, main.findViewById(R.id.button_removeAds).getVisibility());
    assertEquals(visibility, main.findViewById(R.id.houseads_placement).getVisibility());
    assertEquals(!shown, BillingManager.hasPurchaseSuccess(app()));
  }

  @Test
  public void removeAdsButtonStaysUnpaidUntilAPurchaseIsAllowed() {
    MainActivity main = mainScreen();
    main.findViewById(R.id.button_removeAds).performClick();
    assertAdsShown(main, true);

    // Until this call the purchase does not complete, so the first press left the ads in place.
    BillingClient.allowPurchase(REMOVE_ADS_SKU);
    main.findViewById(R.id.button_removeAds).performClick();
    assertAdsShown(main, false);
  }

  @Test
  public void dialog5ShowsTheKnownPriceAndBuys() {
    BillingClient.setPrice(REMOVE_ADS_SKU, "1,99 €");
    // Marking the app rated keeps the rate dialog from taking the place of the remove-ads offer
    // after the break.
    AppPrefs.setAppRated(app());
    MainActivity main = Robolectric.buildActivity(MainActivity.class,
        new Intent(app(), MainActivity.class).putExtra("BREAK_DONE", true)).setup().get();
    assertEquals("1,99 €", BillingManager.getPurchasePrize(app()));
    assertEquals("Remove all ads for 1,99 €.", message(latestDialog()));

    BillingClient.allowPurchase(REMOVE_ADS_SKU);
    click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
    assertAdsShown(main, false);
  }

  @Test
  public void restoredPurchaseHidesAdsAndAMissingOneShowsThemAgain() {
    BillingClient.addOwnedPurchase(REMOVE_ADS_SKU);
    assertAdsShown(mainScreen(), false);

    // With the owned purchase gone, a new main screen shows ads again and the stored success is
    // cleared.
    BillingClient.reset();
    assertAdsShown(mainScreen(), true);
  }
}
