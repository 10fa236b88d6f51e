/*
 * Links a thing's attribute to a registration and a location, with typeFlag used as a bit set: bit
 * 0 (value 1) is the push flag and bit 1 (value 2) the widget flag. The has methods test one bit,
 * while the Only methods require typeFlag to equal that bit exactly. matchesFilter decides
 * sameness from registrationId, attribute and thingId, plus subscriptionId when asked, and ignores
 * locationId and typeFlag.
 */
package com.tortelor.stwidgets.model;

import androidx.annotation.NonNull;

public class Subscription {
    public String subscriptionId;
    public String thingId;
    public String attribute;
    public int typeFlag;
    public String locationId;
    public String registrationId;

    public Subscription(String subscriptionId, String thingId, String attribute, String registrationId, String locationId) {
        this.subscriptionId = subscriptionId;
        this.thingId = thingId;
        this.attribute = attribute;
        this.registrationId = registrationId;
        this.locationId = locationId;

        // Without an explicit flag the subscription is push only: typeFlag 1, so isPushFlagOnly is
        // true.
        typeFlag = 1 << 0;
    }

    public Subscription(String subscriptionId, String thingId, String attribute, String registrationId, String locationId, int typeFlag) {
        this.subscriptionId = subscriptionId;
        this.thingId = thingId;
        this.attribute = attribute;
        this.registrationId = registrationId;
        this.locationId = locationId;
        this.typeFlag = typeFlag;
    }

    /**
     * True whenever bit 0 is set. For example, typeFlag 3 passes here but fails isPushFlagOnly.
     */
    public boolean hasPushFlag() {
        return (1 << 0) == (typeFlag & (1 << 0));
    }

    public boolean isPushFlagOnly() {
        return (1 << 0) == typeFlag;
    }

    public boolean hasWidgetFlag() {
        // Typed 2 or 3 gives true here; isWidgetFlagOnly below is true only for exactly 2.
        return (1 << 1) == (typeFlag & (1 << 1));
    }

    public boolean isWidgetFlagOnly() {
        return (1 << 1) == typeFlag;
    }

    public String describe() {
        return "Subscription ID: " + subscriptionId + "\n" +
               "Thing ID: " + thingId + "\n" +
                "Attribute: " + attribute + "\n" +
                "Type Flag: " + typeFlag + "\n" +
                "Location ID: " + locationId + "\n" +
                "Registration ID: " + registrationId;
    }

    public boolean matches(Subscription one) {
        return this.matchesFilter(one, true);
    }

    /**
     * With compare_subscription_id false, two subscriptions with different ids still match when
     * registration, attribute and thing agree, which finds an existing entry for the same target.
     */
    public boolean matchesFilter(Subscription one, boolean compare_subscription_id) {
        boolean do_ids_match = this.registrationId.contentEquals(one.registrationId) &&
                this.attribute.contentEquals(one.attribute) &&
                this.thingId.contentEquals(one.thingId);

        if (!compare_subscription_id)
            return do_ids_match;

        return do_ids_match && this.subscriptionId.contentEquals(one.subscriptionId);
    }

    @NonNull
    @Override
    public String toString() {
        return this.subscriptionId + ":" + this.thingId + "/" + this.attribute;
    }
}
