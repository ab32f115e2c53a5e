/*
 * Stand-in for Play services' ListenerToken, which no registry serves: what addChangeListener
 * hands back for removeChangeListener.
 */
package com.google.android.gms.drive.events;

public interface ListenerToken {
}
