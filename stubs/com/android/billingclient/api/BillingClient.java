/*
 * Stand-in for the Play billing library (1.x API), which no registry here serves. It answers
 * unpaid: only a test's own calls on BillingClient set prices, purchasable or owned SKUs.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BillingClient {

  public interface BillingResponse {
    int OK = 0;
    int USER_CANCELED = 1;
    int ITEM_ALREADY_OWNED = 7;
    int ITEM_NOT_OWNED = 8;
  }

  public interface SkuType {
    String INAPP = "inapp";
  }

  private static final Map<String, String> prices = new HashMap<>();
  private static final Set<String> purchasable = new HashSet<>();
  /** Owned purchases by token. */
  private static final Map<String, Purchase> owned = new LinkedHashMap<>();

  /** Test control: the store knows this SKU at this price. */
  public static void setPrice(String sku, String price) {
    prices.put(sku, price);
  }

  /** Test control: the next purchase flow for this SKU succeeds. */
  public static void allowPurchase(String sku) {
    purchasable.add(sku);
  }

  /** Test control: this SKU was bought earlier, so queryPurchases finds it. */
  public static Purchase addOwnedPurchase(String sku) {
    Purchase purchase = new Purchase(sku, "token-" + sku);
    owned.put(purchase.getPurchaseToken(), purchase);
    return purchase;
  }

  /** Test control: back to a store with no prices and nothing purchasable or owned. */
  public static void reset() {
    prices.clear();
    purchasable.clear();
    owned.clear();
  }

  private final PurchasesUpdatedListener purchasesListener;

  private BillingClient(PurchasesUpdatedListener purchasesListener) {
    this.purchasesListener = purchasesListener;
  }

  public static Builder newBuilder(Context context) {
    return new Builder();
  }

  public static final class Builder {
    private PurchasesUpdatedListener listener;

    public Builder setListener(PurchasesUpdatedListener listener) {
      this.listener = listener;
      return this;
    }

    public BillingClient build() {
      return new BillingClient(listener);
    }
  }

  public void startConnection(BillingClientStateListener listener) {
    // Calls back at once with OK, unlike the library, which binds to the Play service and reports
    // setup later.
    listener.onBillingSetupFinished(BillingResponse.OK);
  }

  /**
   * skuType is ignored and every owned purchase is returned, where the library filters by type.
   */
  public Purchase.PurchasesResult queryPurchases(String skuType) {
    return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<>(owned.values()));
  }

  public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
    List<SkuDetails> details = new ArrayList<>();
    for (String sku : params.getSkusList()) {
      if (prices.containsKey(sku)) {
        details.add(new SkuDetails(sku, prices.get(sku)));
      }
    }
    listener.onSkuDetailsResponse(BillingResponse.OK, details);
  }

  public int launchBillingFlow(Activity activity, BillingFlowParams params) {
    if (purchasable.remove(params.getSku())) {
      // The listener runs before launchBillingFlow returns, unlike the library, where the result
      // arrives after the purchase screen.
      purchasesListener.onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(addOwnedPurchase(params.getSku())));
    } else {
      purchasesListener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
    }
    return BillingResponse.OK;
  }

  public void consumeAsync(String purchaseToken, ConsumeResponseListener listener) {
    int response = owned.remove(purchaseToken) != null ? BillingResponse.OK : BillingResponse.ITEM_NOT_OWNED;
    listener.onConsumeResponse(response, purchaseToken);
  }
}
