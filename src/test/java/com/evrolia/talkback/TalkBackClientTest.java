/*
 * Checks TalkBackClient and TalkbackPreferences against the collector process. Events offered
 * while Talkback is enabled go to the local log and the queue and reach the collector on flush,
 * newest first, within a size budget; activation and sending fail while the collector is down; and
 * the workspace ID and the change listeners behave as stored settings should. The tests share the
 * client's queue and the preferences, so most of them set the enabled flag themselves and one
 * flushes first instead of relying on what earlier tests left.
 */
package com.evrolia.talkback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evrolia.talkback.bugreporter.NamedEvent;
import com.evrolia.talkback.preferences.TalkbackPreferences;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class TalkBackClientTest {

    /**
     * Each upload adds a record to the local log that ends with this text; the tests use endsWith,
     * so only the latest record counts.
     */
    private static final String UPLOADED = "data uploaded to server," + System.lineSeparator();

    @BeforeAll
    static void startCollector() throws Exception {
        CollectorStub.start();
    }

    /** @return all the records of the local talkback log */
    public static String localLog() throws Exception {
        // Concatenates the rolling files from .log.4 down to .log.0 and skips any that are
        // missing, so the result ends with the content of .log.0.
        Path folder = ResourcesPlugin.getWorkspace().getRoot().getLocation().toPath().resolve(".metadata")
                .resolve("evrolia-talkback");
        StringBuilder log = new StringBuilder();
        for (int i = 4; i >= 0; i--) {
            Path file = folder.resolve("evrolia-talkback.log." + i);
            if (Files.exists(file)) {
                log.append(Files.readString(file));
            }
        }
        return log.toString();
    }

    /**
     * Takes the event field of each object in the upload's JSON array, keeping the array order.
     */
    private static List<String> events(String upload) {
        List<String> events = new ArrayList<>();
        for (JsonElement event : JsonParser.parseString(upload).getAsJsonArray()) {
            events.add(event.getAsJsonObject().get("event").getAsString());
        }
        return events;
    }

    @Test
    void offerLogsAndQueuesWhileEnabledAndDropsWhileDisabled() throws Exception {
        TalkbackPreferences.setTalkbackEnabled(false);
        // The event offered while disabled must be dropped, not held until Talkback is enabled: it
        // shows up neither in the log nor in the flushed upload.
        NamedEvent dropped = new NamedEvent("test.offer.disabled");
        TalkBackClient.offer(dropped);
        TalkbackPreferences.setTalkbackEnabled(true);
        NamedEvent kept = new NamedEvent("test.offer.enabled");
        TalkBackClient.offer(kept);

        String log = localLog();
        String json = new Gson().toJson(kept);
        // A log record is the Gson JSON of the event followed by a comma and a line separator. The
        // JSON is taken after offer, yet it carries the workspace ID and a positive timestamp, so
        // offer fills both into the event.
        assertTrue(log.contains(json + "," + System.lineSeparator()), log);
        assertFalse(log.contains("test.offer.disabled"));
        var fields = JsonParser.parseString(json).getAsJsonObject();
        assertEquals(TalkbackPreferences.getTalkbackWorkspaceID(), fields.get("workspace_id").getAsString());
        assertTrue(fields.get("timestamp").getAsLong() > 0);

        List<String> sent = events(CollectorStub.awaitUpload(TalkBackClient::flush));
        assertTrue(sent.contains("test.offer.enabled"), sent.toString());
        assertFalse(sent.contains("test.offer.disabled"));
    }

    @Test
    void flushUploadsTheQueueNewestFirst() throws Exception {
        TalkbackPreferences.setTalkbackEnabled(true);
        TalkBackClient.offer(new NamedEvent("test.flush.first"));
        TalkBackClient.offer(new NamedEvent("test.flush.second"));

        List<String> sent = events(CollectorStub.awaitUpload(TalkBackClient::flush));
        // Only the relative order of the two events is checked, because the upload may also hold
        // events left by earlier tests.
        assertTrue(sent.indexOf("test.flush.second") >= 0, sent.toString());
        assertTrue(sent.indexOf("test.flush.second") < sent.indexOf("test.flush.first"), sent.toString());
    }

    @Test
    void theQueueKeepsItsBudgetWithOneOverflowMarker() throws Exception {
        TalkbackPreferences.setTalkbackEnabled(true);
        // Empties the queue first so the budget starts unused; the content of that upload is not
        // checked.
        CollectorStub.awaitUpload(TalkBackClient::flush);
        // weighs exactly the budget of 1024 * 1024, twice its JSON length
        int rest = 1024 * 1024 / 2 - new Gson().toJson(new NamedEvent("")).length();
        TalkBackClient.offer(new NamedEvent("x".repeat(rest)));
        TalkBackClient.offer(new NamedEvent("test.queue.over"));
        TalkBackClient.offer(new NamedEvent("test.queue.dropped"));

        List<String> sent = events(CollectorStub.awaitUpload(TalkBackClient::flush));
        // The upload holds one overflow marker followed by the big event, and neither later event
        // appears: the second overflow adds no second marker.
        assertEquals(List.of("com.evrolia.queueoverflow", "x".repeat(rest)), sent);
    }

    @Test
    void activateAndSendNeedTheCollector() throws Exception {
        TalkbackPreferences.setTalkbackEnabled(true);
        // the last record of the local log, until an upload is noted
        TalkBackClient.offer(new NamedEvent("test.send.marker"));
        TalkbackPreferences.setTalkbackEnabled(false);
        // With the collector stopped, activate fails and leaves Talkback off. send fails even with
        // the preference enabled, and the log notes no upload, so its last record stays the marker
        // event.
        CollectorStub.stop();
        try {
            assertFalse(TalkBackClient.activate());
            assertFalse(TalkBackClient.isEnabled());
            TalkbackPreferences.setTalkbackEnabled(true);
            assertFalse(TalkBackClient.send(List.of("test.send.unreachable")));
            assertFalse(localLog().endsWith(UPLOADED));
            TalkbackPreferences.setTalkbackEnabled(false);
        } finally {
            // Restarted in finally so that a failed assertion does not leave the collector down
            // for the tests that follow.
            CollectorStub.start();
        }
        assertTrue(TalkBackClient.activate());
        assertTrue(TalkBackClient.isEnabled());
        assertTrue(TalkBackClient.checkConnection(true));

        int uploads = CollectorStub.uploads().size();
        // send returns false for a one-element list holding 1024 * 1024 characters and notes no
        // upload. An empty array is sent, adding exactly one collector record and an upload note
        // at the end of the log.
        assertFalse(TalkBackClient.send(List.of("x".repeat(1024 * 1024))));
        assertFalse(localLog().endsWith(UPLOADED));
        assertTrue(TalkBackClient.send(new JsonArray()));
        assertEquals(uploads + 1, CollectorStub.uploads().size());
        assertTrue(localLog().endsWith(UPLOADED));
    }

    @Test
    void theWorkspaceIdIsMadeOnceAndKept() throws Exception {
        // Clearing the stored ID makes the next read generate one. A second read returns the same
        // ID, and the ID is written to the bundle's preferences file under the workspace metadata.
        Activator.getDefault().getPreferenceStore().setValue(TalkbackPreferences.P_TALKBACK_WORKSPACE_ID, "");
        String id = TalkbackPreferences.getTalkbackWorkspaceID();
        assertFalse(id.isEmpty());
        assertEquals(id, TalkbackPreferences.getTalkbackWorkspaceID());
        Path saved = ResourcesPlugin.getWorkspace().getRoot().getLocation().toPath()
                .resolve(".metadata/.plugins/org.eclipse.core.runtime/.settings/com.evrolia.talkback.prefs");
        assertTrue(Files.readString(saved).contains(TalkbackPreferences.P_TALKBACK_WORKSPACE_ID + "=" + id));

        List<Object> changes = new ArrayList<>();
        // The listener sees only the first toggle. The second toggle, which restores the original
        // value, comes after removal, so exactly one ENABLED change is recorded.
        IPropertyChangeListener listener = event -> changes.add(event.getProperty());
        TalkbackPreferences.addPropertyChangeListener(listener);
        TalkbackPreferences.setTalkbackEnabled(!TalkbackPreferences.isTalkbackEnabled());
        TalkbackPreferences.removePropertyChangeListener(listener);
        TalkbackPreferences.setTalkbackEnabled(!TalkbackPreferences.isTalkbackEnabled());
        assertEquals(List.of(TalkbackPreferences.P_TALKBACK_ENABLED), changes);
    }
}
