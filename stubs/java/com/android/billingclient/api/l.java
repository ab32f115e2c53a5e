/*
 * Stand-in for the Play billing library's setup listener (obfuscated name l), which no registry
 * serves: told the result of d.a(l) (a(int) with a response code, 0 meaning connected) and, later,
 * a lost connection (a()).
 */
package com.android.billingclient.api;

public interface l {
    void a(int responseCode);

    void a();
}
