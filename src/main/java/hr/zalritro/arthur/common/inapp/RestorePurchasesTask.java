/*
 * Reads billingClient.a("inapp") synchronously. On code 0, every entry in result.b() is reported
 * as a successful payment marked restored. finishRestore is called once on both paths, after any
 * reports.
 */
package hr.zalritro.arthur.common.inapp;

import com.android.billingclient.api.t;
import com.android.billingclient.api.u;

import hr.zalritro.arthur.common.Natives;

import java.util.List;

class RestorePurchasesTask implements Runnable {
    final GoogleBillingBackend owner;
    RestorePurchasesTask(GoogleBillingBackend b) { owner = b; }

    public void run()
    {
        u result =
                owner.billingClient.a("inapp");
        if (result.a() != 0)
            Natives.finishRestore();
        else
        {
            List<t> purchases = result.b();
            for (t purchase : purchases)
                Natives.setPaymentResult(true, purchase.a(),
                        owner.buildPurchaseData(purchase), "restored","Google");
            Natives.finishRestore();
        }
    }

}
