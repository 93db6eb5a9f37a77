/*
 * Callbacks that BillingManager fires to report billing connection state, the remove-ads price,
 * purchase results and whether a past purchase was found.
 */
package com.torneto.crackscreen.billing;

public interface BillingListener {

  void onPurchaseSuccess(); // покупка успешно прошла

  void onPurchaseError(); // ошибка при покупке

  void onBillingConnected(); // поключения к биллингу прошло успешно

  void onBillingConnectionError(); // ошибка подкюсчения к биллингу

  void onPriceReceived(String prize); // цена покупки удаления рекламы

  void onPurchaseNotFound(); // покупка не обнаружена

  void onPurchaseFound(); // покупка обнаружена
}
