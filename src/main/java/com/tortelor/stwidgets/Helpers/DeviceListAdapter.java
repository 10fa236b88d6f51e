/*
 * Binds a list of Thing devices to card views: it picks one of several card layouts for each
 * device from its type and capabilities, fills in state text, icon color, battery and secondary
 * readings, and wires buttons that send device commands. getItemViewType decides the CardType.
 * getView inflates the matching layout once per recycled row, caches its widgets in a ViewHolder,
 * then rebinds data and listeners on every call. Buttons start a ThingSendCommandTask on click,
 * and its ResultListener updates the same holder's widgets afterwards. Subscriptions are kept in a
 * field, loaded on first bind and reloaded by notifyDataSetChanged, to mark devices that have push
 * subscriptions.
 */
package com.tortelor.stwidgets.Helpers;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.tortelor.stwidgets.GCM.GcmHelper;
import com.tortelor.stwidgets.R;
import com.tortelor.stwidgets.model.Subscription;
import com.tortelor.stwidgets.model.Thing;
import com.tortelor.stwidgets.tasks.ResultListener;
import com.tortelor.stwidgets.tasks.ThingSendCommandTask;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

/**
 * getItem(position) reads from the list passed to the constructor. Each row's view type comes from
 * getItemViewType, so ListView only hands back a convertView that was inflated for the same
 * CardType.
 */
public class DeviceListAdapter extends ArrayAdapter<Thing> {
    /**
     * Subscriptions used for the subscribed-icon check; null until the first bind with a
     * registration id, or until notifyDataSetChanged loads them.
     */
    List<Subscription> subscriptions = null;
    /**
     * Created lazily on the first inflate in getView and reused for every later row.
     */
    LayoutInflater inflater = null;
    /**
     * Used for theme lookups, command tasks, toasts and the Harmony picker; set once in the
     * constructor.
     */
    Context context = null;

    @Override
    public void notifyDataSetChanged() {

        // Reloads the subscriptions before calling super, so the rows redrawn afterwards are
        // checked against the fresh list rather than the one loaded at first bind.
        SubscriptionManager subscriptionManager = new SubscriptionManager(getContext());
        subscriptions = subscriptionManager.getSubscriptionsIncludingCache(true);

        super.notifyDataSetChanged();
    }

    public DeviceListAdapter(Context context, int resource,
                             List<Thing> objects) {
        super(context, resource, objects);
        this.context = context;

    }

