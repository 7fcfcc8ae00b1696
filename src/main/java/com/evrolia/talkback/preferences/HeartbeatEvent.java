/*
 * Heartbeat event that, besides the inherited fields, records the version returned by
 * Activator.getVersion() at construction.
 */
package com.evrolia.talkback.preferences;

import com.evrolia.talkback.Activator;
import com.evrolia.talkback.bugreporter.AbstractEvent;

public class HeartbeatEvent extends AbstractEvent {

    public final String evrolia_version = Activator.getVersion();

    public HeartbeatEvent() {
        super("com.evrolia.talkback.heartbeat");
    }

}
