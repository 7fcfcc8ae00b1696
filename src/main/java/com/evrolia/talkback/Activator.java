package com.evrolia.talkback;

import com.evrolia.talkback.bugreporter.LogListener;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The bundle's activator. While the bundle is active, LogListener turns the errors of the
 * platform log into bug reports; stopping sends what is left in the talkback queue.
 */
public class Activator extends AbstractUIPlugin {

    private static Activator plugin;

    private final ILogListener logListener = new LogListener();

    /**
     * Named by the org.eclipse.ui.startup extension: loading it starts the bundle when the
     * workbench starts.
     */
    public static class Startup implements IStartup {
        @Override
        public void earlyStartup() { /* NOP */ }
    }

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        plugin = this;
        Platform.addLogListener(logListener);
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        Platform.removeLogListener(logListener);
        TalkBackClient.stop();
        plugin = null;
        super.stop(context);
    }

    public static Activator getDefault() {
        return plugin;
    }

    /**
     * @return the version of this bundle
     */
    public static String getVersion() {
        return getDefault().getBundle().getVersion().toString();
    }

}
