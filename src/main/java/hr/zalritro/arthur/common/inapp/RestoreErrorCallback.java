/*
 * When the connection for a restore fails, it logs the code and calls Natives.finishRestore,
 * because BillingManager leaves finishing to the Google backend after it returns 1.
 */
package hr.zalritro.arthur.common.inapp;

import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.Logger;

class RestoreErrorCallback implements ErrorCallback
{
    final GoogleBillingBackend owner;

    RestoreErrorCallback(GoogleBillingBackend b) { owner = b; }

    @Override
    public void onError(int code)
    {

        Logger.error(owner, "restoreTransactions error: " + GoogleBillingBackend.describeResponseCode(code));
        Natives.finishRestore();
    }
}
