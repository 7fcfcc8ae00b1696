package com.evrolia.talkback.preferences;

import com.evrolia.talkback.Activator;

import java.io.IOException;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;

/**
 * Static accessors for talkback keys in the Activator's preference store. Because no defaults are
 * registered, unset booleans read false and unset strings read empty.
 */
public class TalkbackPreferences extends AbstractPreferenceInitializer {

    protected static final Logger logger = Logger.getLogger(TalkbackPreferences.class);

    /** Talkback is enabled or not */
    public static final String P_TALKBACK_ENABLED = "com.evrolia.talkback";
    /** Talkback uses plaintext transfer, so not for regular use */
    public static final String P_TALKBACK_USE_PLAINTEXT = "com.evrolia.talkback.useplaintext";

    /** Used ID to map reports of the same "workspace" */
    public static final String P_TALKBACK_WORKSPACE_ID = "com.evrolia.talkback.workspaceid";

    @Override
    public void initializeDefaultPreferences() {
    }

    private final static IPreferenceStore getPreferenceStore() {
        return Activator.getDefault().getPreferenceStore();
    }

    /** Add a {@link IPropertyChangeListener}. */
    public static void addPropertyChangeListener(IPropertyChangeListener listener) {
        getPreferenceStore().addPropertyChangeListener(listener);
    }

    /** Remove an {@link IPropertyChangeListener}. */
    public static void removePropertyChangeListener(IPropertyChangeListener listener) {
        getPreferenceStore().removePropertyChangeListener(listener);
    }

    /**
     * @return Talkback is enabled, otherwise false;
     *         heavily guarded in case that preferencestore are not reachable
     */
    public static boolean isTalkbackEnabled() {
        // Any Throwable, including an unreachable store, reads as disabled.
        try {
            return getPreferenceStore().getBoolean(P_TALKBACK_ENABLED);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Set if Talkback is enabled
     *
     * @param set
     */
    public static void setTalkbackEnabled(boolean set) {
        getPreferenceStore().setValue(P_TALKBACK_ENABLED, set);
        persist();
    }

    /**
     * @return the talkback workspace ID to identify this workspace
     */
    public static String getTalkbackWorkspaceID() {
        // An empty value means no ID is stored yet; a random UUID is created and saved so that
        // later events carry the same ID.
        IPreferenceStore preferenceStore = getPreferenceStore();
        String preferenceValue = preferenceStore.getString(P_TALKBACK_WORKSPACE_ID);
        if (preferenceValue.isEmpty()) {
            // init a new Workspace ID
            preferenceValue = UUID.randomUUID().toString();
            preferenceStore.setValue(P_TALKBACK_WORKSPACE_ID, preferenceValue);
            persist();
        }
        return preferenceValue;
    }

    /**
     * Only persistent stores are saved; an IOException is logged at debug level and otherwise
     * ignored.
     */
    protected static void persist() {
        IPreferenceStore store = getPreferenceStore();
        if (store instanceof IPersistentPreferenceStore) {
            try {
                ((IPersistentPreferenceStore) store).save();
            } catch (IOException e) {
                logger.debug(e.getMessage(), e);
            }
        }
    }

    /**
     * Unlike isTalkbackEnabled, this call is unguarded, and exceptions from the store propagate.
     */
    public static boolean usePlainText() {
        return getPreferenceStore().getBoolean(P_TALKBACK_USE_PLAINTEXT);
    }

    /**
     * Does not call persist(); the value reaches disk on a later save of the store.
     */
    public static void setTalkbackPlainText(boolean plaintext) {
        getPreferenceStore().setValue(P_TALKBACK_USE_PLAINTEXT, plaintext);
    }

}
