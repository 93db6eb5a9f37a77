/*
 * Stand-in for the Play billing library (1.x API), which no registry here serves. It answers
 * unpaid: only a test's own calls on BillingClient set prices, purchasable or owned SKUs.
 */
package com.android.billingclient.api;

public class BillingFlowParams {
  private final String sku;

  private BillingFlowParams(String sku) {
    this.sku = sku;
  }

  public String getSku() {
    return sku;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public static final class Builder {
    private String sku;

    public Builder setSku(String sku) {
      this.sku = sku;
      return this;
    }

    /**
     * The type is dropped here, while the library's params keep it.
     */
    public Builder setType(String skuType) {
      return this;
    }

    public BillingFlowParams build() {
      return new BillingFlowParams(sku);
    }
  }
}
