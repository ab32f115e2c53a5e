/*
 * Stand-in for the Play billing library's product details (obfuscated name w), which no registry
 * serves: a product id with its price.
 */
package com.android.billingclient.api;

public class w {
    private final String productId;
    private final String type;
    private final long priceMicros;
    private final String price;

    /** For tests (through d.addProduct): a product of the given type ("inapp") and price. */
    public w(String productId, String type, long priceMicros, String price) {
        this.productId = productId;
        this.type = type;
        this.priceMicros = priceMicros;
        this.price = price;
    }

    /** The product id. */
    public String a() {
        return productId;
    }

    /** The price in micro-units of the currency (1990000 for 1.99). */
    public long b() {
        return priceMicros;
    }

    /** The price formatted for display, with its currency. */
    public String c() {
        return price;
    }

    String type() {
        return type;
    }
}
