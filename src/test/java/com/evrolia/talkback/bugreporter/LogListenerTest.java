/*
 * Checks which statuses LogListener turns into bug reports and what a report holds. Errors logged
 * to the platform log arrive in the local talkback log as exception events; only errors tied to
 * certain plug-in IDs or stack frames pass the filter; listed failure kinds are ignored; and a
 * MultiStatus is rendered child by child. Most tests call logging on their own listener and judge
 * by whether a unique message text reaches the local log. Talkback is enabled before each test.
 */
package com.evrolia.talkback.bugreporter;

import static com.evrolia.talkback.TalkBackClientTest.localLog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evrolia.talkback.Activator;
import com.evrolia.talkback.CollectorStub;
import com.evrolia.talkback.preferences.TalkbackPreferences;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.eclipse.core.internal.resources.ResourceException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.WrappedException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LogListenerTest {

    private static final String PLUGIN = "com.evrolia.talkback";
    private static final String FOREIGN = "org.eclipse.core.runtime";
    private static final String NL = System.lineSeparator();

    private final LogListener listener = new LogListener();

    @BeforeEach
    void enable() {
        TalkbackPreferences.setTalkbackEnabled(true);
    }

    /** Logs an ERROR status to the listener and tells whether it was reported. */
    private boolean reported(String plugin, String message, Throwable exception) throws Exception {
        // The log is read as soon as logging returns, with no waiting, unlike the platform-log
        // test, which polls.
        listener.logging(new Status(IStatus.ERROR, plugin, message, exception), plugin);
        return localLog().contains(message);
    }

    /** @param methods the frames of the trace, each as class.method */
    private static Throwable thrownAt(Throwable throwable, String... methods) {
        StackTraceElement[] frames = new StackTraceElement[methods.length];
        for (int i = 0; i < methods.length; i++) {
            String type = methods[i].substring(0, methods[i].lastIndexOf('.'));
            String file = type.substring(type.lastIndexOf('.') + 1) + ".java";
            frames[i] = new StackTraceElement(type, methods[i].substring(type.length() + 1), file, 10);
        }
        throwable.setStackTrace(frames);
        return throwable;
    }

    @Test
    void anErrorOfThePlatformLogArrivesAsABugReport() throws Exception {
        String message = "test.log.error: logged on purpose by LogListenerTest";
        // Goes through the platform log instead of the listener field, so the report comes from
        // the listener the activator registered; the test polls for up to 10 seconds for it.
        Platform.getLog(Activator.getDefault().getBundle())
                .log(new Status(IStatus.ERROR, PLUGIN, message, new IllegalStateException("broken")));

        CollectorStub.await(10, "no bug report was logged", () -> localLog().contains("test.log.error"));
        String record = localLog().lines().filter(line -> line.contains("test.log.error")).findFirst().get();
        // Each log record ends with a comma, which is cut off before parsing.
        JsonObject event = JsonParser.parseString(record.substring(0, record.length() - 1)).getAsJsonObject();
        assertEquals("com.evrolia.talkback.exception", event.get("event").getAsString());
        JsonObject report = event.getAsJsonObject("bugreport");
        assertEquals(PLUGIN, report.get("pluginName").getAsString());
        assertEquals(Activator.getVersion(), report.get("version").getAsString());
        // The report's message is the status message, the line separator, then the exception as
        // class:message.
        assertEquals(message + NL + "java.lang.IllegalStateException:broken", report.get("message").getAsString());
        assertTrue(report.get("stacktrace").getAsString().contains("at com.evrolia.talkback.bugreporter.LogListenerTest"));
        assertTrue(report.get("configuration").getAsString().contains(" * jvm: "));
    }

    @Test
    void onlyErrorsOfEvroliaPluginsOrFramesAreReported() throws Exception {
        // A warning is not reported even from this plug-in. The bugreporting ID and the foreign
        // platform ID are not reported either, while a com.evrolia ID is reported even though no
        // such bundle is installed.
        listener.logging(new Status(IStatus.WARNING, PLUGIN, "test.filter.warning"), PLUGIN);
        assertFalse(localLog().contains("test.filter.warning"));
        assertFalse(reported("com.evrolia.bugreporting", "test.filter.bugreporting", null));
        assertFalse(reported(FOREIGN, "test.filter.foreign", null));
        assertTrue(reported("com.evrolia.not.installed", "test.filter.not.installed", null));
        // A foreign status is reported when its trace holds a frame in com.evrolia.hdt, but not
        // when its only frames are the two in the next case.
        assertTrue(reported(FOREIGN, "test.filter.evrolia.frame",
                thrownAt(new IllegalStateException(), "org.eclipse.Caller.run", "com.evrolia.hdt.Part.run")));
        assertFalse(reported(FOREIGN, "test.filter.known.frames", thrownAt(new IllegalStateException(),
                "com.evrolia.runner.EvroliaRunner.main", "com.evrolia.hdt.vhdl.ui.builder.VhdlBuilder.build")));
    }

    @Test
    void knownEclipseFailuresAreIgnored() throws Exception {
        // FileNotFoundException, ResourceException codes 368 and 271 (also inside a
        // WrappedException) and the two message texts are all ignored, while code 369 is reported,
        // so the codes must match exactly.
        assertFalse(reported(PLUGIN, "test.ignore.missing", new FileNotFoundException("x")));
        assertFalse(reported(PLUGIN, "test.ignore.368", new ResourceException(368, null, "x", null)));
        assertFalse(reported(PLUGIN, "test.ignore.271", new ResourceException(271, null, "x", null)));
        assertTrue(reported(PLUGIN, "test.ignore.369", new ResourceException(369, null, "x", null)));
        assertFalse(reported(PLUGIN, "test.ignore.wrapped",
                new WrappedException(new ResourceException(271, null, "x", null))));
        assertFalse(reported(PLUGIN, "test.ignore.sync",
                new IllegalStateException("Resource is out of sync with the file system: /p")));
        assertFalse(reported(PLUGIN, "test.ignore.string",
                new IllegalStateException("The string resource 'x.y' could not be located")));
    }

    @Test
    void aMultiStatusReportsEachChild() {
        IOException failure = new IOException("no space");
        IStatus[] children = { new Status(IStatus.ERROR, PLUGIN, "first", failure),
                new Status(IStatus.ERROR, PLUGIN, "second") };
        String report = new BugReport(new MultiStatus(PLUGIN, 0, children, "both", null)).toString();

        StringWriter trace = new StringWriter();
        failure.printStackTrace(new PrintWriter(trace));
        // Drops the first line of printStackTrace, the exception's own line, and keeps its frames.
        // The expected text fixes the exact layout: the first child's frames, blank lines, then
        // the messages of both children, the first followed by its exception as class:message, and
        // then the configuration section.
        String frames = trace.toString().substring(trace.toString().indexOf('\n'));
        String expected = "\n stacktrace=" + frames + NL + NL + NL + NL + "\n message=first" + NL
                + "java.io.IOException:no space" + NL + NL + "second" + NL + NL + "\n configuration=";
        assertTrue(report.contains(expected), report);
    }
}
