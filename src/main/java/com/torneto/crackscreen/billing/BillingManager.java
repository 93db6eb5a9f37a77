/*
 * Wraps the Play Billing client for a single remove-ads in-app product and mirrors its state into
 * SharedPreferences. A caller gets the shared instance, sets a BillingListener, then calls
 * startConnection; once setup succeeds the manager fetches or replays the price, checks owned
 * purchases and reports connection. The ready flag gates every billing call, and all results go to
 * the one listener. The stored purchase time, whose key ends in a fixed suffix, is what
 * hasPurchaseSuccess reads, so restore and purchase paths write it and a missing purchase resets
 * it.
 */
package com.torneto.crackscreen.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class BillingManager implements PurchasesUpdatedListener {
  private Activity activity;
  private BillingClient billingClient;
  private BillingListener listener;
  /**
   * Set only by the connection callbacks; checkPrize, restorePurchases and launchPurchaseFlow do
   * nothing billing-related while it is false.
   */
  private boolean ready = false;
  /**
   * Cached price text, loaded from preferences in the constructor and replaced when a fresh price
   * arrives.
   */
  private String purchasePrize = null;
  private static BillingManager instance;
  private static final String PREFS_NAME = "com.just4funmobile.shared.crackscreen.billingname";
  private static final String purchaseSkuRemoveAds = "com.just4funmobile.crackscreen.purchase.removeads";
  private static final String KEY_LAST_PRIZE_CHECK = "com.just4funmobile.shared.value.lastTimePrizeCheck";
  private static final String KEY_PURCHASE_PRIZE = "com.just4funmobile.shared.value.purchasePrize";
  private static final String KEY_SUCCESS_PURCHASE_TIME = "com.just4funmobile.shared.value.purchaseSuccessTime";
  /**
   * Rebuilt on every buildKeySuffix call, so its contents are the same each time.
   */
  static byte[] keyBytes;

  public static final void saveLastPrizeCheck(Context context) {
    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
    SharedPreferences.Editor editor = settings.edit();
    editor.putLong(KEY_LAST_PRIZE_CHECK, System.currentTimeMillis());
    editor.commit();
  }

  public static final long getLastTimePrizeCheck(Context context) {
    SharedPreferences prf = context.getSharedPreferences(PREFS_NAME, 0);
    // Returns 0 when no check was ever saved, which makes isPrizeCheckDue treat the price as
    // stale.
    return prf.getLong(KEY_LAST_PRIZE_CHECK, 0l);
  }

  public static final void savePurchasePrize(Context context, String purchasePrize) {
    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
    SharedPreferences.Editor editor = settings.edit();
    editor.putString(KEY_PURCHASE_PRIZE, purchasePrize);
    editor.commit();
  }

  public static final String getPurchasePrize(Context context) {
    SharedPreferences prf = context.getSharedPreferences(PREFS_NAME, 0);
    return prf.getString(KEY_PURCHASE_PRIZE, null);
  }

  public static final void savePurchaseSuccessTime(Context context, long time) {
    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
    SharedPreferences.Editor editor = settings.edit();
    editor.putLong(KEY_SUCCESS_PURCHASE_TIME + buildKeySuffix(), time);
    editor.commit();
  }

  public static final long getPurchaseSuccessTime(Context context) {
    SharedPreferences prf = context.getSharedPreferences(PREFS_NAME, 0);
    // Long.MIN_VALUE marks "no purchase recorded"; restorePurchases writes it back when the
    // product is not owned.
    return prf.getLong(KEY_SUCCESS_PURCHASE_TIME + buildKeySuffix(), Long.MIN_VALUE);
  }

  public static boolean hasPurchaseSuccess(Context context) {
    long successB = getPurchaseSuccessTime(context);
    // A stored time counts only if it is positive and not in the future, so the MIN_VALUE marker,
    // zero or a clock-ahead value such as now plus one hour all give false.
    return successB != Long.MIN_VALUE && successB > 0 && successB <= System.currentTimeMillis();
  }

  /**
   * The first Activity passed is kept for the life of the instance; later arguments are ignored.
   */
  public static BillingManager getInstance(Activity activity) {
    if (instance == null) {
      instance = new BillingManager(activity);
    }
    return instance;
  }

  private BillingManager(Activity activity) {
    BillingClient.Builder builder = BillingClient.newBuilder(activity);
    // Every purchase update from the client arrives in onPurchasesUpdated below.
    builder.setListener(this); // we have only one listener, so it passes here
    billingClient = builder.build();
    this.activity = activity;
    purchasePrize = getPurchasePrize(this.activity);
  }

  @Override
  public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
    // ITEM_ALREADY_OWNED is treated like OK, so each listed purchase is recorded and reported as a
    // success; any other code, or OK with a null list, becomes a single onPurchaseError.
    if ((responseCode == BillingClient.BillingResponse.OK
      || responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED)
      && purchases != null) {
      for (Purchase purchase : purchases) {
        // Fires onPurchaseSuccess once per purchase in the list.
        handlePurchase(purchase);
      }
    } else {
      if (listener != null) {
        listener.onPurchaseError();
      }
    }
  }

  public void setListener(BillingListener listener) {
    this.listener = listener;
  }

  public void startConnection() {
    billingClient.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(int billingResponse) {
        if (billingResponse == BillingResponse.OK) {
          // Set before the calls below, since checkPrize and restorePurchases return early while
          // not ready.
          ready = true;
          checkPrize();
          // Non-silent, so an owned product is recorded but its token is not consumed.
          restorePurchases(false);
          if (listener != null) {
            listener.onBillingConnected();
          }
        } else {
          if (listener != null) {
            listener.onBillingConnectionError();
          }
        }
      }

      @Override
      public void onBillingServiceDisconnected() {
        // No reconnect is attempted; startConnection has to be called again to become ready.
        ready = false;
      }
    });
  }

  /**
   * Consuming an in-app purchase lets it be bought again; the consume result is ignored.
   */
  public void consumeToken(String token) {
    ConsumeResponseListener listener = new ConsumeResponseListener() {
      @Override
      public void onConsumeResponse(int responseCode, String outToken) {

      }
    };
    billingClient.consumeAsync(token, listener);
  }

  /**
   * Reads owned in-app purchases synchronously from the client and syncs the stored purchase time
   * with them. A matching product fires onPurchaseFound, stores the current time only if none was
   * stored, and with silent true consumes the token; no match clears the stored time and fires
   * onPurchaseNotFound. Nothing happens when not ready, on a non-OK code or a null list.
   */
  public void restorePurchases(boolean silent) {
    if (ready) {
      Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
      if (result.getResponseCode() == BillingResponse.OK) {
        List<Purchase> listP = result.getPurchasesList();
        if (listP != null) {
          boolean founded = false;
          for (int i = 0; i < listP.size(); i++) {
            Purchase purchase = listP.get(i);
            if (purchase.getSku().equals(purchaseSkuRemoveAds)) {
              if (listener != null) {
                listener.onPurchaseFound();
              }
              long value = getPurchaseSuccessTime(activity);
              if (value == Long.MIN_VALUE) {
                // Keeps an existing time, so repeated restores do not move the first recorded
                // purchase time.
                savePurchaseTimeNow();
              }
              if (silent) {
                consumeToken(purchase.getPurchaseToken());
              }
              founded = true;
            }
          }
          if (!founded) {
            savePurchaseSuccessTime(activity, Long.MIN_VALUE);
            if (listener != null) {
              listener.onPurchaseNotFound();
            }
          }
        }
      }
    }
  }

  /**
   * Does nothing while not ready. Other outcomes come back later through onPurchasesUpdated; only
   * an immediate ITEM_ALREADY_OWNED is handled here.
   */
  public void launchPurchaseFlow(final String sku) {
    if (ready) {
      BillingFlowParams.Builder billingFlowParams = BillingFlowParams.newBuilder();
      billingFlowParams.setSku(sku);
      billingFlowParams.setType(BillingClient.SkuType.INAPP);
      BillingFlowParams params = billingFlowParams.build();
      int responseCode = billingClient.launchBillingFlow(activity, params);
      if (responseCode == BillingResponse.ITEM_ALREADY_OWNED) {
        handlePurchase(null);
      }
    }
  }

  /**
   * The Purchase argument is not read, which is why the already-owned path can pass null.
   */
  private void handlePurchase(Purchase purchase) {
    savePurchaseTimeNow();
    if (listener != null) {
      listener.onPurchaseSuccess();
    }
  }

  private void savePurchaseTimeNow() {
    long time = System.currentTimeMillis();
    savePurchaseSuccessTime(activity, time);
  }

  /**
   * Queries the price only when none is cached or the last check is over a day old; otherwise it
   * replays the cached price to the listener straight away. A successful query updates the field,
   * the check time and the stored price, then reports it.
   */
  private void checkPrize() {
    if (ready && (purchasePrize == null || isPrizeCheckDue())) {
      List<String> skuList = new ArrayList<>();
      skuList.add(purchaseSkuRemoveAds);
      SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
      params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
      billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
          if (responseCode == BillingResponse.OK && skuDetailsList != null) {
            for (SkuDetails skuDetails : skuDetailsList) {
              String sku = skuDetails.getSku();
              String price = skuDetails.getPrice();
              if (purchaseSkuRemoveAds.equals(sku)) {
                purchasePrize = price;
                // The check time is saved only when the product appears in the response, so a
                // failed query is retried on the next connect.
                saveLastPrizeCheck(activity);
                savePurchasePrize(activity, purchasePrize);
                if (listener != null) {
                  listener.onPriceReceived(purchasePrize);
                }
              }
            }
          }
        }
      });
    } else {
      if (purchasePrize != null) {
        if (listener != null) {
          listener.onPriceReceived(purchasePrize);
        }
      }
    }
  }

  private boolean isPrizeCheckDue() {
    long delta = System.currentTimeMillis() - getLastTimePrizeCheck(activity);
    // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms; with no saved check the delta is the whole
    // current time, so it is always due.
    return delta > (24l * 60l * 60l * 1000l);
  }

  private static String buildKeySuffix() {
    keyBytes = new byte[]{101, 105, 78, 97, 99, 33, 104, 98, 99, 106, 111, 102, 92, 115,};
    // Uses the platform default charset to turn the bytes into the key suffix.
    return new String(keyBytes);
  }

  public boolean isConnected() {
    return ready;
  }
}
