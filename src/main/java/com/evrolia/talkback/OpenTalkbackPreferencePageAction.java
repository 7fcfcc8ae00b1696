package com.evrolia.talkback;

import java.util.Properties;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.intro.IIntroSite;
import org.eclipse.ui.intro.config.IIntroAction;

/**
 * Intro-page action that opens the preferences dialog directly on the Talkback page.
 */
public class OpenTalkbackPreferencePageAction extends Action implements IIntroAction {
	public void run(IIntroSite site, Properties params) {
		String preferencePageID = "com.evrolia.talkback.preferences.TalkbackPreferencePage";
		// The ID must match the registered page ID. No parent shell is given, and no other pages
		// are filtered out.
		PreferencesUtil.createPreferenceDialogOn(null, preferencePageID, null, null).open();
	}

}
