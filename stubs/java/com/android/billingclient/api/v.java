/*
 * Stand-in for the Play billing library's purchases-updated listener (obfuscated name v), which
 * no registry serves: receives the outcome of a purchase flow as a response code and the
 * purchases it made (null when none).
 */
package com.android.billingclient.api;

import java.util.List;

public interface v {
    void a(int responseCode, List<t> purchases);
}
