/*
 * Reports the end of a purchase flow with its outcome, message, id and JSON.
 */
package com.talnemex.tv5.utils;

public interface PurchaseFlowFinishedCallback {

    void onPurchaseFinished(boolean success, String message, String id, String originalJson);
}
