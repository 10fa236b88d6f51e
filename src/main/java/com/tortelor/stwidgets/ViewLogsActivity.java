package com.tortelor.stwidgets;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.tortelor.stwidgets.Helpers.AppSettings;
import com.tortelor.stwidgets.Helpers.LogEntryAdapter;
import com.tortelor.stwidgets.Helpers.ThemeApplier;
import com.tortelor.stwidgets.logging.LogSettings;
import com.tortelor.stwidgets.model.TimedEntry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * Shows the log file one entry per row, colored by level. FileLogTree writes an entry as
 * "time-in-millis TAB level TAB tag TAB message"; a line that does not read so (a further line of a
 * multi-line message) is added to the entry before it.
 */
public class ViewLogsActivity extends AppCompatActivity {

    private static final List<String> LEVELS = Arrays.asList("VERBOSE", "DEBUG", "INFO", "WARN", "ERROR");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        new ThemeApplier(this).setThemeAndApply(AppSettings.getInstance(this).getTheme());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_logs);

        List<TimedEntry> entries = readEntries(LogSettings.getLogFile(new File(SharpTools.getLogsDir())));
        ListView listView = findViewById(R.id.list_logs);
        listView.setAdapter(new LogEntryAdapter(this, android.R.layout.simple_list_item_1, entries));
        // The newest entries are at the end of the file
        listView.setSelection(entries.size() - 1);
    }

    private List<TimedEntry> readEntries(File logFile) {
        List<TimedEntry> entries = new ArrayList<>();
        if (!logFile.exists() || !logFile.canRead()) {
            Toast.makeText(this, "No log files available.", Toast.LENGTH_LONG).show();
            return entries;
        }
        SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
        try (BufferedReader reader = new BufferedReader(new FileReader(logFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // time in millis, level, tag, message
                String[] parts = line.split("\t", 4);
                if (parts.length == 4 && parts[0].matches("\\d{1,18}") && LEVELS.contains(parts[1])) {
                    String shown = format.format(new Date(Long.parseLong(parts[0]))) + " " + parts[2] + ": " + parts[3];
                    entries.add(new TimedEntry(parts[0], parts[1], parts[2], shown));
                } else if (!entries.isEmpty()) {
                    // A further line of the entry before, e.g. a stack trace
                    TimedEntry last = entries.get(entries.size() - 1);
                    last.value = last.value + "\n" + line;
                } else {
                    entries.add(new TimedEntry("0", null, null, line));
                }
            }
        } catch (IOException e) {
            Timber.tag("ViewLogs").e(e, "Could not read the log file %s", logFile);
        }
        return entries;
    }
}
