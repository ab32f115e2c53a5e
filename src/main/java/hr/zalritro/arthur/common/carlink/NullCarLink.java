/*
 * CarLinks uses this link whenever no real link is current. It keeps PROTOTYPE's defaults, leaves
 * four activity callbacks empty and always reports not ready, so isLinkActive and stopCurrent
 * treat it as inactive.
 */
package hr.zalritro.arthur.common.carlink;

import android.app.Activity;

class NullCarLink extends ICarLink.PROTOTYPE {

    final CarLinks owner;

    NullCarLink(CarLinks owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onActivityCreated(Activity activity) {
        //nop
    }

    @Override
    public void onActivityStarted(Activity activity) {
        //nop
    }

    @Override
    public void onActivityResumed(Activity activity) {
        //nop
    }

    @Override
    public void onActivityPaused(Activity activity) {
        //nop
    }

    @Override
    public boolean isReady() {
        return false;
    }
}
