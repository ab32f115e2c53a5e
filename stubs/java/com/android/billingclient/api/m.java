/*
 * Stand-in for the Play billing library's purchase-flow parameters (obfuscated name m), which no
 * registry serves: the product id and product type to buy. Built with m.h().a(id).b(type).a().
 */
package com.android.billingclient.api;

public class m {
    private final String productId;
    private final String type;

    private m(String productId, String type) {
        this.productId = productId;
        this.type = type;
    }

    /** A new builder. */
    public static Builder h() {
        return new Builder();
    }

    String productId() {
        return productId;
    }

    String type() {
        return type;
    }

    public static class Builder {
        private String productId;
        private String type;

        /** Sets the product id. */
        public Builder a(String id) {
            productId = id;
            return this;
        }

        /** Sets the product type ("inapp"). */
        public Builder b(String value) {
            type = value;
            return this;
        }

        /** Builds the parameters. */
        public m a() {
            return new m(productId, type);
        }
    }
}
