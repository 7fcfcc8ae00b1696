/*
 * Preference page that switches Talkback on or off and chooses unencrypted sending. Each checkbox
 * change runs validate, which tests the server connection when Talkback is checked and blocks
 * finishing the dialog if the test fails. performOk writes both flags to TalkbackPreferences and,
 * only when Talkback goes from off to on, offers and flushes a TalkBackEnabledEvent. Two links
 * open an information page and the local Talkback log folder in the external browser.
 */
package com.evrolia.talkback.preferences;

import com.evrolia.talkback.TalkBackClient;
import com.evrolia.talkback.TalkBackRollingLogger;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;

public class TalkbackPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
    private static final Logger LOG = Logger.getLogger(TalkbackPreferencePage.class);

    public static final String ID = "com.evrolia.talkback.preferences.TalkbackPreferencePage";
    /**
     * Shown as the tooltip of the More info link and opened when that link is clicked.
     */
    private static final String LEARN_MORE_LINK = "http://www.vendor.example/app/talkback";

    /**
     * validate and performOk read both buttons, so they depend on createContents having run first.
     */
    private Button btnFullTalkback;
    private Button btnPlainText;

    @Override
    public void init(IWorkbench workbench) { /* NOP */ }

    @Override
    public Control createContents(Composite parent) {

        // A message of one line break keeps the message area's height reserved; validate replaces
        // or clears it.
        setErrorMessage("\n"); // to reserve some space for possible error

        // main composite
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout());

        // the main talkback checkbox
        btnFullTalkback = new Button(container, SWT.CHECK);
        btnFullTalkback.setText("Enable Talkback");
        // Starts from the stored flag; TalkbackPreferences reports false if the store cannot be
        // read.
        btnFullTalkback.setSelection(TalkbackPreferences.isTalkbackEnabled());
        btnFullTalkback.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                validate();
            }
        });

        // Plaintext has restricted usability; only use when really necessary
        btnPlainText = new Button(container, SWT.CHECK);
        btnPlainText.setText("Send unencrypted (Useful for inspection or if your firewall blocks SSL)");
        btnPlainText.setSelection(TalkbackPreferences.usePlainText());
        btnPlainText.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                validate();
            }
        });

        Label lblAutomaticallySendsUsage = new Label(container, SWT.WRAP);
        String message = "Help improve Evrolia by automatically submitting usage statistics and error stack traces.";
        message += "\n\nEvrolia Talkback is required for users of the free Evrolia Studio Starter and for Educational users.\n";
        message += "If you choose not to enable Talkback, please configure a valid license key.";
        lblAutomaticallySendsUsage.setText(message);

        // fill the vertical whitespace on the remaining height
        Composite verticalWhitespaceComposite = new Composite(container, SWT.NONE);
        // grabExcessVerticalSpace is true, so this empty composite takes the remaining height and
        // pushes the links to the bottom.
        verticalWhitespaceComposite.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));
        verticalWhitespaceComposite.setLayout(new FillLayout(SWT.HORIZONTAL));

        // the information link
        Link linkLearnMore = new Link(container, SWT.NONE);
        linkLearnMore.setText("<a>More info</a>: Learn more about Evrolia Talkback");
        linkLearnMore.setToolTipText(LEARN_MORE_LINK);
        linkLearnMore.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event e) {
                openUrlInBrowser(LEARN_MORE_LINK);
            }
        });

        Link linkLogFile = new Link(container, SWT.NONE);
        linkLogFile.setText("<a>Talkback log</a>: Inspect which information Talkback is transmitting");
        // The folder path is read once here, and the tooltip and the click handler use the same
        // value.
        final String talkBackLogFilePath = TalkBackRollingLogger.getLogFolderPath().toString();
        linkLogFile.setToolTipText("All TalkBack events are written to " + talkBackLogFilePath);
        linkLogFile.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event e) {
                openUrlInBrowser("file://" + talkBackLogFilePath);
            }
        });

        // trigger an initial validation and mark valid/invalid
        validate();

        return container;
    }

    private void validate() {
        // Unencrypted sending only matters when Talkback is on, so its checkbox is disabled
        // otherwise while keeping its checked state.
        btnPlainText.setEnabled(btnFullTalkback.getSelection());

        if (btnFullTalkback.getSelection()) {
            // set pending status; block a finish of the dialog
            setErrorMessage("Checking connection...");
            // The page stays invalid during the check; the pending message is visible only while
            // checkConnection runs, since the check runs inline.
            setValid(false);

            // The test uses the currently checked transport, so ticking "Send unencrypted"
            // re-tests over plain text.
            if (checkConnection(btnPlainText.getSelection())) {
                setValid(true);
                setErrorMessage(null);
            } else {
                setValid(false);
                String newMessage = "Failed to enable Talkback (Cannot connect to server).";
                // Suggests plain text only when plain text was not the transport that just failed.
                if (!btnPlainText.getSelection()) {
                    newMessage += " Try selecting \"Send unencrypted\"";
                }
                setErrorMessage(newMessage);
            }
        } else {
            // no use to check something, since Talkback will be disabled; so do
            // not block finishes
            setValid(true);
            setErrorMessage(null);
        }
    }

    /**
     * Checks that we can connect to the ingestion endpoint
     *
     * @return true if the connection succeeded
     */
    private boolean checkConnection(boolean usePlaintext) {
        return TalkBackClient.checkConnection(usePlaintext);
    }

    @Override
    public boolean performOk() {
        // The superclass result is returned unchanged, and the flags are stored whatever it is.
        boolean ok = super.performOk();

        // Read before saving so that an off-to-on change can be detected; saving an already
        // enabled state again sends nothing.
        boolean wasEnabled = TalkbackPreferences.isTalkbackEnabled();
        boolean enabled = btnFullTalkback.getSelection();
        boolean plaintext = btnPlainText.getSelection();

        // The plain-text flag is set first, so that the save in setTalkbackEnabled writes both.
        TalkbackPreferences.setTalkbackPlainText(plaintext);
        TalkbackPreferences.setTalkbackEnabled(enabled);

        // send event that talkback is enabled
        if (enabled && !wasEnabled) {
            TalkBackClient.offer(new TalkBackEnabledEvent());
            TalkBackClient.flush();
        }

        return ok;
    }

    @Override
    public void dispose() {
        // Only the Talkback checkbox is disposed explicitly here, before the superclass disposal.
        btnFullTalkback.dispose();
        super.dispose();
    }

    private void openUrlInBrowser(String uri) {
        try {
            IWebBrowser externalBrowser = PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser();
            // A failure to open the browser or a malformed URL is logged and not shown to the
            // user.
            externalBrowser.openURL(new URL(uri));
        } catch (PartInitException | MalformedURLException e) {
            LOG.error("Could not open URL: " + e);
        }
    }

}
