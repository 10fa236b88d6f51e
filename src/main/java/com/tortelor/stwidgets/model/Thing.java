/*
 * Models a device as lists of capabilities, commands and name/value/unit attributes, and derives
 * display values from those attributes. The attribute readers scan the attributes list by exact,
 * case-sensitive name and take the first match, so that list must be assigned before any of them
 * runs. Numeric getters parse the stored string as a double and truncate it, returning sentinel
 * codes (-2, -1 or -999) instead of throwing. Thermostat methods share one rule for choosing
 * thermostatSetpoint or a heating or cooling setpoint. stateAttributeNames ranks the on/off style
 * attributes used by getPrimaryAttributeName and isActive.
 */
package com.tortelor.stwidgets.model;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tortelor.stwidgets.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

public class Thing implements Comparable<Thing> {
    public String deviceId;
    public String name;
    public String externalId;
    public String type = "Unknown";
    public List<String> capabilities;
    public List<Command> commands;
    public List<NamedItem> attributeNames;
    public List<ThingAttribute> attributes;

    /**
     * Order is a ranking, with the earliest entry winning. findStateAttributeName returns the
     * first entry the thing has, and isActive lets the attribute with the lowest index here
     * decide. For example, lock (index 1) outranks switch (index 7).
     */
    public String[] stateAttributeNames = {"thermostatMode", "lock", "water", "door", "presence", "motion", "contact", "switch"};

    public Thing(String id, String name) {
        this.deviceId = id;
        this.name = name;
    }

    /**
     * Matching ignores case, so "Switch", "SWITCH" and "lock" all count. getIconResource, by
     * contrast, needs exact capitalisation.
     */
    public Boolean hasSwitchOrLock() {
        if(capabilities.size() == 0)
            return false;

        for (String capability: capabilities) {
            if (capability.toLowerCase().contentEquals("switch"))
                return true;
            if (capability.toLowerCase().contentEquals("lock"))
                return true;
        }
        return false;
    }

    /**
     * Attaches type, capabilities, commands and attribute names as Crashlytics custom keys,
     * writing "NONE" for any null field, so later crash reports carry this device's shape.
     */
    public void logDetails() {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCustomKey("Thing Type", (this.type == null ? "NONE" : this.type));
        crashlytics.setCustomKey("Capabilities", (this.capabilities == null ? "NONE" : this.capabilities.toString()));
        crashlytics.setCustomKey("Commands", (this.commands == null ? "NONE" : this.commands.toString()));
        crashlytics.setCustomKey("Attributes", (this.attributeNames == null ? "NONE" : this.attributeNames.toString()));
    }

    /**
     * Only updates an attribute that already exists, the first one with that name; it never adds
     * one, and returns false when none matches.
     */
    public boolean setAttribute(String attribute, String new_value) {
        for (ThingAttribute existing : this.attributes)
            if (existing.name.contentEquals(attribute)) {
                existing.value = new_value;
                return true;
            }
        return false;
    }

