package com.evrolia.talkback;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;

/**
 * Keeps a local, size-bounded copy of every offered talkback event in rolling files under the
 * workspace metadata.
 */
public class TalkBackRollingLogger {

    /*
     * These settings influence how the logging works. FILE_SIZE is the approximate maximum number of bytes per log
     * file, ROLL_COUNT the number of log files kept.
     */
    private static final int FILE_SIZE = 1024 * 1024;

    private static final int ROLL_COUNT = 5;

    private static final String nl = System.getProperty("line.separator");

    private boolean disabled = false;

    private final java.util.logging.Logger talkBackLogger = java.util.logging.Logger.getLogger("Evrolia Talkback");

    protected static final Logger LOG = Logger.getLogger(TalkBackRollingLogger.class);

    public TalkBackRollingLogger() {
        try {
            // If the folder is unusable, the logger stays disabled and offer and notifySend do
            // nothing.
            disabled = !createTalkBackFolderIfNecessary();
            if (disabled) {
                // we cannot get a log file; no logging possible
                return;
            }
            // The pattern has no %g, so java.util.logging appends the generation number, for
            // example "evrolia-talkback.log.0" through ".4".
            FileHandler handler = new FileHandler(getLogFileName(), FILE_SIZE, ROLL_COUNT, false);
            handler.setFormatter(new Formatter() {
                @Override
                public String format(LogRecord record) {
                    // Each record is its message followed by a comma and a line separator, so a
                    // file reads as comma-separated JSON values.
                    return record.getMessage() + "," + nl;
                }
            });
            talkBackLogger.addHandler(handler);
            // This keeps talkback records out of the parent handlers, such as the console.
            talkBackLogger.setUseParentHandlers(false);
        } catch (SecurityException e) {
            LOG.error(e.getMessage(), e);
            disabled = true;
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
            disabled = true;
        }
    }

    /**
     * Creates the directory where the talkback files are kept.
     *
     * @return true if succesful, false when unsuccessful
     */
    public static boolean createTalkBackFolderIfNecessary() {
        File talkBackLoggerFolder = getLogFolderPath().toFile();
        // Fails if a plain file already sits at the path, or if the folder is missing and cannot
        // be made. mkdir creates no parent folders.
        if (talkBackLoggerFolder.exists() && talkBackLoggerFolder.isFile()
                || !talkBackLoggerFolder.exists() && !talkBackLoggerFolder.mkdir()) {
            LOG.error("could not create the evrolia-talkback folder at " + getLogFolderPath() + "\n"
                    + "No talkback events can be written to the talkback log");
            return false;
        }
        return true;
    }

    /**
     * @return the absolute path to the talkback log file, without the number appended at the end.
     */
    public static String getLogFileName() {
        return getLogFolderPath().append("evrolia-talkback.log").toString();
    }

    /**
     * The evrolia-talkback folder is inside the .metadata folder.
     */
    public static IPath getLogFolderPath() {
        // For example, a workspace at /ws gives /ws/.metadata/evrolia-talkback.
        return ResourcesPlugin.getWorkspace().getRoot().getLocation().append(".metadata").append("evrolia-talkback");
	}

	public void offer(Object obj) {
		if (disabled) {
			return;
		}
		String json = new Gson().toJson(obj);
		talkBackLogger.info(json);
	}

	public void notifySend() {
		if (disabled) {
			return;
		}
		talkBackLogger.info("data uploaded to server");
	}

}
