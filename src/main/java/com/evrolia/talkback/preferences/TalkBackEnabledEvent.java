/*
 * Event recording that Talkback was switched on; it carries the same event, timestamp and
 * workspace ID fields as AbstractEvent without extending it, plus a fixed description.
 */
package com.evrolia.talkback.preferences;

class TalkBackEnabledEvent {

    private final long timestamp = System.currentTimeMillis();

    @SuppressWarnings("unused")
    private final String event;
    private final String description;
    private String workspace_id;

    TalkBackEnabledEvent() {
        this.event = "com.evrolia.talkback.enabled";
        this.workspace_id = TalkbackPreferences.getTalkbackWorkspaceID();
        this.description = "More talkback events will be logged here";
    }

}
