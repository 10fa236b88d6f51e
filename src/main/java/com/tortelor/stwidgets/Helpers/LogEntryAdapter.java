/*
 * Shows each TimedEntry's value in a stock single-line list row and colors the text by its
 * log-level label. The layout's original text color is stored on the row's tag when the row is
 * first inflated, and it serves as the fallback for unknown or null labels. Rows are recycled
 * through convertView, so every call sets the text color again instead of relying on the row's
 * previous state.
 */
package com.tortelor.stwidgets.Helpers;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.tortelor.stwidgets.R;
import com.tortelor.stwidgets.model.TimedEntry;

import java.util.List;

public class LogEntryAdapter extends ArrayAdapter<TimedEntry> {
    public LogEntryAdapter(Context context, int textViewResourceId, List<TimedEntry> objects) {
        super(context, textViewResourceId, objects);
    }

    /**
     * Handles color tagging
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            // The row is inflated without a parent, so layout params from the list are not
            // applied.
            v = vi.inflate(android.R.layout.simple_list_item_1, null);
            // The layout's own color is kept so a recycled row does not start from the last level's color.
            v.setTag(((TextView) v.findViewById(android.R.id.text1)).getCurrentTextColor());
        }
        final TimedEntry entry = getItem(position);
        TextView ltv = v.findViewById(android.R.id.text1);
        ltv.setText(entry.value);
        Resources res = getContext().getResources();
        // This reads back the color saved when the row was first inflated. A recycled row
        // therefore falls back to the layout color, not to the previous entry's level color.
        int textColor = (Integer) v.getTag();
        if (entry.label != null) {
            // Matching is case-sensitive; any other label keeps the layout's own text color.
            switch (entry.label) {
                case "WARN":
                    textColor = res.getColor(R.color.theme_orange_primary_dark);
                    break;
                case "DEBUG":
                    textColor = res.getColor(R.color.theme_bluegrey_primary_dark);
                    break;
                case "INFO":
                    textColor = res.getColor(R.color.theme_blue_primary_dark);
                    break;
                case "ERROR":
                    textColor = res.getColor(R.color.theme_red_primary_dark);
                    break;
                case "VERBOSE":
                    textColor = res.getColor(R.color.theme_brown_primary_dark);
                    break;
            }
        }
        // The color is applied even when no label matched, which resets a recycled row that last
        // showed a level color.
        ltv.setTextColor(textColor);
        return v;
    }
}