    /**
     * Reads colorAccent from the context's theme, falling back to 0 when the attribute has no
     * color. The TypedArray is recycled before returning, as obtainStyledAttributes requires.
     */
    private int getAccentColor()
    {
        TypedValue value = new TypedValue();
        TypedArray a = context.obtainStyledAttributes(value.data, new int[] {R.attr.colorAccent});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * Same as setButtonCommand with no command arguments; the thermostat mode buttons use it, and
     * their cb does the view update.
     */
    public void setButtonAction(Button button, final String deviceId, final String action, final String externalId, final ResultListener cb)
    {
        setButtonCommand(button, deviceId, action, null, externalId, cb);
    }

    /**
     * isActive is the state the icon is colored for once the command reports back; it is fixed at
     * bind time by which button this is, not read again from the device.
     */
    public void setStateButton(Button button, final String deviceId, final String action, final String externalId, final boolean isActive, final ViewHolder holder, final String newStateText)
    {
        // On result the icon is recolored and, when newStateText is not null, it is written to
        // dataText where the card has one (the dimmer's has none).
        setButtonCommand(button, deviceId, action, null, externalId, new ResultListener() {
            @Override
            public void onResult(Object data) {

                applyStateColor(holder.deviceIcon, isActive);
                if (newStateText != null && holder.dataText != null)
                    holder.dataText.setText(newStateText);
            }
        });
    }

    /**
     * Each bind replaces the button's single click listener, so a recycled button never sends to
     * the device it showed before. A new task is built on every click from the values captured at
     * bind time.
     */
    public void setButtonCommand(Button button, final String deviceId, final String action, final Object[] args, final String externalId, final ResultListener cb)
    {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ThingSendCommandTask(context, deviceId, action, args, externalId, cb).execute();
            }
        });
    }

    /**
     * Theme color caches filled on first use by applyStateColor; -1 means not read yet.
     */
    public int normalColor = -1;
    public int accentColor = -1;

    /**
     * Uses the accent color for an active device and the theme's colorButtonNormal otherwise,
     * reading each from the theme once and then reusing the field. The icon's background must be a
     * GradientDrawable, or the cast in the last line throws ClassCastException.
     */
    void applyStateColor(ImageButton icon, boolean isActive)
    {
        int color = normalColor;
        if (!isActive)
        {
            if (normalColor == -1)
            {
                TypedValue value = new TypedValue();
                TypedArray a = context.obtainStyledAttributes(value.data, new int[] {R.attr.colorButtonNormal});
                normalColor = a.getColor(0, 0);
                a.recycle();
            }
            color = normalColor;
        }
        else
        {
            if (accentColor == -1)
                accentColor = getAccentColor();
            color = accentColor;
        }
        ((GradientDrawable) icon.getBackground()).setColor(color);
    }

    /**
     * isActive is false only for a mode containing "off", so after the command returns, "off"
     * shows the normal color and "heat" or "cool" the accent color. The callback then bolds the
     * chosen mode button and writes the setpoint and unit into dataText, in place of the display
     * text set at bind.
     */
    void setThermostatModeButton(final ViewHolder holder, final Button button, final Thing newDevice, final String newState)
    {
        final boolean isActive = !newState.contains("off");

        ResultListener cb = new ResultListener() {
            @Override
            public void onResult(Object data) {


                applyStateColor(holder.deviceIcon, isActive);
                updateModeButtonStyle(holder, newState);
                // The setpoint and unit are read from the thing when the callback runs, so a
                // setpoint already raised or lowered on this card is the one shown.
                holder.dataText.setText(newDevice.getThermostatSetpointValue() + "°" + newDevice.getThermostatUnit());

            }
        };
        // The mode string doubles as the command name passed to ThingSendCommandTask.
        setButtonAction(button, newDevice.deviceId, newState, newDevice.externalId, cb);
    }

    /**
     * Determines the card type from the device's type and capabilities.
     */
    @Override
    public int getItemViewType(int position) {
        // Checks run in order and the first match wins. A device with both "Switch Level" and
        // "Switch" becomes Dimmable, and one with "Thermostat" and "Temperature Measurement"
        // becomes Thermostat. "Ubi" must equal the type exactly, while "Logitech Harmony" only has
        // to appear within it.
        Thing thing = getItem(position);

        if (thing.type.contentEquals("Ubi"))
            return CardType.Ubi.ordinal();
        if (thing.type.contains("Logitech Harmony"))
            return CardType.Harmony.ordinal();
        if (thing.capabilities.contains("Thermostat"))
            return CardType.Thermostat.ordinal();
        if (thing.capabilities.contains("Lock") || thing.capabilities.contains("Lock Codes"))
            return CardType.Lock.ordinal();
        if (thing.capabilities.contains("Door Control") || thing.capabilities.contains("Garage Door Control") || thing.capabilities.contains("Door"))
            return CardType.DoorControl.ordinal();
        if (thing.capabilities.contains("Switch Level"))
            return CardType.Dimmable.ordinal();
        if (thing.capabilities.contains("Switch"))
            return CardType.Switch.ordinal();
        if (thing.capabilities.contains("Valve"))
            return CardType.Valve.ordinal();
        if (thing.capabilities.contains("Motion Sensor"))
            return CardType.Motion.ordinal();
        if (thing.capabilities.contains("Presence Sensor"))
            return CardType.Presence.ordinal();
        if (thing.capabilities.contains("Water Sensor"))
            return CardType.WaterSensor.ordinal();
        if (thing.capabilities.contains("Contact Sensor"))
            return CardType.ContactSensor.ordinal();
        if (thing.capabilities.contains("Temperature Measurement"))
            return CardType.TemperatureSensor.ordinal();
        if (thing.capabilities.contains("Button"))
            return CardType.Button.ordinal();
        // Devices that match none of the checks get the unknown-device card, whose button sends
        // feedback describing the device.
        return CardType.Default.ordinal();
    }

    /**
     * Provide a reference to the widgets for the list item
     */
    private static class ViewHolder {
        /**
         * Only the widgets found in the inflated layout are set, and fields for other card types
         * stay null. Binding therefore checks titleView, batteryIcon and secondaryText1 before
         * use, and setStateButton checks dataText.
         */
        public SeekBar levelSeekBar;

        public Button offButton;
        public Button heatButton;
        public Button coolButton;
        public Button onButton;
        public Button sendButton;

        public ImageButton raiseButton;
        public ImageButton lowerButton;

        public TextView titleView;
        public TextView dataText;
        public TextView secondaryText1;
        public TextView secondaryText2;

        public ImageView subscribedIcon;
        public ImageView batteryIcon;

        public ImageButton deviceIcon;
    }

    /**
     * The card layouts a device can be shown with; one view type each.
     */
    public enum CardType {
        /**
         * Ordinals serve as view type numbers. A new value with no case in getView's layout switch
         * falls to the unknown-device layout, and it binds nothing type-specific.
         */
        Default,
        Dimmable,
        Switch,
        Thermostat,
        Motion,
        Lock,
        Presence,
        WaterSensor,
        ContactSensor,
        Ubi,
        Harmony,
        TemperatureSensor,
        Valve,
        DoorControl,
        Button
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of CardType values, because getItemViewType returns their ordinals
        // and ListView needs every view type to be below this count.
        return CardType.values().length;
    }

    /**
     * Bolds the button for the current mode and sets the other two to normal. "heat" is tested
     * before "cool" and "off", so a mode such as "emergency heat" bolds Heat. Null, or a mode with
     * none of the three words such as "auto", leaves all three normal. The null test comes first
     * because contains would throw on null.
     */
    void updateModeButtonStyle(ViewHolder holder, String newValue)
    {
        if (newValue == null)
        {
            holder.heatButton.setTypeface(null, Typeface.NORMAL);
            holder.offButton.setTypeface(null, Typeface.NORMAL);
            holder.coolButton.setTypeface(null, Typeface.NORMAL);
        }
        else if (newValue.contains("heat"))
        {
            holder.heatButton.setTypeface(null, Typeface.BOLD);
            holder.offButton.setTypeface(null, Typeface.NORMAL);
            holder.coolButton.setTypeface(null, Typeface.NORMAL);
        }
        else if (newValue.contains("cool"))
        {
            holder.heatButton.setTypeface(null, Typeface.NORMAL);
            holder.offButton.setTypeface(null, Typeface.NORMAL);
            holder.coolButton.setTypeface(null, Typeface.BOLD);
        }
        else if (newValue.contains("off"))
        {
            holder.heatButton.setTypeface(null, Typeface.NORMAL);
            holder.offButton.setTypeface(null, Typeface.BOLD);
            holder.coolButton.setTypeface(null, Typeface.NORMAL);
        }
        else
        {
            holder.heatButton.setTypeface(null, Typeface.NORMAL);
            holder.offButton.setTypeface(null, Typeface.NORMAL);
            holder.coolButton.setTypeface(null, Typeface.NORMAL);
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Because ListView recycles a row only into a position of the same type, a non-null
        // convertView always holds the widgets this cardType needs.
        final int type = getItemViewType(position);
        // values()[type] turns the ordinal back into the enum, which relies on getItemViewType
        // returning CardType ordinals.
        final CardType cardType = CardType.values()[type];
        ViewHolder holder;

        // Inflating and findViewById run only for a new row; the holder stored as the view's tag
        // carries these lookups into every later reuse.
        if (convertView == null) {
            holder = new ViewHolder();

            if (inflater == null)
                inflater = LayoutInflater.from(getContext());

            switch (cardType) {
                // The dimmable layout has no dataText, so its state shows only through the icon
                // color and the seek bar.
                case Dimmable:
                    convertView = inflater.inflate(R.layout.list_card_dimmable, null);

                    holder.levelSeekBar = (SeekBar) convertView.findViewById(R.id.seekBar);
                    holder.onButton  = (Button) convertView.findViewById(R.id.btn_on);
                    holder.offButton = (Button) convertView.findViewById(R.id.btn_off);
                    break;

                // Four card types share the switch layout and its On and Off buttons; their labels
                // and commands are set during binding.
                case Switch:
                case Lock:
                case Valve:
                case DoorControl:
                    convertView = inflater.inflate(R.layout.list_card_switch, null);
                    holder.dataText = (TextView) convertView.findViewById(R.id.txt_data);
                    holder.onButton  = (Button) convertView.findViewById(R.id.btn_on);
                    holder.offButton = (Button) convertView.findViewById(R.id.btn_off);
                    break;
                case Thermostat:
                    convertView = inflater.inflate(R.layout.list_card_tstat, null);
                    holder.dataText = (TextView) convertView.findViewById(R.id.txt_data);
                    holder.offButton = (Button) convertView.findViewById(R.id.btn_off);
                    holder.heatButton = (Button) convertView.findViewById(R.id.btn_heat);
                    holder.coolButton = (Button) convertView.findViewById(R.id.btn_cool);

                    holder.raiseButton = (ImageButton) convertView.findViewById(R.id.btn_raise);
                    holder.lowerButton = (ImageButton) convertView.findViewById(R.id.btn_lower);

                    break;
                case Motion:
                case Presence:
                case ContactSensor:
                case WaterSensor:
                case Ubi:
                case Harmony:
                case TemperatureSensor:
                // Read-only cards share the default layout, which adds only dataText to the common
                // widgets.
                case Button:
                    convertView = inflater.inflate(R.layout.list_card_default, null);
                    holder.dataText = (TextView) convertView.findViewById(R.id.txt_data);
                    break;

                case Default:
                default:
                    convertView = inflater.inflate(R.layout.list_card_unknown, null);
                    holder.sendButton = (Button) convertView.findViewById(R.id.btn_send_to_dev);
                    break;
            }

            // These common widgets are looked up for every layout, and any the layout lacks come
            // back null.
            holder.batteryIcon = (ImageView) convertView.findViewById(R.id.imgBattery);
            holder.secondaryText1 = (TextView) convertView.findViewById(R.id.txt_secondary1);
            holder.secondaryText2 = (TextView) convertView.findViewById(R.id.txt_secondary2);

            holder.titleView = (TextView) convertView.findViewById(android.R.id.text1);
            holder.subscribedIcon = (ImageView) convertView.findViewById(R.id.imgSubscribed);
            holder.deviceIcon = (ImageButton) convertView.findViewById(R.id.deviceIcon);

            View root = convertView.findViewById(R.id.card_view);
            // Returning true marks the long press as handled, so it does not also fire a click.
            root.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    v.showContextMenu();
                    return true;
                }
            });
            // Setting any listener makes the card clickable, so the tap is handed on to the list.
            root.setOnClickListener(new View.OnClickListener() {
                // The casts need card_view's parent to be the AdapterView itself, so card_view has
                // to be the root of each card layout.
                @Override
                public void onClick(View v) {
                    ((AdapterView<?>) v.getParent()).performItemClick(v, ((AdapterView<?>) v.getParent()).getPositionForView(v), 0);
                }
            });
            // This tag lets the else branch skip every lookup when a row is reused.
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Read on every bind; when it is null or empty, no subscription lookup happens.
        String registrationId = GcmHelper.getRegistrationId(getContext());

        final Thing thing = getItem(position);
        // With no item, the row is returned without binding.
        if (thing == null)
            return convertView;

        // Stays false when there is no registration id, which hides the subscribed icon.
        Boolean isSubscribed = false;
        if (registrationId != null && !registrationId.contentEquals("")) {
            // Loaded lazily on the first bind that has a registration id; later binds reuse it
            // until notifyDataSetChanged reloads it.
            if (subscriptions == null) {
                SubscriptionManager subscriptionManager = new SubscriptionManager(getContext());
                subscriptions = subscriptionManager.getSubscriptionsIncludingCache(true);
            }

            // A subscription matches when its thingId contains the device id and its
            // registrationId equals the id read above, both ignoring case. Only a match carrying
            // the push flag marks the device subscribed, and any one such match is enough.
            for (Subscription subscription : subscriptions) {
                if (subscription.thingId.toLowerCase().contains(thing.deviceId.toLowerCase()) &&
                        subscription.registrationId.toUpperCase().contentEquals(registrationId.toUpperCase())) {
                    if (subscription.hasPushFlag())
                        isSubscribed = true;
                }
            }
        }

        // Binding is skipped entirely when the layout has no android.R.id.text1 view.
        if (holder.titleView != null) {
            holder.titleView.setText(thing.name);


            holder.subscribedIcon.setVisibility(isSubscribed ? View.VISIBLE : View.GONE);

            switch (cardType) {
                case Dimmable:
                    // A negative level disables the seek bar instead of moving it, so no level can
                    // be dragged or sent for that device.
                    int level = thing.getLevel();
                    if (level > -1) {
                        holder.levelSeekBar.setEnabled(true);
                        holder.levelSeekBar.setProgress(level);
                    } else
                        holder.levelSeekBar.setEnabled(false);

                    applyStateColor(holder.deviceIcon, thing.isActive());

                    break;
                case Switch:
                    holder.dataText.setText(thing.isActive() ? "On" : "Off");
                    applyStateColor(holder.deviceIcon, thing.isActive());
                    break;
                // Locks reuse the switch layout, so the icon and button labels are replaced here
                // on every bind; isActive true reads as Locked.
                case Lock:


                    holder.deviceIcon.setImageResource(R.drawable.ic_lock);
                    holder.dataText.setText((thing.isActive() ? "Locked" : "Unlocked"));
                    applyStateColor(holder.deviceIcon, thing.isActive());
                    holder.offButton.setText("Unlock");
                    holder.onButton.setText("Lock");
                    break;

                // Valve and door control share one case and pick their icon by cardType; isActive
                // true reads as Closed, matching the close command wired to the On button below.
                case Valve:
                case DoorControl:
                    if (cardType == CardType.Valve)
                        holder.deviceIcon.setImageResource(R.drawable.ic_water);
                    if (cardType == CardType.DoorControl)
                        holder.deviceIcon.setImageResource(R.drawable.ic_car);

                    holder.dataText.setText((thing.isActive() ? "Closed" : "Open"));
                    applyStateColor(holder.deviceIcon, thing.isActive());
                    holder.offButton.setText("Open");
                    holder.onButton.setText("Close");
                    break;

                case Thermostat:

                    // This display text is set at bind; the mode and setpoint buttons later
                    // replace it with setpoint and unit.
                    holder.dataText.setText(thing.getThermostatDisplay());



                    applyStateColor(holder.deviceIcon, thing.isActive());

                    // A null mode is handled by updateModeButtonStyle, which leaves all mode
                    // buttons normal.
                    updateModeButtonStyle(holder, thing.getThermostatMode());
                    break;

                case Motion: {

                    holder.deviceIcon.setImageResource(R.drawable.ic_eye);
                    applyStateColor(holder.deviceIcon, thing.isActive());

                    holder.dataText.setText((thing.isActive() ? "Motion Detected" : "No Motion"));

                    break;
                }

                case Presence: {

                    holder.deviceIcon.setImageResource(R.drawable.ic_account_location);
                    applyStateColor(holder.deviceIcon, thing.isActive());

                    holder.dataText.setText((thing.isActive() ? "Present" : "Not Present"));

                    break;
                }

                case ContactSensor: {

                    applyStateColor(holder.deviceIcon, thing.isActive());
                    holder.dataText.setText((thing.isActive() ? "Closed" : "Open"));

                    break;
                }
                case WaterSensor: {

                    applyStateColor(holder.deviceIcon, thing.isActive());
                    holder.dataText.setText((thing.isActive() ? "Wet" : "Dry"));

                    break;
                }
                case Ubi: {
                    // Ubi and temperature sensors show temperature as the main reading, and
                    // humidity goes into the secondary text below.
                    holder.dataText.setText(thing.getTemperature() + "°");
                    break;
                }

                case Harmony: {
                    // Tapping the current activity opens the Harmony activity picker; the listener
                    // is set on every bind, so it captures the thing now shown.
                    holder.dataText.setText(thing.getAttribute("currentActivity"));

                    holder.dataText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            HarmonyActivityHelper.showActivityPicker(context, thing);

                        }
                    });
                    break;
                }

                case TemperatureSensor: {
                    holder.dataText.setText(thing.getTemperature() + "°");
                    holder.dataText.setTextAppearance(getContext(), R.style.Base_TextAppearance_AppCompat_Large);
                    holder.deviceIcon.setImageResource(R.drawable.ic_thermometer_lines);
                    break;

                }

                case Button: {
                    holder.deviceIcon.setImageResource(R.drawable.ic_touch_app_black);
                    // SRC_IN tints every opaque pixel of the touch icon white.
                    holder.deviceIcon.setColorFilter(ContextCompat.getColor(convertView.getContext(), R.color.white), PorterDuff.Mode.SRC_IN);
                    holder.dataText.setText("Buttons can be used in Tasker");
                    break;
                }
            }

            // A negative battery level hides the icon; otherwise getBatteryIcon picks the
            // drawable, so a level of 72 shows the 60 icon.
            if (holder.batteryIcon != null) {
                int batteryLevel = thing.getBatteryLevel();
                if (batteryLevel >= 0) {
                    holder.batteryIcon.setVisibility(View.VISIBLE);
                    holder.batteryIcon.setImageResource(getBatteryIcon(batteryLevel));
                } else
                    holder.batteryIcon.setVisibility(View.GONE);
            }

            if (holder.secondaryText1 != null) {
                // Cleared first, so a recycled card keeps no other device's reading.
                holder.secondaryText1.setText("");
                // Temperature cards show humidity as secondary text, all others show temperature
                if (cardType == CardType.Ubi || cardType == CardType.TemperatureSensor) {
                    if (thing.hasAttribute("humidity")) {
                        int humidity = thing.getHumidity();
                        // -999 marks a missing reading, and the text then stays empty.
                        if (humidity != -999)
                            holder.secondaryText1.setText(humidity + "%");
                    }
                } else {

                    // hasAttribute is tested first, so getTemperature is only called for devices
                    // that report the attribute.
                    if (thing.hasAttribute("temperature")) {
                        int temperature = thing.getTemperature();
                        if (temperature != -999)
                            holder.secondaryText1.setText(temperature + "°");
                    }
                }
            }

            // This second switch wires command listeners after the display values are set; card
            // types not listed get no command buttons.
            switch (cardType) {

                case ContactSensor:
                    break;

                case Dimmable:
                    // The listener sends one setLevel command with the final progress when the
                    // user lets go. Dragging itself sends nothing, and no callback updates the
                    // card.
                    holder.levelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            new ThingSendCommandTask(context, thing.deviceId, "setLevel", new Object[]{seekBar.getProgress()}, thing.externalId).execute();
                        }
                    });

                // The Dimmable case above has no break and falls through to here, so its On and
                // Off buttons get the same state commands as a switch.
                case Switch:
                    setStateButton(holder.onButton, thing.deviceId, "on", thing.externalId, true, holder, "On");
                    setStateButton(holder.offButton, thing.deviceId, "off", thing.externalId, false, holder, "Off");
                    break;

                // On is wired to "close" and Off to "open", matching the labels set while binding
                // the display.
                case DoorControl:
                case Valve:
                    setStateButton(holder.onButton, thing.deviceId, "close", thing.externalId, true, holder, "Closed");
                    setStateButton(holder.offButton, thing.deviceId, "open", thing.externalId, false, holder, "Open");

                    break;

                case Lock:
                    setStateButton(holder.onButton, thing.deviceId, "lock", thing.externalId, true, holder, "Locked");
                    setStateButton(holder.offButton, thing.deviceId, "unlock", thing.externalId, false, holder, "Unlocked");

                    break;
                case Default:
                    // Builds the feedback text with "NONE" in place of each null field, so an
                    // unknown device can still be described.
                    holder.sendButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            UiHelper.sendFeedbackWithText(getContext(), context.getString(R.string.feedback_email_subject_unknown_device),
                                    "The following device type is unknown: \n" +
                                            "Type: " + (thing.type != null ? thing.type : "NONE") + "\n" +
                                            "Capabilities: " + (thing.capabilities != null ? thing.capabilities : "NONE") + "\n" +
                                            "Commands: " + (thing.commands != null ? thing.commands : "NONE") + "\n" +
                                            "Attributes: " + (thing.attributeNames != null ? thing.attributeNames : "NONE") + "\n\n" +
                                            "Comments: [[optionally enter comments]]"
                            );
                        }
                    });
                    break;

                case Thermostat: {

                    // At a setpoint of 59 the Lower button is disabled, while at 60 it is enabled
                    // and one press sends 59. At 101 Raise is disabled, while at 100 one press
                    // sends 101.
                    if (thing.getThermostatSetpointValue() < 60)
                        holder.lowerButton.setEnabled(false);
                    else
                        holder.lowerButton.setEnabled(true);

                    if (thing.getThermostatSetpointValue() > 100)
                        holder.raiseButton.setEnabled(false);
                    else
                        holder.raiseButton.setEnabled(true);

                    holder.raiseButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The new setpoint is one above the stored value. A stored 70 sends
                            // 71, and only a 2xx result writes 71 back to the thing, so the next
                            // press sends 72 rather than 71 again.
                            final Integer setpoint = thing.getThermostatSetpointValue() + 1;

                            ResultListener cb = new ResultListener() {
                                @Override
                                public void onResult(Object data) {

                                    // On success
                                    int resultCode = (int)data;
                                    // data must be an Integer status code, or the cast throws. A
                                    // result outside 200–299 leaves both the text and the stored
                                    // setpoint unchanged.
                                    if (resultCode >= 200 && resultCode < 300) {
                                        holder.dataText.setText(setpoint.toString() + "°" + thing.getThermostatUnit());
                                        thing.setThermostatSetpoint(setpoint.toString());
                                    }
                                }
                            };

                            // Any mode that does not contain "heat", including "off" or "auto",
                            // sends the cooling setpoint. A null mode is caught as in the lower
                            // button below.
                            try {
                            String action = thing.getThermostatMode().contains("heat") ? "setHeatingSetpoint" : "setCoolingSetpoint";
                            new ThingSendCommandTask(context, thing.deviceId, action, new Object[]{setpoint}, thing.externalId, cb).execute();
                            } catch (Exception ex)
                            {
                                // The device details are logged, the exception goes to Crashlytics
                                // and a toast tells the user; the command task is not started.
                                thing.logDetails();

                                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                                crashlytics.recordException(ex);
                                Toast.makeText(context, "Unknown thermostat type. Missing mode?", Toast.LENGTH_LONG).show();
                            }
                        }
                    });


                    holder.lowerButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Works like the raise button but one degree down, so a stored 60
                            // sends 59 and a 2xx result stores 59.
                            final Integer setpoint = thing.getThermostatSetpointValue() - 1;

                            ResultListener cb = new ResultListener() {
                                @Override
                                public void onResult(Object data) {

                                    // On success
                                    int resultCode = (int)data;
                                    if (resultCode >= 200 && resultCode < 300) {
                                        holder.dataText.setText(setpoint.toString() + "°" + thing.getThermostatUnit());
                                        thing.setThermostatSetpoint(setpoint.toString());
                                    }
                                }
                            };
                            
                            try {
                            String action = thing.getThermostatMode().contains("heat") ? "setHeatingSetpoint" : "setCoolingSetpoint";
                            new ThingSendCommandTask(context, thing.deviceId, action, new Object[]{setpoint}, thing.externalId, cb).execute();
                            } catch (Exception ex)
                            {
                                thing.logDetails();

                                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                                crashlytics.recordException(ex);
                                Toast.makeText(context, "Unknown thermostat type. Missing mode?", Toast.LENGTH_LONG).show();
                            }
                        }
                    });


                    // Each mode button's callback colors the icon and bolds a button according to
                    // its own mode, not the mode read at bind.
                    setThermostatModeButton(holder, holder.offButton, thing, "off");
                    setThermostatModeButton(holder, holder.heatButton, thing, "heat");
                    setThermostatModeButton(holder, holder.coolButton, thing, "cool");

                    break;
                }

            }
        }

        // The row is returned whether or not binding ran.
        return convertView;
    }

    /**
     * Boundaries as traced: 96 and up give the full icon, 95 to 85 give 90, 84 to 75 give 80, 74
     * to 56 give 60, 55 to 36 give 40, 35 to 26 give 30, 25 to 16 give 20, and 15 or below gives
     * the outline.
     */
    int getBatteryIcon(int batteryLevel) {
        // 90, 80, 60, 40, 30, 20, outline
        if (batteryLevel > 95)
            return R.drawable.ic_battery;
        else if (batteryLevel >= 85)
            return R.drawable.ic_battery_90;
        else if (batteryLevel >= 75)
            return R.drawable.ic_battery_80;
        else if (batteryLevel > 55)
            return R.drawable.ic_battery_60;
        else if (batteryLevel > 35)
            return R.drawable.ic_battery_40;
        else if (batteryLevel > 25)
            return R.drawable.ic_battery_30;
        else if (batteryLevel > 15)
            return R.drawable.ic_battery_20;
        else
            return R.drawable.ic_battery_outline;
    }


}
