/*
 * Stand-in for the Play billing library (1.x API), which no registry here serves. It answers
 * unpaid: only a test's own calls on BillingClient set prices, purchasable or owned SKUs.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
  void onBillingSetupFinished(int responseCode);

  void onBillingServiceDisconnected();
}
