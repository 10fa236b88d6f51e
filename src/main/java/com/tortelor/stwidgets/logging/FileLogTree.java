package com.tortelor.stwidgets.logging;

import android.util.Log;

import com.tortelor.stwidgets.SharpTools;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import app.log.ForwardingLogHandler;
import app.log.Logger;
import app.log.LogWriter;

import timber.log.Timber;

/**
 * Appends every entry to the log file in {@link SharpTools#getLogsDir()}, through {@link Logger}.
 * Each entry is one line "time-in-millis TAB level TAB tag TAB message", where level is VERBOSE,
 * DEBUG, INFO, WARN or ERROR; lines of a multi-line message follow it as they are.
 */
public class FileLogTree extends Timber.Tree {

    public FileLogTree() {
        Logger.addHandler(new ForwardingLogHandler(new FileWriterLog()));
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        // Timber has already appended the stack trace of t to the message.
        Logger.println(priority, tag, message, null);
    }

    static String levelLabel(int priority) {
        switch (priority) {
            case Log.VERBOSE:
                return "VERBOSE";
            case Log.DEBUG:
                return "DEBUG";
            case Log.INFO:
                return "INFO";
            case Log.WARN:
                return "WARN";
            default:
                return "ERROR";
        }
    }

    private static class FileWriterLog implements LogWriter {
        @Override
        public synchronized void log(int priority, String tag, String message) {
            File dir = new File(SharpTools.getLogsDir());
            dir.mkdirs();
            try (FileWriter writer = new FileWriter(LogSettings.getLogFile(dir), true)) {
                writer.write(System.currentTimeMillis() + "\t" + levelLabel(priority) + "\t"
                        + (tag == null ? "" : tag) + "\t" + message + "\n");
            } catch (IOException e) {
                Log.e("FileLogTree", "Cannot write the log file", e);
            }
        }
    }
}
