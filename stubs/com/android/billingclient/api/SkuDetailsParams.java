/*
 * Stand-in for the Play billing library (1.x API), which no registry here serves. It answers
 * unpaid: only a test's own calls on BillingClient set prices, purchasable or owned SKUs.
 */
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
  private final List<String> skusList;

  private SkuDetailsParams(List<String> skusList) {
    this.skusList = skusList;
  }

  public List<String> getSkusList() {
    return skusList;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public static final class Builder {
    private List<String> skusList;

    public Builder setSkusList(List<String> skusList) {
      this.skusList = skusList;
      return this;
    }

    /**
     * The type is dropped, unlike in the library.
     */
    public Builder setType(String skuType) {
      return this;
    }

    public SkuDetailsParams build() {
      return new SkuDetailsParams(skusList);
    }
  }
}
