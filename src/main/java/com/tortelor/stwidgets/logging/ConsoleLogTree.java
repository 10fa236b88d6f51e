package com.tortelor.stwidgets.logging;

import timber.log.Timber;

/**
 * Logs to logcat, tagged with the given tag or else the calling class.
 */
public class ConsoleLogTree extends Timber.DebugTree {
}
