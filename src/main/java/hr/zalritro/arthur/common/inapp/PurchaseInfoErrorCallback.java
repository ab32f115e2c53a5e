/*
 * When the connection for requestPurchaseInfos fails, every id in pendingIds is reported as
 * unavailable and the set is emptied, so the next request starts with an empty queue.
 */
package hr.zalritro.arthur.common.inapp;

import hr.zalritro.arthur.common.Logger;

class PurchaseInfoErrorCallback implements ErrorCallback
{
    final GoogleBillingBackend owner;

    PurchaseInfoErrorCallback(GoogleBillingBackend b) {
        owner = b;
    }


    @Override
    public void onError(int code)
    {
        Logger.error(owner, "requestPurchaseInfo error: " + GoogleBillingBackend.describeResponseCode(code));
        for (String id : owner.pendingIds)
        {
            GoogleBillingBackend.reportInfoUnavailable(id);
        }
        owner.pendingIds.clear();
    }
}
