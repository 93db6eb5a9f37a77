/*
 * Stand-in for the Play billing library (1.x API), which no registry here serves. It answers
 * unpaid: only a test's own calls on BillingClient set prices, purchasable or owned SKUs.
 */
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
  private final String sku;
  private final String purchaseToken;

  /**
   * Built from SKU and token, not from the library's purchase JSON and signature.
   */
  Purchase(String sku, String purchaseToken) {
    this.sku = sku;
    this.purchaseToken = purchaseToken;
  }

  public String getSku() {
    return sku;
  }

  public String getPurchaseToken() {
    return purchaseToken;
  }

  public static class PurchasesResult {
    private final int responseCode;
    private final List<Purchase> purchasesList;

    PurchasesResult(int responseCode, List<Purchase> purchasesList) {
      this.responseCode = responseCode;
      this.purchasesList = purchasesList;
    }

    public int getResponseCode() {
      return responseCode;
    }

    public List<Purchase> getPurchasesList() {
      return purchasesList;
    }
  }
}
