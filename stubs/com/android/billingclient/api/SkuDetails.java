/*
 * Stand-in for the Play billing library (1.x API), which no registry here serves. It answers
 * unpaid: only a test's own calls on BillingClient set prices, purchasable or owned SKUs.
 */
package com.android.billingclient.api;

public class SkuDetails {
  private final String sku;
  private final String price;

  /**
   * Built from fields, not from the library's JSON.
   */
  SkuDetails(String sku, String price) {
    this.sku = sku;
    this.price = price;
  }

  public String getSku() {
    return sku;
  }

  public String getPrice() {
    return price;
  }
}
