/*
 * Answers a Tasker or Locale condition query by deciding whether an event carried in the intent
 * matches the filters a user set up. It replies with a result code, plus Tasker variables when the
 * host supports them. handleIntent stores the context and intent, chooses where replies go, reads
 * the message id and the event fields, then routes by event source to processQuery or
 * processLocationQuery. Filter settings come from the intent extras, unwrapped from the Locale
 * bundle when present, while event fields come from the pass-through data. Matches reply 16,
 * non-matches 17, and event queries without a message id 18.
 */
package com.tortelor.stwidgets.Tasker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tortelor.stwidgets.Helpers.EntryRepository;
import com.tortelor.stwidgets.Helpers.ThingsHelper;
import com.tortelor.stwidgets.model.DeviceKey;
import com.tortelor.stwidgets.model.Thing;

import java.util.List;

import timber.log.Timber;

public class TaskerQueryHandler {
    private Context context;
    private Intent intent;

    /**
     * Event fields filled by readExtras and read by every matching and reply method. source
     * defaults to DEVICE, so an event without a source is handled as a device event.
     */
    private String thingId=null;
    private String eventName=null;
    private String eventValue=null;
    private String source = "DEVICE";
    private String locationId=null;
    private String data = null;


    /**
     * Replies go through the intent's result receiver unless handleIntent is given a
     * BroadcastReceiver. Nothing resets this afterwards, so it stays BroadcastReceiver for later
     * calls on the same instance.
     */
    private CallerType caller = CallerType.IntentService;
    private BroadcastReceiver receiver = null;

    /**
     * -1 stands for no message id; event queries that still hold it are rejected with code 18.
     */
    private int messageId = -1;

    /***
     * Kind of component that invoked the handler
     */
    public enum CallerType {
        BroadcastReceiver,
        IntentService
    }



    /**
     * Filters combine as AND, and a missing or empty string counts as no filter. For example, with
     * only a location filter "abc" and an event location "abc" the query matches, but "ABC" gets
     * 17, because location comparison is case-sensitive.
     */
    private void processQuery(Bundle extras) {
        if (extras.containsKey("com.twofortyfouram.locale.intent.extra.BUNDLE")) {
            extras = extras.getBundle("com.twofortyfouram.locale.intent.extra.BUNDLE");
        }


        String attribute = extras.containsKey("attribute") ? extras.getString("attribute") : "";
        String thing = extras.containsKey("thing") ? extras.getString("thing") : "";
        String locationFilter = extras.containsKey("locationID") ? extras.getString("locationID") : "";
        Boolean isEvent = extras.containsKey("isEvent") ? extras.getBoolean("isEvent") : false;

        boolean hasThingFilter = thing!=null && !thing.contentEquals("");
        boolean hasAttrFilter = attribute!=null && !attribute.contentEquals("");
        boolean hasLocationFilter = locationFilter!=null && !locationFilter.contentEquals("");

        boolean hasSpecificQueryFilters = hasThingFilter || hasAttrFilter || hasLocationFilter;

        // This check runs before any filter, so an event query without a message id never reaches
        // matching.
        if (isEvent && messageId==-1)
        {
            Timber.tag("TaskerQueryHelper").w("Received event query, but message ID is -1");
            replyWithCode(18);
            return;
        }

        //no filters specified, just reply with success
        if (!hasSpecificQueryFilters)
        {
            Timber.tag("TaskerQueryHelper").v("No conditions specified... returning success.");
            replyVariables(); //return with the attached state variables (which are optional).
        }
        else if (!hasAttrFilter && !hasThingFilter && hasLocationFilter) {
            Timber.tag("TaskerQueryHelper").v("Only filter was location.");
            if (locationMatches(locationFilter))
                replyVariables(); //return with the attached state variables (which are optional).
            else
                replyWithCode(17);
        }
        else if (isEvent) {
            Timber.tag("TaskerQueryHelper").v("Query is for event.");
            if (hasLocationFilter) {
                if (!locationMatches(locationFilter)) {
                    Timber.tag("TaskerQueryHelper").w("Location filter is specified, but was not matched");
                    replyWithCode(17);
                    return;
                } else {
                    Timber.tag("TaskerQueryHelper").v("Location filter is specified and matched.");
                }
            }

            // Only the first thing that matches both name and device ID decides the result. If its
            // attribute check fails, the loop goes on to later things, and if no thing matches,
            // control falls through to code 17.
            if (hasThingFilter) {
                Timber.tag("TaskerQueryHelper").v("Thing filter is specified: '%s' : '%s'", thing, attribute);
                List<Thing> things = new ThingsHelper(context).getAllThings(true);

                for (Thing curThing : things) {
                    // The thing name is a case-insensitive substring match, so "lamp" matches
                    // "Kitchen Lamp". The event's device ID must also equal this thing's ID
                    // exactly; an event without one matches no thing.
                    if (curThing.name.toLowerCase().contains(thing.toLowerCase()) &&
                            curThing.deviceId.equals(thingId)) {
                        if (hasAttrFilter) {
                            if (eventNameMatches(attribute)) {
                                replyVariables();
                                return;
                            }
                        }
                        else {
                            replyVariables();
                            return;
                        }
                    }
                }
            }
            else if (hasAttrFilter){
                if (eventNameMatches(attribute)) {
                    Timber.tag("TaskerQueryHelper").v("Thing attribute filter is specified: %s", attribute);
                    replyVariables(); //return with the attached state variables (which are optional).
                    return;
                }
            }

            // Reached when the location filter passed but the thing or attribute filter did not match.
            replyWithCode(17);
        }
        else {
            // A non-event query has no event to match the thing or attribute filter against.
            replyWithCode(17);
        }
    }


