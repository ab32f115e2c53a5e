/*
 * Receives the nonzero response code when a connection made for a deferred billing task fails.
 */
package hr.zalritro.arthur.common.inapp;

interface ErrorCallback 
{
    void onError(int billingResponse);
}