    /**
     * Without thermostatSetpoint, the mode picks heatingSetpoint or coolingSetpoint as
     * getThermostatSetpointValue reads it. Returns false when the attribute to set is missing.
     */
    public boolean setThermostatSetpoint(String new_setpoint) {
        if (this.hasAttribute("thermostatSetpoint")) {
            // hasAttribute has just confirmed the attribute exists, so setAttribute's result can
            // be ignored here.
            this.setAttribute("thermostatSetpoint", new_setpoint);
            return true;
        }
        else if (this.hasAttribute("thermostatMode")) {
            // Any mode string containing "heat" selects heatingSetpoint; every other mode, "auto"
            // included, selects coolingSetpoint.
            boolean is_heating = this.getThermostatMode().contains("heat");
            return this.setAttribute(is_heating ? "heatingSetpoint" : "coolingSetpoint", new_setpoint);
        }
        return false;
    }


    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || Thing.class != o.getClass()) return false;

        Thing that = (Thing) o;

        // The external id check is skipped only when both ids are null. If exactly one is null the
        // things differ; otherwise the ids must match.
        if ((that.externalId != null || this.externalId != null) &&
                (that.externalId == null ||
                        this.externalId == null ||
                        !this.externalId.contentEquals(that.externalId))) return false;

        // deviceId is always required: a null on either side makes the things unequal.
        if (that.deviceId == null ||
                this.deviceId == null ||
                !this.deviceId.contentEquals(that.deviceId)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // The hash adds both id hashes, with 0 for null. Things equal under equals share both ids,
        // so their hashes agree.
        int result = externalId != null ? externalId.hashCode() : 0;
        result += deviceId != null ? deviceId.hashCode() : 0;

        return result;
    }

    @Override
    public int compareTo(@NonNull Thing o) {
        // Sorts by type first, then by name within a type; type starts as "Unknown" unless
        // reassigned.
        int type_compare = this.type.compareTo(o.type);
        return type_compare == 0 ? this.name.compareTo(o.name): type_compare;
    }

    public String getAttribute(String attribute_name) {
        // Null entries and entries with a null name are logged and skipped rather than throwing.
        // The value of the first entry with a matching name is returned, and null if none matches.
        for(ThingAttribute state: this.attributes){
            if (state == null || state.name == null) {
                if (state == null)
                    Timber.tag("STThing Model").log(Log.ERROR, "State is null in STThing.getAttribute()");
                else
                    Timber.tag("STThing Model").log(Log.ERROR, "Attribute is null in state of STThing.getAttribute()");
            }
            else {
                if (state.name.contentEquals(attribute_name))
                    return state.value;
            }
        }
        return null;
    }

    /**
     * Returns -2 for a null name, a missing attribute or a null value, and -1 when the value is
     * not numeric. Otherwise the value is truncated toward zero: "21.7" gives 21 and "-3.5" gives
     * -3.
     */
    public int getAttributeInt(String attribute_name) {
        String value = null;
        if (attribute_name != null)
            value = getAttribute(attribute_name);

        if (value == null) {
            Timber.tag("STThing").e("Value for attribute " + (attribute_name == null ? "NULL" : attribute_name) + " was NULL");
            return -2;
        }

        Double temporary;
        try {
            temporary = Double.parseDouble(value);
        }
        catch (Exception e) {
            if (value != null) {
                Timber.tag("STThing").e("Could not parse value as double/integer: " + value);
            }
            else
                Timber.tag("STThing").e("Could not parse value as double/integer: NULL");
            return -1;
        }
        return temporary.intValue();
    }

    /**
     * Returns -2 when there is no battery attribute and -1 when its value is null or not numeric;
     * "87.9" gives 87.
     */
    public int getBatteryLevel() {
        for(ThingAttribute state: this.attributes){
            if (state.name.contentEquals("battery")) {
                Double temporary;
                try {
                    temporary = Double.parseDouble(state.value);
                }
                catch (Exception e) {
                    if (state.value != null)
                        Timber.tag("STThing").e("Could not parse value as double/integer: " + state.value);
                    else
                        Timber.tag("STThing").e("Could not parse value as double/integer: NULL");
                    return -1;
                }
                return temporary.intValue();
            }
        }
        return -2;
    }

    /**
     * State attributes win first, in stateAttributeNames order; only then are the guesses below
     * tried in their listed order. A thing with temperature and battery but no state attribute
     * yields "temperature"; a thing with none of these yields null.
     */
    public String getPrimaryAttributeName() {
        if (this.hasStateAttributeName())
            return this.findStateAttributeName();

        String[] name_guesses = {"currentActivity",
                "temperature",
                "humidity",
                "illuminance",
                "battery",
                "sessionStatus"};
        for (String name_guess : name_guesses) {
            if (this.hasAttribute(name_guess)) return name_guess;
        }
        return null;
    }

    /**
     * Uses -999 for both a missing and an unparseable humidity, so the two cases cannot be told
     * apart by the caller.
     */
    public int getHumidity() {
        for(ThingAttribute state: this.attributes){
            if(state.name.contentEquals("humidity")){
                Double temporary;
                try {
                    temporary = Double.parseDouble(state.value);
                }
                catch (Exception e) {
                    if (state.value != null)
                        Timber.tag("STThing").e("Could not parse value as double/integer: " + state.value);
                    else
                        Timber.tag("STThing").e("Could not parse value as double/integer: NULL");
                    return -999;
                }
                return temporary.intValue();
            }
        }
        return -999;
    }

    /**
     * Capability names must match exactly, and the first branch that matches wins. A thermostat
     * that also has Switch gets the thermometer icon; a thing with no listed capability gets the
     * cube.
     */
    public int getIconResource() {
        if(this.capabilities.contains("Thermostat")){
            return R.drawable.ic_thermometer_lines;
        }
        else if(this.capabilities.contains("Lock") || this.capabilities.contains("Lock Codes")){
            return R.drawable.ic_lock;
        }
        else if(this.capabilities.contains("Door Control") || this.capabilities.contains("Garage Door Control")){
            return R.drawable.ic_garage;
        }
        else if(this.capabilities.contains("Presence Sensor")){
            return R.drawable.ic_account_location;
        }
        else if(this.capabilities.contains("Motion Sensor")){
            return R.drawable.ic_eye;
        }
        else if(this.capabilities.contains("Switch Level") || this.capabilities.contains("Switch")){
            return R.drawable.ic_lightbulb;
        }
        else {
            return R.drawable.ic_cube;
        }
    }

    public int getLevel() {
        for(ThingAttribute state: this.attributes){
            // Whichever of level or thermostatSetpoint comes first in the list decides; -2 means
            // neither exists and -1 an unparseable value.
            if(state.name.contentEquals("level") || state.name.contentEquals("thermostatSetpoint")){
                Double temporary;
                try {
                    temporary = Double.parseDouble(state.value);
                }
                catch (Exception e) {
                    if (state.value != null)
                        Timber.tag("STThing").e("Could not parse value as double/integer: " + state.value);
                    else
                        Timber.tag("STThing").e("Could not parse value as double/integer: NULL");
                    return -1;
                }
                return temporary.intValue();
            }
        }
        return -2;
    }

    /**
     * Returns the first thermostatMode value, or null after logging the attributes that do exist.
     */
    public String getThermostatMode() {
        for (ThingAttribute attribute: this.attributes) {
            if (attribute.name.contentEquals("thermostatMode"))
                return attribute.value;
        }

        Timber.tag("STThing Model").log(Log.ERROR, "thermostatMode attribute does not exist");
        Timber.tag("STThing Model").log(Log.ERROR, "Valid states are: " + (this.attributes != null ? Arrays.toString(this.attributes.toArray()) : "NULL"));
        return null;
    }

    public String findStateAttributeName() {
        for (String attribute_name: this.stateAttributeNames) {
            if (this.hasAttribute(attribute_name)) return attribute_name;
        }
        return null;
    }

    /**
     * Like getHumidity, -999 stands for both a missing and an unparseable temperature.
     */
    public int getTemperature() {
        for(ThingAttribute state: this.attributes){
            if(state.name.contentEquals("temperature")){
                Double temporary;
                try {
                    temporary = Double.parseDouble(state.value);
                }
                catch (Exception e) {
                    if (state.value != null)
                        Timber.tag("STThing").e("Could not parse value as double/integer: " + state.value);
                    else
                        Timber.tag("STThing").e("Could not parse value as double/integer: NULL");
                    return -999;
                }
                return temporary.intValue();
            }
        }
        return -999;
    }

    /**
     * Chooses the attribute by the same rule as setThermostatSetpoint. The -2 and -1 codes from
     * getAttributeInt pass straight through, and -2 also means there is neither thermostatSetpoint
     * nor thermostatMode.
     */
    public int getThermostatSetpointValue() {
        if (this.hasAttribute("thermostatSetpoint"))
            return this.getAttributeInt("thermostatSetpoint");
        else if (this.hasAttribute("thermostatMode")) {
            String thermostat_type = "coolingSetpoint";
            if (this.getThermostatMode().contains("heat"))
                thermostat_type= "heatingSetpoint";
            return this.getAttributeInt(thermostat_type);
        }
        else {
            return -2;
        }
    }

    /**
     * A setpoint containing "auto" in any case shows "Auto". Otherwise a positive value is shown
     * with a degree sign and unit, so a setpoint of "72" with unit "F" shows "72°F". Zero,
     * negatives and the -1 and -2 codes show "?".
     */
    public String getThermostatDisplay() {
        String value = this.getAttribute("thermostatSetpoint");
        if (value != null && value.toLowerCase().contains("auto"))
            return "Auto";

        Integer current_setpoint_value = this.getThermostatSetpointValue();
        if (current_setpoint_value > 0) {
            return current_setpoint_value.toString() + '\u00B0' + this.getThermostatUnit();
        }
        else {
            return "?";
        }
    }

    @NonNull
    @Override
    public String toString() {
        return this.name;
    }

    /**
     * Picks the unit from the same attribute that getThermostatSetpointValue reads, so the
     * display's number and unit always agree. An unknown unit gives "".
     */
    public String getThermostatUnit() {
        if (this.hasAttribute("thermostatSetpoint")) {
            String unit = this.getAttributeUnit("thermostatSetpoint");
            return unit != null ? unit : "";
        }
        else if (this.hasAttribute("thermostatMode")) {
            String attribute_name = "coolingSetpoint";
            if (this.getThermostatMode().contains("heat"))
                attribute_name = "heatingSetpoint";

            String unit = this.getAttributeUnit(attribute_name);
            return unit != null ? unit : "";
        }
        else {
            Timber.tag("STThing").w("Thermostat values were not found during getThermostatUnit request");
            return "";
        }
    }

    /**
     * Never returns null. A null unit, or the text "null" in any case, becomes "". A warning is
     * logged only for a null name or when no attribute matches.
     */
    public String getAttributeUnit(String attribute_name) {
        if (attribute_name != null) {
            for(ThingAttribute state: this.attributes){
                if(state.name.contentEquals(attribute_name)){
                    if (state.unit != null
                            && !state.unit.toUpperCase().contentEquals("NULL"))
                        return state.unit;
                    return "";
                }
            }
        }
        Timber.tag("STThing").w("Units for attribute " + (attribute_name == null ? "NULL" : attribute_name) + " was NULL");
        return "";
    }

    /**
     * Exact, case-sensitive comparison; the first match is enough.
     */
    public boolean hasAttribute(String name) {
        for(ThingAttribute state: this.attributes){
            if(state.name.contentEquals(name)){
                return true;
            }
        }
        return false;
    }

    public boolean hasPrimaryAttribute() {
        return this.getPrimaryAttributeName() != null;
    }

    public boolean hasStateAttributeName() {
        return this.findStateAttributeName() != null;
    }

    /**
     * Each state attribute maps to on or off: switch, thermostatMode and contact are on unless
     * "off", "off" and "open"; lock is on unless "unlocked"; door is on only when "closed", motion
     * when "active", presence when "present" and water when "wet". The attribute with the lowest
     * index in stateAttributeNames decides, whatever its place in the list. With switch "on" and
     * contact "open", contact (6) beats switch (7), so the result is false. With no state
     * attribute the result is false.
     */
    public Boolean isActive() {
        boolean active = false;
        int priority = 99;

        List state_names = Arrays.asList(this.stateAttributeNames);
        for (ThingAttribute state: this.attributes) {
            // Priority 0 is thermostatMode, which nothing can outrank, so the scan can stop early.
            if (priority == 0) break;

            int switch_index = state_names.indexOf("switch");
            // The check priority > index stops a lower-ranked attribute from overwriting a
            // decision already made by a higher-ranked one, whichever comes first in the list.
            if (priority > switch_index && state.name.contentEquals("switch")) {
                active = !state.value.contentEquals("off");
                priority = switch_index;
                continue;
            }

            int door_index = state_names.indexOf("door");
            if (priority > door_index && state.name.contentEquals("door")) {
                active = state.value.contentEquals("closed");
                priority = door_index;
                continue;
            }

            int thermostat_index = state_names.indexOf("thermostatMode");
            if (priority > thermostat_index && state.name.contentEquals("thermostatMode")) {
                active = !state.value.contentEquals("off");
                priority = thermostat_index;
                continue;
            }

            int motion_index = state_names.indexOf("motion");
            if (priority > motion_index && state.name.contentEquals("motion")) {
                active = state.value.contentEquals("active");
                priority = motion_index;
                continue;
            }

            int presence_index = state_names.indexOf("presence");
            if (priority > presence_index && state.name.contentEquals("presence")) {
                active = state.value.contentEquals("present");
                priority = presence_index;
                continue;
            }

            int water_index = state_names.indexOf("water");
            if (priority > water_index && state.name.contentEquals("water")) {
                active = state.value.contentEquals("wet");
                priority = water_index;
                continue;
            }

            int contact_index = state_names.indexOf("contact");
            if (priority > contact_index && state.name.contentEquals("contact")) {
                active = !state.value.contentEquals("open");
                priority = contact_index;
                continue;
            }

            int lock_index = state_names.indexOf("lock");
            if (priority > lock_index && state.name.contentEquals("lock")) {
                active = !state.value.contentEquals("unlocked");
                priority = lock_index;
                continue;
            }
        }
        return active;
    }
}
