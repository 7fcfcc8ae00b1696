/*
 * Event named com.evrolia.queueoverflow, carrying only the inherited AbstractEvent fields.
 */
package com.evrolia.talkback.preferences;

import com.evrolia.talkback.bugreporter.AbstractEvent;

public class QueueOverflowEvent extends AbstractEvent {

    public QueueOverflowEvent() {
        super("com.evrolia.queueoverflow");
    }

}
