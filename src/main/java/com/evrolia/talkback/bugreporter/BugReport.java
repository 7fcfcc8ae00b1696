/*
 * Builds a text bug report from an Eclipse IStatus: the constructor collects the talkback plugin's
 * own version, the reporting plugin and its version, combined messages and stack traces, and a
 * system summary from Utils. Multi-statuses are walked recursively so that every leaf status
 * contributes, and toString renders the fields that are not null.
 */
package com.evrolia.talkback.bugreporter;

import com.google.common.base.Strings;
import com.evrolia.talkback.Activator;

import org.eclipse.core.runtime.IStatus;

public class BugReport {

    private final String version;
    private final String pluginName;
    private final String pluginVersion;
    private final String stacktrace;
    private final String message;
    private final String configuration;

    public BugReport(IStatus status) {
        this.pluginName = status.getPlugin();
        // The version of this plugin's own bundle, unlike pluginVersion, which belongs to the
        // plugin that logged the status.
        this.version = getVersion();
        this.pluginVersion = Utils.getVersion(status.getPlugin());
        this.stacktrace = getStacktrace(status);
        this.message = getMessage(status);
        this.configuration = Utils.getSystemSummary();
    }

    private static String getVersion() {
        try {
            // Any exception while looking up the bundle yields "unknown", so report creation does
            // not fail.
            return Activator.getDefault().getBundle().getVersion().toString();
        } catch (Exception e) {
            return "unknown";
        }
    }

    private static String NL = System.getProperty("line.separator");

    private String getMessage(IStatus status) {
        return getMessage(status, new StringBuffer()).toString();
    }

    private StringBuffer getMessage(IStatus status, StringBuffer buffer) {
        // Only leaves contribute text; the multi-status's own message and exception are skipped,
        // and each child is followed by two line separators, also after the last one.
        if (status.isMultiStatus()) {
            for (IStatus child : status.getChildren()) {
                getMessage(child, buffer);
                buffer.append(NL + NL);
            }
            return buffer;
        }
        // Example: message "Build failed" with an IllegalStateException("bad") gives "Build
        // failed", a line separator, then "java.lang.IllegalStateException:bad".
        String message = status.getMessage();
        if (status.getException() != null) {
            String exceptionName = status.getException().getClass().getName();
            message += NL + exceptionName;
            String exceptionMessage = status.getException().getMessage();
            if (!Strings.isNullOrEmpty(exceptionMessage)) {
                message += ":" + exceptionMessage;
            }
        }
        buffer.append(message);
        return buffer;
    }

    private String getStacktrace(IStatus status) {
        return getStacktrace(status, new StringBuffer()).toString();
    }

    private StringBuffer getStacktrace(IStatus status, StringBuffer buffer) {
        if (status.isMultiStatus()) {
            for (IStatus child : status.getChildren()) {
                getStacktrace(child, buffer);
                buffer.append(NL + NL);
            }
            return buffer;
        }
        // A leaf without an exception adds an empty string, since Utils.getStacktrace returns ""
        // for null.
        buffer.append(Utils.getStacktrace(status.getException()));
        return buffer;
    }

    public String getReport() {
        return this.toString();
    }

    /**
     * Null fields are left out, and each present field starts on its own line after the header.
     */
    @Override
    public String toString() {
        // NOTE: keep line breaks
        return "BugReport [" + //
                (version == null ? "" : "\n version=" + version)
                + (pluginName == null ? "" : "\n pluginName=" + pluginName)
                + (pluginVersion == null ? "" : "\n pluginVersion=" + pluginVersion)
                + (stacktrace == null ? "" : "\n stacktrace=" + stacktrace)
                + (message == null ? "" : "\n message=" + message)
                + (configuration == null ? "" : "\n configuration=" + configuration)
                + "\n]";
    }

}
