/*
 * Wraps one BugReport in an event named com.evrolia.talkback.exception.
 */
package com.evrolia.talkback.bugreporter;

public class BugReportEvent extends AbstractEvent {

    final BugReport bugreport;

    public BugReportEvent(BugReport bugreport) {
        super("com.evrolia.talkback.exception");
        this.bugreport = bugreport;
    }

}
