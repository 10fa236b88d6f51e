/*
 * Turns cached JSON for modes, phrases (built as Routine objects) and things into model objects,
 * and reads those caches from the app's private files named "modes_", "phrases_" or "things_" plus
 * a network id plus ".json". The constructor stores the context in a static field that
 * readCacheFile uses, so an instance must be built before any cache read, while the static parse
 * methods need no context. With no network id, mode reads fall back to the selected entry, while
 * phrase and thing loads walk every entry from EntryRepository. The parse methods catch their own
 * exceptions, log them and return whatever they had built up to that point. Two comparators sort
 * things.
 */
package com.tortelor.stwidgets.Helpers;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.tortelor.stwidgets.model.Routine;
import com.tortelor.stwidgets.model.Command;
import com.tortelor.stwidgets.model.DeviceKey;
import com.tortelor.stwidgets.model.ModeResult;
import com.tortelor.stwidgets.model.NamedItem;
import com.tortelor.stwidgets.model.Thing;
import com.tortelor.stwidgets.model.ThingAttribute;

import timber.log.Timber;

public class ThingsHelper {
    // Fields ---------------------------------------------------------------------------------------
    private static Context appContext;

    // Methods --------------------------------------------------------------------------------------
    public ThingsHelper(Context context) {
        // The field is static, so every instance shares it and the context from the most recent
        // construction wins.
        appContext = context;
    }

    /**
     * Parse the json coming from the cache of modes
     *
     * @param jsonString The JSON text to parse
     * @return The current mode and the available mode names.
     */
    public static ModeResult parseModes(String jsonString) {
        return parseModesWithLocation(jsonString, null);
    }

    /**
     * Expects an object such as {"currentMode":"Home","availableModes":["Home","Away"]}, which
     * yields current mode "Home" and modes [Home, Away]. The networkId is only carried into the
     * result.
     */
    public static ModeResult parseModesWithLocation(String jsonString, String networkId) {
        String currentMode = null;
        List<String> modes = new ArrayList<>();
        // short out if the string is empty
        if ("".equals(jsonString)) {
            Timber.tag("Things_Helper").e("JSON string to parse was empty");
            // An empty string gives a null current mode and an empty list. A null string skips
            // this check, fails in the JSONObject constructor and is caught below.
            return new ModeResult(currentMode, modes, networkId);
        }

        try{
            // pull the array from the returned json
            JSONObject jsonObj = new JSONObject(jsonString);
            currentMode = jsonObj.getString("currentMode");
            // If "availableModes" is missing, currentMode has already been set, so the result has
            // a mode but no mode names.
            JSONArray jsonArr = jsonObj.getJSONArray("availableModes");

            // loop through each mode and add to the mode list
            Timber.tag("Things_Helper").d(String.format("Modes found: %d", jsonArr.length()));
            for (int x = 0; x < jsonArr.length(); x++){
                String modeName = jsonArr.getString(x);
                Timber.tag("Things_Helper").d(String.format(" > %s ", modeName));
                modes.add(modeName);
            }
        }catch(Exception e){
            // A failure on element 2 keeps elements 0 and 1 already added to modes.
            Timber.tag("Things_Helper").e(e, "exception");
        }

        return new ModeResult(currentMode, modes, networkId);
    }

    /**
     * Parse JSON data and turn it into a list of phrases.
     *
     * @param jsonString The JSON text to parse
     * @return List of phrases
     */
    public static List<Routine> parsePhrases(String jsonString, String networkId) {
        List<Routine> phrases = new ArrayList<>();

        // short out if the string is empty
        if ("".equals(jsonString)) {
            Timber.tag("Things_Helper").e("JSON string to parse was empty");
            return phrases;
        }

        try{
            JSONArray jsonArr = new JSONArray(jsonString);
            // loop through each phrase and add to the phrase list
            Timber.tag("Things_Helper").d(String.format("Phrases found: %d", jsonArr.length()));

            // Each element needs both "id" and "label". If element 3 lacks one, the exception ends
            // the loop, and phrases 0 to 2 are still returned.
            for(int x = 0; x < jsonArr.length(); x++){
                JSONObject jsonObjWithinArray = jsonArr.getJSONObject(x);

                String id = jsonObjWithinArray.getString("id");
                String label = jsonObjWithinArray.getString("label");

                Timber.tag("Things_Helper").d(String.format(" > %s (%s)", label, id));
                // The phrase is tagged with the caller's networkId, which is how loadPhrases marks
                // which entry it came from.
                phrases.add(new Routine(id, label, networkId));
            }

        }catch(Exception e){
            Timber.tag("Things_Helper").e(e, "exception");
        }

        return phrases;
    }

