/*
 * Plants FileLogTree in Timber and logs two tagged entries, one with format arguments. It then
 * reads the file given by LogSettings.getLogFile in the SharpTools logs directory and checks that
 * each entry became one line: a number, the level, the tag and the formatted message, separated by
 * tabs. tearDown removes the tree and the Logger handlers so that later tests do not write to the
 * file.
 */
package com.tortelor.stwidgets.logging;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;


import com.tortelor.stwidgets.SharpTools;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.log.Logger;
import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class FileLogTreeTest {

    @After
    public void tearDown() {
        Timber.uprootAll();
        Logger.clearHandlers();
    }

    @Test
    public void fileLogTreeAppendsEntriesToTheLogFile() throws Exception {
        // Storage write permission is granted before the tree is planted and anything is logged.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Timber.plant(new FileLogTree());

        Timber.tag("Support").w("disk %d almost full", 5);
        Timber.tag("Support").i("second");

        File file = LogSettings.getLogFile(new File(SharpTools.getLogsDir()));
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The regex anchors the whole file, so any extra or reordered line fails. %d turned 5 into
        // the text in the first line.
        assertTrue(text, text.matches("\\d+\tWARN\tSupport\tdisk 5 almost full\n\\d+\tINFO\tSupport\tsecond\n"));
    }
}