    /**
     * Handles events whose source is a location. Only mode, routineExecuted and alarmSystemStatus
     * events produce variables, and names are compared in lower case, so "RoutineExecuted" becomes
     * "routineexecuted" and equals the lowered constant. With a location filter, the event's
     * location must equal it exactly. Without one, a reply with variables is sent only if the host
     * supports variable return. Non-event queries always get 17.
     */
    private void processLocationQuery(Bundle extras) {
        if (extras.containsKey("com.twofortyfouram.locale.intent.extra.BUNDLE")) extras = extras.getBundle("com.twofortyfouram.locale.intent.extra.BUNDLE");
        Boolean isEvent = extras.containsKey("isEvent") ? extras.getBoolean("isEvent") : false;
        String locationFilter = extras.containsKey("locationID") ? extras.getString("locationID") : "";


        if (isEvent && messageId==-1)
        {
            replyWithCode(18);
        }
        else if (isEvent)
        {
            if ((locationFilter!=null && !locationFilter.isEmpty())) {

                if (locationId!=null && !locationId.isEmpty()) {
                    if (locationFilter.contentEquals(locationId)) {
                        if (eventName.toLowerCase().contentEquals("mode"))
                        {
                            replyModeResult();
                        }
                        else if (eventName.toLowerCase().contentEquals("routineExecuted".toLowerCase()))
                        {
                            replyRoutineResult();
                        }
                        else if (eventName.toLowerCase().contentEquals("alarmSystemStatus".toLowerCase()))
                        {
                            replyShmResult();
                        }
                        else
                        {
                            replyWithCode(17);
                        }

                    }
                    else
                    {
                        replyWithCode(17);
                    }
                }
                else
                {
                    replyWithCode(17);
                }
            }
            else
            {
                // Variable support is read from the outer intent extras, not from the unwrapped
                // Locale bundle used for the filter.
                if (TaskerIntents.Conditions.supportsVariableReturn(intent.getExtras())) {
                    if (eventName.toLowerCase().contentEquals("mode")) {
                        replyModeResult();
                    } else if (eventName.toLowerCase().contentEquals("routineExecuted".toLowerCase())) {
                        replyRoutineResult();
                    } else if (eventName.toLowerCase().contentEquals("alarmSystemStatus".toLowerCase())) {
                        replyShmResult();
                    } else {
                        replyWithCode(17);
                    }
                }
                else
                {
                    replyWithCode(17);
                }
            }
        }
        else
        {
            replyWithCode(17);
        }
    }


    /**
     * The location id is always written, even when it is null. The location name is added only
     * when the repository finds an entry for that id that has a network id.
     */
    private void addLocationExtras(Bundle variables){
        variables.putString("%st_location_id", locationId);

        EntryRepository entryRepo = new EntryRepository(context);
        DeviceKey location = entryRepo.findEntryByNetworkId(locationId);

        if (location!=null && location.hasNetworkId())
            variables.putString("%st_location_name",location.name);
    }


    /**
     * Returns false when the event carried no name; otherwise compares both sides in upper case.
     */
    private boolean eventNameMatches(String name){
        return this.eventName != null && this.eventName.toUpperCase().contentEquals(name.toUpperCase());
    }


    /**
     * Exact, case-sensitive comparison that returns false when the event carried no location.
     */
    private boolean locationMatches(String locationFilter){
        return locationId != null && locationId.contentEquals(locationFilter);
    }
    /***
     * Extract all of our known extras from the intent
     * @param extras the extras read from the intent, may be null
     */
    private void readExtras(Bundle extras){
        // Only keys present in the bundle overwrite a field, so any absent key leaves the field at
        // its earlier value, which is the default on a new instance.
        if (extras != null) {
            if (extras.containsKey("thingID")) {
                thingId = extras.getString("thingID");
            }

            if (extras.containsKey("name")) {
                eventName = extras.getString("name");
            }

            if (extras.containsKey("value")) {
                eventValue = extras.getString("value");
            }

            if (extras.containsKey("source")) {
                source = extras.getString("source");
            }

            if (extras.containsKey("locationId")) {
                locationId = extras.getString("locationId");
            }

            if (extras.containsKey("data")) {
                data = extras.getString("data");
            }

        }
    }




    /**
     * Each of the three location replies puts the raw event value under its own variable name,
     * adds the location variables and answers with 16.
     */
    private void replyShmResult() {
        Bundle variables = new Bundle();
        variables.putString("%st_shm", eventValue);
        addLocationExtras(variables);

        replyWithBundle(16, variables);
    }

