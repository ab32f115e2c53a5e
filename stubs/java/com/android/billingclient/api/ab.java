/*
 * Stand-in for the Play billing library's product-details listener (obfuscated name ab), which no
 * registry serves: receives the answer of a product query as a response code and the details
 * found (null when the query failed).
 */
package com.android.billingclient.api;

import java.util.List;

public interface ab {
    void a(int responseCode, List<w> details);
}
