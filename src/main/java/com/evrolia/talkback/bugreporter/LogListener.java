package com.evrolia.talkback.bugreporter;

import com.evrolia.talkback.TalkBackClient;

import java.io.FileNotFoundException;
import java.util.regex.Pattern;

import org.eclipse.core.internal.resources.ResourceException;
import org.eclipse.core.resources.IResourceStatus;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.util.WrappedException;

/**
 * Turns logged statuses into bug-report events when filter() accepts them.
 */
public class LogListener implements ILogListener {

    @Override
    public void logging(IStatus status, String plugin) {
        if (filter(status)) {
            // The report, with its stack trace and system summary, is built only for statuses that
            // pass the filter.
            TalkBackClient.offer(new BugReportEvent(new BugReport(status)));
        }
    }

    /**
     * Filter out things that should not be investigated.
     *
     * @param status
     * @return true if the status should be reported
     */
    private boolean filter(IStatus status) {
        String pluginName = status.getPlugin();

        // Only ERROR severity is reported; warnings, info and cancel never are.
        if (status.getSeverity() != IStatus.ERROR) {
            return false;
        }

        // don't report bug-report reporter exceptions
        if (pluginName.contains("bugreporting")) {
            return false;
        }

        // filter out known Eclipse errors
        Throwable exception = status.getException();
        if (exception != null) {
            // ignore FileNotFoundExceptions
            if (exception instanceof FileNotFoundException) {
                return false;
            }

            if (isIgnorableResourceException(exception)) {
                return false;
            }

            // also check the exception wrapped by EMF
            if (exception instanceof WrappedException) {
                WrappedException wrappedException = (WrappedException) exception;
                Exception innerException = wrappedException.exception();
                if (isIgnorableResourceException(innerException)) {
                    return false;
                }
            }

            /*
             * The checks for messages in the status-message only make sense if
             * an exception does exists. Without exception, the code relies on
             * the evrolia stacktrace for filtering.
             */
            String message = exception.getMessage();
            // These checks use the exception's message, not the status message; a null message
            // skips them all.
            if (message != null) {
                if (message.contains("Resource is out of sync with the file system:")) {
                    return false;
                }
                if (message.contains("File system input or output error:")) {
                    return false;
                }
                if (message.contains("Warning: Detected recursive attempt by part ")) {
                    return false;
                }

                if (message.contains("java.io.IOException: Invalid signature for a binary EMF serialization")) {
                    return false;
                }

                // ignore messages about resources that do not exist
                if (checkForRegex("org.eclipse.core.internal.resources.ResourceException: Resource '.*' does not exist.",
                        message)) {
                    return false;
                }

                // ignore messages about files that are not found
                if (checkForRegex("org.eclipse.core..*Exception: File not found: .*", message)) {
                    return false;
                }

                if (checkForRegex("org.eclipse.xtext.builder.clustering.ClusteringBuilderState  - Error loading resource from: .*",
                        message)) {
                    return false;
                }

                if (checkForRegex("Caused by: org.eclipse.core.runtime.CoreException: Cannot open .* for reading.  It is not an actual file",
                        message)) {
                    return false;
                }

                if (checkForRegex("The string resource '.*' could not be located", message)) {
                    return false;
                }

                // ignore resource cache failures
                if (message.startsWith("com.evrolia.hdt.vhdl.VhdlResource - Could not add resource to cache")) {
                    return false;
                }

                // ignore messages as follows...
                // index.ser (access is denied)
                if (message.contains("index.ser (Access is denied)")) {
                    return false;
                }

            }
        }

        // TODO find a more reliable way to detect the "Evrolia part"
        String stacktrace = Utils.getStacktrace(status.getException());
        // Removes known Evrolia frames and class names so that they alone do not make a foreign
        // failure count as a Evrolia one through the ".evrolia" check below.
        stacktrace=stacktrace.replace("com.evrolia.runner.EvroliaRunner.main(EvroliaRunner.java", "")
                .replace("com.evrolia.runner.EvroliaRunner.start(EvroliaRunner.java", "")
                .replace("com.evrolia.hdt.vhdl.ui.builder.OptimizedClusteringBuilderState.doUpdate(OptimizedClusteringBuilderState.java", "")
                .replace("com.evrolia.hdt.shared.ui.marketing.MarketingBoxContribution", "")
                .replace("com.evrolia.hdt.vhdl.ui.builder.VhdlBuilder.build(VhdlBuilder.java", "")
                .replace("com.evrolia.hdt.vhdl.ui.builder.VhdlBuilder.doBuild(VhdlBuilder.java", "");

        // Reported when the plugin ID contains "com.evrolia" or the remaining trace still mentions
        // ".evrolia".
        if (pluginName.contains("com.evrolia") || stacktrace.contains(".evrolia")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compiles the pattern on every call; a partial match anywhere counts as true.
     */
    private static boolean checkForRegex(String regex, String message) {
        return Pattern.compile(regex).matcher(message).find();
    }

    /**
     * Only the ResourceException's own status code is checked; RESOURCE_NOT_FOUND and
     * FAILED_READ_LOCAL are ignored.
     */
    private static boolean isIgnorableResourceException(Throwable throwable) {
        if (throwable instanceof ResourceException) {
            ResourceException resourceException = (ResourceException) throwable;
            int code = resourceException.getStatus().getCode();
            // ignore these resource status codes
            if (code == IResourceStatus.RESOURCE_NOT_FOUND) {
                return true;
            }
            if (code == IResourceStatus.FAILED_READ_LOCAL) {
                return true;
            }
        }
        return false;
    }

}
