package com.tortelor.stwidgets;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.tortelor.stwidgets.Helpers.EntryRepository;
import com.tortelor.stwidgets.model.DeviceKey;

import java.util.List;

import timber.log.Timber;

/**
 * The filter drawer (R.id.filter_drawer of MainActivity): lists the stored locations and reports
 * the picked one to the screen shown in the content container.
 */
public class FilterDrawerFragment extends Fragment {

    private ListView locationList;
    private List<DeviceKey> locations;

    public FilterDrawerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.locationList = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer_list, container, false);
        locationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(locations.get(position));
            }
        });
        return locationList;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every resume, so locations stored by a sign-in in Settings show up on return.
        EntryRepository entryRepo = new EntryRepository(getActivity());
        locations = entryRepo.loadEntries();
        locationList.setAdapter(new ArrayAdapter<DeviceKey>(getActivity(),
                android.R.layout.simple_list_item_activated_1, android.R.id.text1, locations));
        locationList.setItemChecked(locations.indexOf(entryRepo.getSelectedEntry()), true);
    }

    private void selectItem(DeviceKey selectedItem) {
        Timber.tag("FilterDrawer").d("Location picked: %s", selectedItem);
        Fragment content = getActivity().getSupportFragmentManager().findFragmentById(R.id.container);
        // Only screens that filter by location listen; the others ignore the pick.
        if (content instanceof SelectionListener)
            ((SelectionListener) content).onSelectionChanged(selectedItem);
    }

    /**
     * Implemented by the screens that show one location's items.
     */
    public static interface SelectionListener {
        /**
         * Called with the location picked in the drawer.
         */
        void onSelectionChanged(DeviceKey selectedItem);
    }
}
