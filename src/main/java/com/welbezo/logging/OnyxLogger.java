/*
 * Builds a log4j logger that writes to a rolling file on external storage. Each getLogger call
 * applies the whole configuration again before returning the named logger. Every logger fetched
 * this way therefore ends up writing to the same file.
 */
package com.welbezo.logging;

import android.content.Context;
import android.os.Environment;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class OnyxLogger {

    public static Logger getLogger(String name, Context context) {
        final LogConfigurator logConfigurator = new LogConfigurator();

        // The path is the external storage root, then the app package name, then LOG_FILENAME.
        logConfigurator.setFileName(Environment.getExternalStorageDirectory() + File.separator
                + context.getPackageName() + "/" + LogConfig.LOG_FILENAME);
        logConfigurator.setRootLevel(Level.ALL);
        logConfigurator.setLevel("org.apache", Level.ALL);
        logConfigurator.setUseFileAppender(true);

        logConfigurator.setFilePattern("%d - [%c] - %M:%L - %p : %m%n");
        // 1024 * 1024 * 5 = 5,242,880 bytes, so the file rolls over at 5 MB, and at most 10 old
        // copies are kept.
        logConfigurator.setMaxFileSize(1024 * 1024 * 5);
        logConfigurator.setMaxBackupSize(10);
        logConfigurator.setImmediateFlush(true);

        logConfigurator.configure();
        Logger log = Logger.getLogger(name);
        return log;
    }
}
