/*
 * Stand-in for the Play billing library's purchases result (obfuscated name u), which no registry
 * serves: the answer of d.a(String) as a response code and the owned purchases.
 */
package com.android.billingclient.api;

import java.util.List;

public class u {
    private final int responseCode;
    private final List<t> purchases;

    u(int responseCode, List<t> purchases) {
        this.responseCode = responseCode;
        this.purchases = purchases;
    }

    /** The response code, 0 on success. */
    public int a() {
        return responseCode;
    }

    /** The owned purchases; null when the query failed. */
    public List<t> b() {
        return purchases;
    }
}
