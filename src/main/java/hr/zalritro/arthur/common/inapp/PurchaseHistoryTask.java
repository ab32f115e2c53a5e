/*
 * Looks up an already-owned product by calling billingClient.a("inapp") synchronously and scanning
 * result.b() for the entry whose a() equals purchaseId. A match is reported as a successful
 * payment marked restored, with buildPurchaseData. If nothing matches, the report is Not
 * purchased, and a nonzero code or a null list gives a PlayStore error failure. Each run sends
 * exactly one payment result.
 */
package hr.zalritro.arthur.common.inapp;

import com.android.billingclient.api.t;
import com.android.billingclient.api.u;

import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.Logger;

import java.util.List;

class PurchaseHistoryTask implements Runnable {
    final GoogleBillingBackend owner;
    final String purchaseId;

    PurchaseHistoryTask(GoogleBillingBackend b, String id)
    {
        owner = b;
        purchaseId = id;
    }

    @Override
    public void run()
    {
        u result = owner.billingClient.a("inapp");
        int code = result.a();
        List<t> purchasesList = result.b();
        // A code of 0 with a null list takes the error branch, which gives the message PlayStore
        // error: OK.
        if (code == 0 && purchasesList != null)
        {
            for (t purchase : purchasesList)
            {
                // The loop returns at the first match, so several entries with the same id still
                // produce a single report.
                if (purchase.a().equals(purchaseId))
                {
                    Natives.setPaymentResult(true, purchaseId, owner.buildPurchaseData(purchase), "restored", "Google");
                    return;
                }
            }
            Natives.setPaymentResult(false, purchaseId, "null", "Not purchased", "Google");
        }
        else
        {
            Logger.error(this, "onPurchaseHistoryResponse : " + GoogleBillingBackend.describeResponseCode(code));
            Natives.setPaymentResult(false, purchaseId, "null", "PlayStore error: "+ GoogleBillingBackend.describeResponseCode(code), "Google");
        }
    }
}
