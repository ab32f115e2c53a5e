/*
 * Handles the details query started by QueryPurchaseInfosTask. On a nonzero code, every pending id
 * is reported as unavailable. On 0, each returned detail is reported as available and its id is
 * removed from pendingIds, and any ids left over are reported as unavailable. pendingIds is
 * cleared at the end in both cases.
 */
package hr.zalritro.arthur.common.inapp;

import com.android.billingclient.api.ab;
import com.android.billingclient.api.w;

import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.Logger;

import java.util.List;

class PurchaseInfosCallback implements ab
{
    final QueryPurchaseInfosTask owner;

    PurchaseInfosCallback(QueryPurchaseInfosTask t){ owner = t; }

    @Override
    public void a(int responseCode, List<w> skuDetailsList)
    {
        if (responseCode != 0)
        {
            Logger.error(owner.owner, "requestPurchaseInfos failed: " + GoogleBillingBackend.describeResponseCode(responseCode));
            for (String id : owner.owner.pendingIds)
            {
                GoogleBillingBackend.reportInfoUnavailable(id);
            }
        } else
        {
            //report the details that were returned
            if (skuDetailsList != null)
            {
                for (w details : skuDetailsList)
                {
                    // details.b() is divided by 1E6, so 990000 gives a price of 0.99; details.c()
                    // is passed along unchanged as sPrice.
                    double price = (double) details.b() / 1E6;
                    String sPrice = details.c();
                    Natives.setInfoResult(true, details.a(), null, null, sPrice, price, "Google");
                    // pendingIds is the live set, so ids queued after the task took its copy are
                    // reported as unavailable below; details for ids not in the set are still
                    // reported.
                    if (owner.owner.pendingIds.contains(details.a()))
                        owner.owner.pendingIds.remove(details.a());
                }
            }
            //ids without details are reported as unavailable
            for (String id : owner.owner.pendingIds)
                GoogleBillingBackend.reportInfoUnavailable(id);
        }
        owner.owner.pendingIds.clear();
    }
}
