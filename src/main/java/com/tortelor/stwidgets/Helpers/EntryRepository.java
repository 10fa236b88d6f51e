package com.tortelor.stwidgets.Helpers;

import android.content.Context;

import com.tortelor.stwidgets.model.DeviceKey;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes DeviceKey entries through SubscriptionDatabase; each call opens and closes its
 * own connection.
 */
public class EntryRepository {
    Context context;


    /**
     * Creates a new EntryRepository
     * @param context Context to use for accessing database
     */
    public EntryRepository (Context context) {
        this.context = context;
    }

    /**
     * Persists list of entries to database
     * @param entries Entries to save
     */
    public void saveEntries ( List<DeviceKey> entries ) {
        SubscriptionDatabase subscriptionDatabase = new SubscriptionDatabase(context);
        subscriptionDatabase.open();

        // Nothing here removes existing rows, so call clearEntries first to replace the stored
        // set.
        for ( DeviceKey entry : entries) {
            subscriptionDatabase.insertLocation(entry.networkId, entry.name, entry.type);
        }

        subscriptionDatabase.close();
    }

    public void clearEntries () {
        SubscriptionDatabase subscriptionDatabase = new SubscriptionDatabase(context);
        subscriptionDatabase.open();
        subscriptionDatabase.clearLocations();
        subscriptionDatabase.close();
    }

    /**
     * Loads the selected entry
     *
     * If no entry matches the selected entry ID, or no selected entry ID is set in AppSettings,
     * then the first entry returned from loadEntries will be used as a default
     *
     * @return Selected entry. Null if no entries are defined
     */
    public DeviceKey getSelectedEntry () {
        DeviceKey selectedEntry = null;
        List<DeviceKey> entries = loadEntries();
        if ( entries.size() > 0 ) {
            AppSettings settings = AppSettings.getInstance(context);
            String id = settings.getSelectedLocationId();

            // Matching is exact and case-sensitive; entries with a null or empty networkId never
            // match.
            if (id != null && !id.isEmpty()) {
                for (DeviceKey e : entries) {
                    if (e.networkId == null || e.networkId.isEmpty()) {
                        continue;
                    }
                    if (e.networkId.contentEquals(id)) {
                        selectedEntry = e;
                        break;
                    }
                }
            }

            if ( selectedEntry == null ) {
                // The first stored entry is used when no id is saved or the saved id no longer
                // matches any entry.
                selectedEntry = entries.get(0);
            }
        }

        return selectedEntry;
    }

    /**
     * Finds an entry by network ID
     *
     * @param id Network key to search for
     * @return Entry with networkId that matches given ID. Null if no matching Entry is found
     */
    public DeviceKey findEntryByNetworkId (String id ) {
        List<DeviceKey> entries = loadEntries();

        for (DeviceKey e : entries) {
            if (e.networkId == null)
                continue;

            // Case is ignored on both sides; a null id matches nothing.
            if ( id != null && e.networkId.toLowerCase().contentEquals(id.toLowerCase())) {
                return e;
            }
        }

        return null;
    }

    /**
     * Finds an entry by uri
     *
     * @param uri URI to search for
     * @return Entry with uri matching given URI. Null if no matching Entry is found
     */
    public DeviceKey findEntryByUri ( URI uri) {
        List<DeviceKey> entries = loadEntries();

        for (DeviceKey e : entries) {
            // The URI is compared as a whole string against the entry's type field.
            if ( e.type != null && e.type.contentEquals(uri.toString())) {
                return e;
            }
        }

        return null;
    }

    /**
     * Loads all defined Device Location entries from database
     * @return List of defined entries. Empty list if no entries defined
     */
    public List<DeviceKey> loadEntries () {
        List<DeviceKey> entries = new ArrayList<DeviceKey>();
        SubscriptionDatabase subscriptionDatabase = new SubscriptionDatabase(context);
        subscriptionDatabase.open();

        entries = subscriptionDatabase.getLocations();
        subscriptionDatabase.close();

        return entries;
    }

    public boolean hasSelectedEntry () {
        // True whenever any entry exists, because getSelectedEntry falls back to the first one.
        return getSelectedEntry() != null;
    }
}
