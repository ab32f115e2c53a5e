/*
 * Task run after a successful billing setup; it sets the manager's supported mask to the Google
 * bit, 1.
 */
package hr.zalritro.arthur.common.inapp;

class EnableSupportedTask implements Runnable {
    final GoogleBillingBackend owner;
    EnableSupportedTask(GoogleBillingBackend b) {
        owner = b;
    }

    public void run()
    {
        owner.manager.addSupported(1);
    }
}
