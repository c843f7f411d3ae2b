// Stand-in for Google Play Billing (billingclient), which is not served here: a past purchase;
// the stand-in's history is always empty.
package com.android.billingclient.api;

/**
 * Empty here, unlike Play Billing's record.
 */
public class PurchaseHistoryRecord {
}
