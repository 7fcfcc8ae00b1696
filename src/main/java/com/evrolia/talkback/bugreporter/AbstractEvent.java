/*
 * Base for events: a subclass supplies the name, and construction records the time in milliseconds
 * and the workspace ID from TalkbackPreferences.
 */
package com.evrolia.talkback.bugreporter;

import com.evrolia.talkback.preferences.TalkbackPreferences;

public abstract class AbstractEvent {

    protected final String event;
    protected final long timestamp;
    protected final String workspace_id;

    public AbstractEvent(String event) {
        super();
        this.event = event;
        this.timestamp = System.currentTimeMillis();
        this.workspace_id = TalkbackPreferences.getTalkbackWorkspaceID();
    }

}
