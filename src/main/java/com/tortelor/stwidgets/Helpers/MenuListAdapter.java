/*
 * Backs a menu list made of header rows and item rows, kept in display order in a single list.
 * Each add method appends a row and notifies observers so an attached list redraws. A row's type
 * ordinal doubles as its Android view type, which makes recycled views always come from the
 * matching layout. Headers use a separator layout, while plain and navigable items share one
 * checkable-item layout.
 */
package com.tortelor.stwidgets.Helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tortelor.stwidgets.R;

import java.util.ArrayList;

public class MenuListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Adapter positions index straight into this list, so rows appear in the order they were
     * added.
     */
    private ArrayList<ListRow> rows = new ArrayList<MenuListAdapter.ListRow>();

    public MenuListAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addHeader(String label) {
        rows.add(new ListRow(label, RowType.Header));
        notifyDataSetChanged();
    }

    public void addItem(String label) {
        addRow(label, false);
    }

    /**
     * The flag only chooses the row type: true gives Navigable and false gives Item. Both render
     * identically in getView.
     */
    public void addRow(String label, boolean selectable) {
        RowType type;
        if (selectable)
            type = RowType.Navigable;
        else
            type = RowType.Item;
        rows.add(new ListRow(label, type));
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public String getItem(int position) {
        return rows.get(position).text;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable across changes that insert rows.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Ordinals are Item 0, Header 1 and Navigable 2. These stay inside the range 0 to
        // getViewTypeCount() - 1 that ListView requires.
        return rows.get(position).getRowType().ordinal();
    }

    @Override
    public int getViewTypeCount() {
        // This must equal the number of enum constants, because getItemViewType returns ordinals.
        return RowType.values().length;
    }

    /**
     * Only headers are reported unselectable; both Item and Navigable rows count as selectable.
     */
    public boolean isSelectable(int position) {
        return !rows.get(position).isHeader();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;

        // A new view and holder are built only when nothing is recycled. Because of the view-type
        // mapping, a recycled view's holder label always belongs to the same layout.
        if (convertView == null) {
            holder = new ViewHolder();
            switch (rows.get(position).getRowType()) {
                case Item:
                case Navigable:
                    view = inflater.inflate(R.layout.list_item_with_image_checkable, null);
                    holder.label = view.findViewById(R.id.text);
                    break;
                case Header:
                    view = inflater.inflate(R.layout.list_header, null);
                    holder.label = view.findViewById(R.id.textSeparator);
                    break;
                default:
                    view = null;
            }
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) convertView.getTag();
        }

        holder.label.setText(rows.get(position).text);
        // A non-clickable row view leaves its touches to the list's own item-click handling.
        view.setClickable(false);

        return view;
    }

    public enum RowType {
        Item, Header, Navigable
    }

    public static class ViewHolder {
        public TextView label;
    }

    /**
     * This class pairs a row's text with its type. The type alone decides both the layout and
     * whether the row is a header.
     */
    private class ListRow {
        public String text;
        private MenuListAdapter.RowType rowType;

        private ListRow(String text, MenuListAdapter.RowType type) {
            this.text = text;
            this.rowType = type;
        }

        public MenuListAdapter.RowType getRowType() {
            return rowType;
        }

        public boolean isHeader() {
            return rowType == RowType.Header;
        }
    }
}