    /**
     * Parse JSON data from the response for a value
     *
     * @param jsonString The JSON text to parse
     * @return The nested value string, or null if it could not be read
     */
    public static String parseValue(String jsonString, String externalId) {
        String finalReturn = null;

        // short out if the string is empty
        if ("".equals(jsonString)) {
            Timber.tag("Things_Helper").e("JSON string to parse was empty");
            return finalReturn;
        }

        try{
            JSONObject jsonObj = new JSONObject(jsonString);
            // pull the value object from the returned json
            JSONObject server = jsonObj.getJSONObject("value");
            finalReturn = server.getString("value");
        }catch(Exception e){
            Timber.tag("Things_Helper").e(e, "exception");
        }

        return finalReturn;
    }

    /**
     * Parse JSON data and turn it into a list of things.
     *
     * @param jsonString The JSON text to parse
     * @return List of Thing objects
     */
    public static List<Thing> parseThings(String jsonString, String externalId) {
        List<Thing> items = new ArrayList<>();

        // short out if the string is empty
        if ("".equals(jsonString)) {
            Timber.tag("Things_Helper").e("JSON string to parse was empty");
            return items;
        }

        // Every key read with a get method is required. If one thing is missing "commands", for
        // example, the exception aborts the whole loop, and only the things before it are
        // returned.
        try {
            // get the array from the data
            JSONArray jsonArr = new JSONArray(jsonString);

            Timber.tag("Things_Helper").v("Things found: %d", jsonArr.length());

            // loop through each thing and add to the thing list
            for (int x = 0; x < jsonArr.length(); x++){
                JSONObject jsonObjWithinArray = jsonArr.getJSONObject(x);

                String id = jsonObjWithinArray.getString("id");
                String label = jsonObjWithinArray.getString("label");
                JSONObject serverType = jsonObjWithinArray.getJSONObject("type");
                String type = serverType.getString("name");

                JSONArray statesArr = jsonObjWithinArray.getJSONArray("currentStates");
                List<ThingAttribute> states = new ArrayList<>();
                for (int i = 0; i < statesArr.length(); i++) {
                    JSONObject s = statesArr.getJSONObject(i);
                    // The timestamp is divided by 1000 and cast to int, so 5000 becomes 5.
                    int unixTime = (int)(s.getLong("unixTime")/1000);
                    // The unit is optional and becomes "" when absent. Name and value are
                    // required.
                    states.add(new ThingAttribute(s.getString("name"), s.getString("value"), s.optString("unit", ""), unixTime));
                }

                List<String> caps = new ArrayList<>();
                JSONArray capArr = jsonObjWithinArray.getJSONArray("capabilities");
                for (int i = 0; i < capArr.length(); i++) {
                    JSONObject s = capArr.getJSONObject(i);
                    caps.add(s.getString("name"));
                }

                List<NamedItem> attributeNames = new ArrayList<>();
                JSONArray attrArr = jsonObjWithinArray.getJSONArray("attributes");
                for (int i = 0; i < attrArr.length(); i++) {
                    JSONObject s = attrArr.getJSONObject(i);
                    // Each attribute's allowed values are copied into a String array, which is
                    // empty when "values" is [].
                    JSONArray valuesArr = s.getJSONArray("values");
                    String[] vars = new String[valuesArr.length()];
                    for (int j = 0; j < valuesArr.length(); j++) {
                        vars[j] = valuesArr.getString(j);
                    }
                    attributeNames.add(new NamedItem(s.getString("name"), s.getString("dataType"), vars));
                }


                List<Command> commands = new ArrayList<>();
                JSONArray commandsArr = jsonObjWithinArray.getJSONArray("commands");
                for (int i = 0; i < commandsArr.length(); i++) {
                    Command cmd = new Command(commandsArr.getJSONObject(i).getString("name"));
                    JSONArray argumentsArr = commandsArr.getJSONObject(i).getJSONArray("arguments");
                    String[] vars = new String[argumentsArr.length()];
                    for (int j = 0; j < argumentsArr.length(); j++) {
                        // Only each argument's "name" is kept. Other argument fields are dropped.
                        vars[j] = argumentsArr.getJSONObject(j).getString("name");
                    }
                    cmd.arguments = vars;
                    commands.add(cmd);
                }

                Thing thing = new Thing(id, label);
                // loadThings passes the network id of the cache file here, so each thing records
                // which entry it belongs to.
                thing.externalId = externalId;
                thing.type = type;
                thing.attributes = states;
                thing.capabilities = caps;
                thing.attributeNames = attributeNames;
                thing.commands = commands;

                items.add(thing);
            }
        }
        catch(Exception e){
            Timber.tag("Things_Helper").e(e, "exception");
        }

        return items;
    }

