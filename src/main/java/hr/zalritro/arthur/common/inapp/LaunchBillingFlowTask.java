/*
 * Runs once billing is ready: it builds params from owner.pendingProductId and "inapp" and passes
 * them, with activityRef.get(), to billingClient.a. A nonzero return is logged, code 7 starts an
 * existing-purchase lookup, and other codes report a failed payment. On 0 nothing is reported
 * here, and the outcome is left to GoogleBillingBackend.a(int, List).
 */
package hr.zalritro.arthur.common.inapp;

import com.android.billingclient.api.m;

import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.Logger;

class LaunchBillingFlowTask implements Runnable {
    final GoogleBillingBackend owner;
    LaunchBillingFlowTask(GoogleBillingBackend b) {
        owner = b;
    }

    public void run()
    {
        m billingFlowParams = m.h()
                .a(owner.pendingProductId).b("inapp").a();
        int error = owner.billingClient.a(owner.activityRef.get(),
                billingFlowParams);
        if (error != 0)
        {
            Logger.error(owner, "launchBillingFlow error " + GoogleBillingBackend.describeResponseCode(error));
            if (error == 7)
                //item already owned: look up the existing purchase
                owner.queryExistingPurchase(owner.pendingProductId);
            else Natives.setPaymentResult(false, owner.pendingProductId, "null", "PlayStore error: "+ GoogleBillingBackend.describeResponseCode(error), "Google");
        }
    }
}
