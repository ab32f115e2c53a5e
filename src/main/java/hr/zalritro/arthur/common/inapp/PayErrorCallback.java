/*
 * Handles a failed connection attempt made for pay: it logs the described code and reports
 * owner.pendingProductId as a failed payment with a PlayStore error message.
 */
package hr.zalritro.arthur.common.inapp;

import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.Logger;

class PayErrorCallback implements ErrorCallback
{
    final GoogleBillingBackend owner;
    PayErrorCallback(GoogleBillingBackend b) { owner = b; }

    @Override
    public void onError(int code)
    {
        Logger.error(owner, "pay error: " + GoogleBillingBackend.describeResponseCode(code));
        Natives.setPaymentResult(false, owner.pendingProductId, "null", "PlayStore error: "+ GoogleBillingBackend.describeResponseCode(code), "Google");
    }
}
