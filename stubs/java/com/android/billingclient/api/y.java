/*
 * Stand-in for the Play billing library's product-query parameters (obfuscated name y), which no
 * registry serves: the product ids and product type to look up. Built with
 * y.c().a(ids).a(type).a().
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class y {
    private final List<String> productIds;
    private final String type;

    private y(List<String> productIds, String type) {
        this.productIds = productIds;
        this.type = type;
    }

    /** A new builder. */
    public static Builder c() {
        return new Builder();
    }

    List<String> productIds() {
        return productIds;
    }

    String type() {
        return type;
    }

    public static class Builder {
        private List<String> productIds = Collections.emptyList();
        private String type;

        /** Sets the product ids. */
        public Builder a(List<String> ids) {
            productIds = ids == null ? Collections.<String>emptyList() : new ArrayList<>(ids);
            return this;
        }

        /** Sets the product type ("inapp"). */
        public Builder a(String value) {
            type = value;
            return this;
        }

        /** Builds the parameters. */
        public y a() {
            return new y(productIds, type);
        }
    }
}