    /**
     * Line breaks are dropped when lines are joined. A missing file throws FileNotFoundException,
     * and a null appContext throws NullPointerException; callers catch both.
     */
    private static StringBuilder readCacheFile(String fileName) throws IOException {
        StringBuilder fileContents = new StringBuilder();

        // open the file from the app's private storage
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(appContext.openFileInput(fileName), "UTF-8"),
                8192);

        String value;
        while ((value = reader.readLine()) != null) {
            fileContents.append(value);
        }
        reader.close();
        return fileContents;
    }

    /**
     * A null or empty id is replaced by the selected entry's networkId. Any failure returns "",
     * which the parse methods turn into an empty result rather than an exception.
     */
    private String readModesCache(String networkId) {
        StringBuilder fileContents = new StringBuilder("");
        try {
            if (networkId == null || networkId.isEmpty()) {
                EntryRepository entryRepository = new EntryRepository(appContext);
                networkId = entryRepository.getSelectedEntry().networkId;
            }
            fileContents = readCacheFile("modes_" + networkId + ".json");
        } catch (NullPointerException e) {
            Timber.tag("Things_Helper").e("Null pointer trying to load from cache.");
        } catch (FileNotFoundException e) {
            Timber.tag("Things_Helper").e("Cache file for modes was not found. Try authenticating and refreshing the phrases.");
        } catch (Exception e) {
            Timber.tag("Things_Helper").e(e, "Error reading from cache");
        }
        return fileContents.toString();
    }

    public List<String> getAllModeNames(boolean fromCache) {
        List<String> modes = new ArrayList<>();
        EntryRepository entryRepository = new EntryRepository(appContext);
        for (DeviceKey entry : entryRepository.loadEntries()) {
            // Each entry's own id is passed, so the selected-entry fallback is not used. Names are
            // concatenated, so a mode present in two entries appears twice.
            modes.addAll(parseModesWithLocation(readModesCache(entry.networkId), entry.networkId).modes);
        }
        return modes;
    }

    public List<String> getModeNamesFor(DeviceKey entry) {
        return getModeNamesForSite(entry, true);
    }
    public List<String> getModeNamesForSite(DeviceKey entry, boolean fromCache) {
        // A null entry becomes a null id, which readModesCache resolves to the selected entry.
        return getModeNamesForId(fromCache, (entry != null) ? entry.networkId : null);
    }
    public List<String> getModeNamesForId(boolean fromCache, String networkId) {
        return parseModes(readModesCache(networkId)).modes;
    }

    /**
     * Walks the phrases of every entry and matches deviceId case-insensitively, so "ABC" finds
     * "abc". The first match wins. A null phraseId, or no match, returns null.
     */
    public Routine findPhraseById(String phraseId) {
        Routine match = null;
        for (Routine s : getPhrases()) {
            if (s.deviceId != null && phraseId != null && s.deviceId.toLowerCase().contentEquals(phraseId.toLowerCase())) {
                match = s;
                break;
            }
        }
        return match;
    }

    public List<Routine> getPhrases() {
        return getAllPhrases(true);
    }

    public List<Routine> getPhrasesFor(DeviceKey entry) {
        return loadPhrases(true, (entry != null) ? entry.networkId : null);
    }

    public List<Routine> getPhrasesForSite(DeviceKey entry, boolean fromCache) {
        return loadPhrases(fromCache, (entry != null) ? entry.networkId : null);
    }

    public List<Routine> getAllPhrases(boolean fromCache) {
        return loadPhrases(true, null);
    }

    /**
     * With an id, only that entry's file is read. A missing file then reaches the outer
     * FileNotFoundException handler and gives an empty list.
     */
    public List<Routine> loadPhrases(boolean fromCache, String networkId) {
        List<Routine> attrs = new ArrayList<>();

        try{
            // Without an id, every entry is loaded in turn. A missing file is skipped; an
            // unreadable one ends the loop: phrases from earlier entries are kept, and later
            // entries are skipped.
            if (networkId == null || networkId.isEmpty()) {
                EntryRepository entryRepository = new EntryRepository(appContext);
                for (DeviceKey entry : entryRepository.loadEntries()) {
                    try {
                        attrs.addAll(parsePhrases(readCacheFile("phrases_" + entry.networkId + ".json").toString(), entry.networkId));
                    } catch (FileNotFoundException e) {
                        Timber.tag("Things_Helper").e("Cache file for phrases of " + entry.networkId + " was not found.");
                    }
                }
            } else {
                attrs.addAll(parsePhrases(readCacheFile("phrases_" + networkId + ".json").toString(), networkId));
            }
        }catch(NullPointerException e){
            Timber.tag("Things_Helper").e("Null pointer trying to load from cache.");
        }catch (FileNotFoundException e) {
            Timber.tag("Things_Helper").e("Cache file for phrases was not found. Try authenticating and refreshing the phrases.");
        } catch(Exception e){
            Timber.tag("Things_Helper").e(e, "Error reading from cache");
        }

        return attrs;
    }

    /**
     * Each call reloads and parses every entry's things cache before searching. The match is
     * case-insensitive and the first hit wins. A null or empty id skips the search and returns
     * null.
     */
    public Thing findThingById(String id) {
        Thing match = null;
        // The id must be non-null and non-empty before toLowerCase is called on it in the loop.
        if(id != null && !id.contentEquals("")){
            for(Thing item : getThings()){
                if(item.deviceId.toLowerCase().contentEquals(id.toLowerCase())){
                    match = item;
                    break;
                }
            }
            if (match == null) {
                Timber.tag("Things_Helper").w("Could not find the thing with the ID " + id);
            }
        } else {
            Timber.tag("Things_Helper").w("GetThing was passed a null or empty thingID");
        }
        return match;
    }

    public List<Thing> getThings() {
        return getAllThings(true);
    }

    public List<Thing> getThingsFor(DeviceKey entry) {
        return loadThings(true, null, (entry != null) ? entry.networkId : null);
    }

    public List<Thing> getThingsForSite(DeviceKey entry, boolean fromCache) {
        return loadThings(fromCache, null, (entry != null) ? entry.networkId : null);
    }

    public List<Thing> getAllThings(boolean fromCache) {
        return loadThings(fromCache, null, null);
    }

    /**
     * Results from several entries are concatenated in entry order, and the type filter is applied
     * after all loading.
     */
    public List<Thing> loadThings(boolean fromCache, String type, String networkId) {
        List<Thing> attrs = new ArrayList<>();

        try{
            // As with phrases, a missing file is skipped, and an unreadable one keeps the things
            // from earlier entries and skips the later ones.
            if (networkId == null || networkId.isEmpty()) {
                EntryRepository entryRepository = new EntryRepository(appContext);
                for (DeviceKey entry : entryRepository.loadEntries()) {
                    try {
                        attrs.addAll(parseThings(readCacheFile("things_" + entry.networkId + ".json").toString(), entry.networkId));
                    } catch (FileNotFoundException e) {
                        Timber.tag("Things_Helper").e("Cache file for things of " + entry.networkId + " was not found.");
                    }
                }
            } else {
                attrs.addAll(parseThings(readCacheFile("things_" + networkId + ".json").toString(), networkId));
            }
        } catch(NullPointerException e){
            Timber.tag("Things_Helper").e("Null pointer trying to load from cache.");
        } catch (FileNotFoundException e) {
            Timber.tag("Things_Helper").e("Cache file for things was not found. Try authenticating and refreshing the things.");
        } catch(Exception e){
            Timber.tag("Things_Helper").e(e, "Error reading from cache");
        }

        // if there's no type specified, just return the full list
        if(type == null){
            return attrs;
        }

        // keep only the things of the requested type
        List<Thing> types = new ArrayList<>();
        for(Thing t: attrs){
            // The type match is exact and case-sensitive, so "Light" does not match "light".
            if(t.type.contentEquals(type)){
                types.add(t);
            }
        }

        return types;
    }

    /**
     * Keeps each type once, in first-seen order. Things of types A, B, A give [A, B].
     */
    public List<String> getThingTypes(DeviceKey entry, boolean fromCache) {
        List<String> types = new ArrayList<>();
        for (Thing thing : getThingsForSite(entry, fromCache)) {
            if (!types.contains(thing.type))
                types.add(thing.type);
        }
        return types;
    }

    /**
     * Sorts by type, then by name, using String.compareTo, which is case-sensitive. Uppercase
     * letters sort before lowercase, so name "Z" comes before "a" within the same type.
     */
    public static final Comparator<Thing> byTypeThenLabel = new Comparator<Thing>() {
        @Override
        public int compare(Thing t1, Thing t2) {
            int result = t1.type.compareTo(t2.type);
            if (0 == result)
                return t1.name.compareTo(t2.name);
            else
                return result;
        }
    };
    /**
     * Sorts by name alone, with the same case-sensitive ordering.
     */
    public static final Comparator<Thing> byLabel = new Comparator<Thing>() {
        @Override
        public int compare(Thing t1, Thing t2) {
            return t1.name.compareTo(t2.name);
        }
    };
}
