/*
 * Runs when the connection for an already-owned item lookup fails. It logs the described code and
 * reports productId as a failed payment with the message Not purchased.
 */
package hr.zalritro.arthur.common.inapp;

import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.Logger;

class ExistingPurchaseErrorCallback implements ErrorCallback
{
    final GoogleBillingBackend owner;
    final String productId;

    ExistingPurchaseErrorCallback(GoogleBillingBackend b, String id) {
        owner = b;
        productId = id;
    }

    @Override
    public void onError(int code)
    {
        Logger.error(owner, "getExistingPurchaseAsync error: " + GoogleBillingBackend.describeResponseCode(code));
        Natives.setPaymentResult(false, productId, "null", "Not purchased", "Google");
    }

}
