/*
 * Copies pendingIds into a list and sends it, with type inapp, to billingClient.a; the set itself
 * stays intact until PurchaseInfosCallback reports and clears it.
 */
package hr.zalritro.arthur.common.inapp;

import com.android.billingclient.api.y;

import java.util.ArrayList;

class QueryPurchaseInfosTask implements Runnable {
    final GoogleBillingBackend owner;

    QueryPurchaseInfosTask(GoogleBillingBackend b) {
        owner = b;
    }

    public void run()
    {
        ArrayList<String> copyIds = new ArrayList<String>(owner.pendingIds);
        y params = y.c().a(copyIds).a("inapp").a();
        owner.billingClient.a(params, new PurchaseInfosCallback(this));
    }
}
