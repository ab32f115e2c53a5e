/*
 * Connection listener built by GoogleBillingBackend.startConnection. Code 0 runs the deferred task
 * and any other code goes to the error callback; either may be null, and then nothing runs.
 */
package hr.zalritro.arthur.common.inapp;

import com.android.billingclient.api.l;

import hr.zalritro.arthur.common.Logger;

class BillingSetupListener implements l
{
    final GoogleBillingBackend owner;
    final Runnable runnable;
    final ErrorCallback listener;

    BillingSetupListener(GoogleBillingBackend b, Runnable afterInit, ErrorCallback onError)
    {
        owner = b;
        runnable = afterInit;
        listener = onError;
    }

    @Override
    public void a(int responseCode)
    {
        Logger.info(this,
                "Billing setup finished. Response code: " + responseCode);
        if (responseCode == 0)
        {
            if (runnable != null)
                runnable.run();
        } else if (listener != null)
            listener.onError(responseCode);
    }

    /**
     * The disconnect is only logged; the next runWhenReady call reconnects if billingClient.a()
     * then returns false.
     */
    public void a()
    {
        Logger.warn(owner, "Billing service disconnected");
    }
}
