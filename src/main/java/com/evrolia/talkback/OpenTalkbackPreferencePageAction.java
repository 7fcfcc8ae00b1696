package com.evrolia.talkback;

import com.evrolia.talkback.preferences.TalkbackPreferencePage;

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
		// No parent shell is given, and no other pages are filtered out.
		PreferencesUtil.createPreferenceDialogOn(null, TalkbackPreferencePage.ID, null, null).open();
	}

}
