/*
 * Drives the Talkback preference page through a real, non-blocking PreferenceDialog. It checks the
 * stored settings, the validation run when Talkback is enabled, the upload that OK triggers, the
 * two links and the intro action that opens the page. The collector process is started once for
 * the class; openPage writes the preferences first and then opens the dialog, and closeDialog
 * closes the dialog after each test unless the test has set the field to null. Controls are found
 * by walking the widget tree and matching text by prefix, and clicks are made by flipping check
 * buttons and firing SWT.Selection directly.
 */
package com.evrolia.talkback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evrolia.talkback.preferences.TalkbackPreferencePage;
import com.evrolia.talkback.preferences.TalkbackPreferences;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.internal.intro.impl.model.loader.ModelLoaderUtil;
import org.eclipse.ui.intro.config.IIntroAction;
import org.eclipse.ui.intro.config.IIntroURL;
import org.eclipse.ui.intro.config.IntroURLFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PreferencePageTest {

    /**
     * These are prefixes of the check-button labels; button() matches with startsWith, so the full
     * labels may go on past them.
     */
    private static final String ENABLE = "Enable Talkback";
    private static final String PLAIN_TEXT = "Send unencrypted";

    /**
     * Set by openPage; a test whose OK click has already closed the dialog sets this to null so
     * closeDialog does not close it a second time.
     */
    private PreferenceDialog dialog;

    @BeforeAll
    static void startCollector() throws Exception {
        CollectorStub.start();
    }

    @AfterEach
    void closeDialog() {
        if (dialog != null) {
            dialog.close();
        }
    }

    /**
     * The preferences are written before the dialog is created so the page reads them when it
     * builds its controls. setBlockOnOpen(false) makes open() return at once, so the test can keep
     * driving widgets on the same thread. The final assertion both checks that the dialog selected
     * the page by its ID and casts it.
     */
    private TalkbackPreferencePage openPage(boolean enabled, boolean plaintext) {
        TalkbackPreferences.setTalkbackEnabled(enabled);
        TalkbackPreferences.setTalkbackPlainText(plaintext);
        dialog = PreferencesUtil.createPreferenceDialogOn(null, TalkbackPreferencePage.ID, null, null);
        dialog.setBlockOnOpen(false);
        dialog.open();
        return assertInstanceOf(TalkbackPreferencePage.class, dialog.getSelectedPage());
    }

    /** @return the first control below the given one, itself included, that matches */
    private static Control find(Control control, Predicate<Control> matches) {
        // Depth-first and pre-order: a matching parent wins over its children, among siblings the
        // first in getChildren order wins, and null means nothing below matched.
        if (matches.test(control)) {
            return control;
        }
        if (control instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                Control found = find(child, matches);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Button button(TalkbackPreferencePage page, String text) {
        return (Button) find(page.getControl(), c -> c instanceof Button b && b.getText().startsWith(text));
    }

    private static Link link(TalkbackPreferencePage page, String text) {
        return (Link) find(page.getControl(), c -> c instanceof Link l && l.getText().startsWith(text));
    }

    /**
     * notifyListeners does not change a check button's state, so the selection is flipped first,
     * as a real click would do, before the listeners run; push buttons and links only get the
     * event.
     */
    private static void click(Control control) {
        if (control instanceof Button button && (button.getStyle() & SWT.CHECK) != 0) {
            button.setSelection(!button.getSelection());
        }
        control.notifyListeners(SWT.Selection, null);
    }

    private Button okButton() {
        // Kept boxed so that equals can compare it with the Integer the dialog stored as the
        // button's data.
        Integer ok = IDialogConstants.OK_ID;
        return (Button) find(dialog.getShell(), c -> c instanceof Button && ok.equals(c.getData()));
    }

    @Test
    void opensOnTheTalkbackPageWithTheStoredSettings() {
        // Opened disabled with plain text on, the page must mirror both values and, having nothing
        // to validate, be valid.
        TalkbackPreferencePage page = openPage(false, true);
        assertFalse(button(page, ENABLE).getSelection());
        assertTrue(button(page, PLAIN_TEXT).getSelection());
        assertTrue(page.isValid());
    }

    @Test
    void enablingPassesTheCheckAndOkUploadsTheEnabledEvent() throws Exception {
        TalkbackPreferencePage page = openPage(false, true);
        // Both clicks go through the page's selection listeners. With the collector running,
        // enabling validates without an error, and turning plain text off keeps the page valid.
        click(button(page, ENABLE));
        click(button(page, PLAIN_TEXT));
        assertTrue(page.isValid());
        assertNull(page.getErrorMessage());

        // OK closes the dialog, so the field is cleared right after. The upload must carry the
        // enabled event, and the stored preferences must now read enabled and not plain text.
        String upload = CollectorStub.awaitUpload(() -> click(okButton()));
        dialog = null;
        assertTrue(upload.contains("\"event\":\"com.evrolia.talkback.enabled\""), upload);
        assertTrue(TalkbackPreferences.isTalkbackEnabled());
        assertFalse(TalkbackPreferences.usePlainText());
    }

    @Test
    void enablingFailsWhenTheCollectorCannotBeReached() throws Exception {
        // With the collector down the enable check fails; the finally block restarts it so later
        // tests in the class still find it.
        CollectorStub.stop();
        try {
            TalkbackPreferencePage page = openPage(false, false);
            click(button(page, ENABLE));
            assertFalse(page.isValid());
            // The hint to send unencrypted is shown only while plain text is off; once plain text
            // is selected the message drops the hint, but the page stays invalid.
            assertEquals("Failed to enable Talkback (Cannot connect to server). Try selecting \"Send unencrypted\"",
                    page.getErrorMessage());

            click(button(page, PLAIN_TEXT));
            assertFalse(page.isValid());
            assertEquals("Failed to enable Talkback (Cannot connect to server).", page.getErrorMessage());
        } finally {
            CollectorStub.start();
        }
    }

    @Test
    void linksOpenInTheExternalBrowser() throws Exception {
        // A folder next to the collector folder gets an executable shell script that appends the
        // arguments of each launch to the file opened, one line per launch; the assertions rely on
        // the link handler starting it.
        Path folder = Path.of(System.getProperty("talkback.collector.dir")).resolveSibling("browser");
        Path opened = folder.resolve("opened");
        Files.createDirectories(folder);
        Files.deleteIfExists(opened);
        Path browser = folder.resolve("firefox");
        Files.writeString(browser, "#!/bin/sh\necho \"$@\" >> \"" + opened + "\"\n");
        Files.setPosixFilePermissions(browser, PosixFilePermissions.fromString("rwxr-xr-x"));

        TalkbackPreferencePage page = openPage(false, false);
        click(link(page, "<a>More info</a>"));
        // Each click is awaited before the next, so the lines of opened follow click order: the
        // first holds the info URL and the second a file URL inside the Talkback log folder.
        awaitLines(opened, 1);
        click(link(page, "<a>Talkback log</a>"));
        awaitLines(opened, 2);

        String log = TalkBackRollingLogger.getLogFolderPath().toString();
        var lines = Files.readAllLines(opened);
        assertEquals("http://www.vendor.example/app/talkback", lines.get(0));
        assertTrue(lines.get(1).contains("file://" + log), lines.get(1));
    }

    /**
     * Waits for at least, not exactly, the count, so an extra launch does not stall the wait.
     */
    private static void awaitLines(Path file, int count) throws Exception {
        CollectorStub.await(20, "the browser was not started",
                () -> Files.exists(file) && Files.readAllLines(file).size() >= count);
    }

    @Test
    void introActionOpensThePreferencesOnTheTalkbackPage() {
        // IntroURL.execute() hands runAction's IIntroAction the site of the open welcome page, and this IDE
        // has no product with one: the action is made as runAction makes it, from the URL's parameters
        IIntroURL url = IntroURLFactory.createIntroURL("http://org.eclipse.ui.intro/runAction"
                + "?pluginId=com.evrolia.talkback&class=com.evrolia.talkback.OpenTalkbackPreferencePageAction");
        Object action = ModelLoaderUtil.createClassInstance(url.getParameter("pluginId"), url.getParameter("class"));

        // the action opens the dialog and waits for it to close: close it once it is up
        Display display = Display.getCurrent();
        // Holds the page seen in the dialog, because the assertion runs after run() has returned
        // and the dialog is closed by then.
        AtomicReference<Object> shown = new AtomicReference<>();
        // Runs every 100 ms on the UI thread while the blocking run() waits. The first shell whose
        // data is a PreferenceDialog has its selected page recorded and is closed, which lets
        // run() return; if there is none yet, the runnable schedules itself again.
        Runnable closeDialog = new Runnable() {
            @Override
            public void run() {
                for (Shell shell : display.getShells()) {
                    if (shell.getData() instanceof PreferenceDialog preferences) {
                        shown.set(preferences.getSelectedPage());
                        preferences.close();
                        return;
                    }
                }
                display.timerExec(100, this);
            }
        };
        display.timerExec(100, closeDialog);
        ((IIntroAction) action).run(null, new Properties());
        // A delay of -1 cancels a timer that is still pending, so closeDialog does not keep
        // polling into later tests.
        display.timerExec(-1, closeDialog);

        // The page is still null here if no preference dialog appeared before run() returned.
        assertInstanceOf(TalkbackPreferencePage.class, shown.get());
    }
}
