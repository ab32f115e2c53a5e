/*
 * Logs a failed initial billing setup with the described code; the manager's mask stays 1 because
 * initialize has already returned true.
 */
package hr.zalritro.arthur.common.inapp;

import hr.zalritro.arthur.common.Logger;

class InitErrorCallback implements ErrorCallback
{
    final GoogleBillingBackend owner;

    InitErrorCallback(GoogleBillingBackend b) { owner = b; }

    public void onError(int code)
    {
        Logger.error("Error in Google Billing initialization: " + GoogleBillingBackend.describeResponseCode(code));
    }
}
