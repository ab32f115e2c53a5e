/*
 * Stand-in for the Play billing library's purchase (obfuscated name t), which no registry serves:
 * one owned product with the store's signed purchase data.
 */
package com.android.billingclient.api;

public class t {
    private final String productId;
    private final String originalJson;
    private final String signature;

    /** For tests (through d.addPurchase): a purchase of productId with its data and signature. */
    public t(String productId, String originalJson, String signature) {
        this.productId = productId;
        this.originalJson = originalJson;
        this.signature = signature;
    }

    /** The product id. */
    public String a() {
        return productId;
    }

    /** The purchase data as the store sent it (JSON). */
    public String c() {
        return originalJson;
    }

    /** The store's signature of the purchase data (base64), or null. */
    public String d() {
        return signature;
    }
}
