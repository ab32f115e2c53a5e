/*
 * Stand-in for Play services' OnChangeListener, which no registry serves: hears changes to one
 * file of the local Drive store, on the main looper.
 */
package com.google.android.gms.drive.events;

public interface OnChangeListener {
    void onChange(ChangeEvent event);
}