    private void replyModeResult() {
        Bundle variables = new Bundle();
        variables.putString("%st_mode", eventValue);
        addLocationExtras(variables);

        replyWithBundle(16, variables);
    }

    /**
     * The receiver path merges the variables into the broadcast's result extras, creating them if
     * absent, and sets the result code. The service path builds a new bundle and sends it through
     * the result receiver carried in the intent.
     */
    private void replyWithBundle(int resultCode, Bundle bundle){

        if (caller == CallerType.BroadcastReceiver) {
            Bundle extras = receiver.getResultExtras(true);
            TaskerIntents.addVariableBundle(extras, bundle);
            receiver.setResultCode(resultCode);
        }
        else if (caller == CallerType.IntentService){
            Bundle fireExtras = new Bundle();
            TaskerIntents.addVariableBundle(fireExtras, bundle);
            TaskerIntents.Conditions.getResultReceiver(intent).send(resultCode, fireExtras);
        }
        else
        {
            Timber.tag("TaskerQueryHelper").e("Unknown caller type received");
        }
    }

    /**
     * Sends only a code with no variables. Any caller other than BroadcastReceiver replies through
     * the intent's result receiver.
     */
    private void replyWithCode(int code){
        if (caller == CallerType.BroadcastReceiver) {
            receiver.setResultCode(code);
        }
        else {
            TaskerIntents.Conditions.getResultReceiver(intent).send(code, null);
        }
    }


    private void replyRoutineResult() {
        Bundle variables = new Bundle();
        variables.putString("%st_routine", eventValue);

        addLocationExtras(variables);
        replyWithBundle(16, variables);
    }

    /**
     * Hosts that cannot take variables get only code 16, so the thing lookup below runs only when
     * variables will be returned.
     */
    private void replyVariables() {

        //if tasker or locale
        if (TaskerIntents.Conditions.supportsVariableReturn(intent.getExtras()))
        {
            Bundle variables = new Bundle();

            variables.putString("%st_attr_name", eventName);
            variables.putString("%st_attr_value", eventValue);
            variables.putString("%st_thing_id", thingId);
            // The thing name is found by comparing device IDs regardless of case, stopping at the
            // first match. When no thing matches, or no thing ID was sent, the name variable is
            // left out.
            List<Thing> things = new ThingsHelper(context).getAllThings(true);
            if (things != null && thingId != null) {
                for (Thing thing : things) {
                    if (thing.deviceId.toUpperCase().contentEquals(thingId.toUpperCase())) {
                        variables.putString("%st_thing_name", thing.name);

                        break;
                    }
                }
            }

            variables.putString("%st_event_data", data);

            addLocationExtras(variables);

            Timber.tag("TaskerQueryHelper").d("Host supports Tasker variables. Returning variables.");
            replyWithBundle(16, variables);
        }
        else
        {
            replyWithCode(16);
        }
    }


    /**
     * Same as handleIntent with no BroadcastReceiver, so replies use the intent's result receiver
     * unless an earlier call on this instance set the receiver path.
     */
    public void handle(Context context, Intent intent) {
        handleIntent(context, intent, null);
    }

    public void handleIntent(Context context, Intent intent, BroadcastReceiver broadcastReceiver) {

        //copy these for easy access
        this.context = context;
        this.intent = intent;

        // The receiver must be kept, because every reply then sets its result on this receiver.
        if (broadcastReceiver!=null){
            caller = CallerType.BroadcastReceiver;
            receiver = broadcastReceiver;
        }

        //ensure this is the correct action; only QUERY_CONDITION is handled here
        if (intent != null && intent.getAction()!=null && intent.getAction().contentEquals("com.twofortyfouram.locale.intent.action.QUERY_CONDITION")) {

            Timber.tag("TaskerQueryHelper").d( "Intent for TASKER/LOCALE [Query] received.");

            Bundle extras = intent.getExtras();

            // With no extras at all, no reply of any kind is sent.
            if (extras == null)
            {
                Timber.e("Tasker Query contained an empty bundle");
                return;
            }

            // The message id must be read before processing, since both process methods test it
            // for event queries.
            messageId = TaskerIntents.Extras.getMessageId(intent);

            //parse all the app's data fields in the intent
            Bundle sharpToolsBundle = TaskerIntents.Extras.getPassThroughData(intent);
            // Event fields must be filled before processing, because matching and every reply read
            // them.
            readExtras(sharpToolsBundle);

            Timber.tag("TaskerQueryHelper").v("Event source: %s", source);

            // Sources other than DEVICE or LOCATION are logged but get no reply.
            if (source.contentEquals("DEVICE")) {
                processQuery(extras);
            }
            else if (source.contentEquals("LOCATION")) {
                processLocationQuery(extras);
            }

        } else {
            Timber.tag("TaskerQueryHelper").w("Unexpected Query Action: %s", intent!=null && intent.getAction()!=null ? intent.getAction() : "NULL");
        }
    }
}
