/*
 * Event whose name is supplied by the caller; it adds no fields.
 */
package com.evrolia.talkback.bugreporter;

public class NamedEvent extends AbstractEvent {

    public NamedEvent(String event) {
        super(event);
    }

}
