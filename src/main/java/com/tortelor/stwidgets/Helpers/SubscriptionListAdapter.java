/*
 * Adapts a list of Subscription objects into list rows that show a device or location name with
 * the attribute, plus two icons reflecting the push and widget flags. The name of an ordinary
 * subscription is found by matching its thing id against the things loaded once through
 * ThingsHelper; a location subscription is resolved through EntryRepository by its location id.
 * The loaded things and locations are kept in fields and reused for later rows.
 */
package com.tortelor.stwidgets.Helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortelor.stwidgets.R;
import com.tortelor.stwidgets.model.DeviceKey;
import com.tortelor.stwidgets.model.Subscription;
import com.tortelor.stwidgets.model.Thing;

import java.util.List;

public class SubscriptionListAdapter extends ArrayAdapter<Subscription> {
    public SubscriptionListAdapter(Context context, int resource, List<Subscription> subscriptions) {
        super(context, resource, subscriptions);
    }

    List<Thing> things = null;
    List<DeviceKey> locations = null;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views are reused; the text and both icon visibilities are set again below, so a
        // recycled row doesn't keep the previous subscription's state.
        View view = convertView;
        if (view == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            view = vi.inflate(R.layout.list_item_subscription, null);
        }

        Subscription subscription = getItem(position);
        if (subscription != null) {
            // Things are loaded on the first row drawn and reused for every later row of this
            // adapter.
            if (things == null) {
                things = new ThingsHelper(getContext()).getAllThings(true);
            }

            EntryRepository locationRepository = new EntryRepository(getContext());
            if (locations == null) {
                locations = locationRepository.loadEntries();
            }
            DeviceKey key = null;
            String deviceName = "Unknown Location";

            // Subscriptions whose thing id is "location" (any case) are location subscriptions and
            // are named from the location repository; all others are named from the things list.
            if (!subscription.thingId.toLowerCase().contentEquals("location")) {
                deviceName = "Unknown";
                for (Thing thing : things) {
                    // Match by case-insensitive substring: a subscription thing id "abc" matches a
                    // device id "ABC-123", and the first such thing wins; with no match the name
                    // stays "Unknown".
                    if (thing.deviceId.toLowerCase().contains(subscription.thingId.toLowerCase())) {
                        deviceName = thing.name;
                        break;
                    }
                }
            } else {
                // An empty location id comes from rows whose location_id was null, so lookup is
                // skipped and the name stays "Unknown Location".
                if (subscription.locationId != null && !subscription.locationId.isEmpty()) {
                    key = locationRepository.findEntryByNetworkId(subscription.locationId);
                    if (key != null) {
                        deviceName = key.name;
                    }
                }
            }

            TextView tvName = view.findViewById(android.R.id.text1);
            if (tvName != null) {
                tvName.setText(deviceName + " / " + subscription.attribute);
            }

            ImageView isSubscribedImage = view.findViewById(R.id.img_subscribed);
            ImageView isWidgetImage = view.findViewById(R.id.img_widget);

            if (isSubscribedImage != null) {
                // INVISIBLE, not GONE, keeps the icon's space so rows stay aligned whether or not
                // the flag is set.
                isSubscribedImage.setVisibility(subscription.hasPushFlag() ? View.VISIBLE : View.INVISIBLE);
            }

            if (isWidgetImage != null) {
                isWidgetImage.setVisibility(subscription.hasWidgetFlag() ? View.VISIBLE : View.INVISIBLE);
            }
        }
        return view;
    }
}
