package com.tortelor.stwidgets;

import android.content.Context;
import android.net.Uri;

import com.tortelor.stwidgets.Helpers.AppSettings;
import com.tortelor.stwidgets.Helpers.EntryRepository;
import com.tortelor.stwidgets.Helpers.SubscriptionManager;
import com.tortelor.stwidgets.Helpers.ThingsHelper;
import com.tortelor.stwidgets.model.Routine;
import com.tortelor.stwidgets.model.DeviceKey;
import com.tortelor.stwidgets.model.ModeResult;
import com.tortelor.stwidgets.model.Subscription;
import com.tortelor.stwidgets.model.Thing;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Blocking client of the hub; callers run it from background tasks.
 *
 * {base} is the hub_base_url setting. {uri} is the endpoint URI of the current location as the
 * endpoints call returned it (a relative URI is taken relative to {base}). All calls except the
 * two OAuth ones send "Authorization: Bearer <access token>".
 *
 *   GET    {base}/oauth/authorize?response_type=code&client_id=..&scope=app&redirect_uri=stwidgets://oauth/callback
 *          page shown in the sign-in WebView; it ends by redirecting to the redirect URI with ?code=
 *   POST   {base}/oauth/token          form grant_type=authorization_code, code, client_id,
 *                                      client_secret, redirect_uri
 *                                      -> {"access_token": str, "expires_in": number}
 *   GET    {base}/api/endpoints        -> [{"id": location id, "name": str, "uri": str}]
 *   GET    {uri}/things                -> [thing]  (the shape ThingsHelper.parseThings reads)
 *   GET    {uri}/things/{deviceId}     -> thing
 *   POST   {uri}/things/{deviceId}/commands/{command}   body {"arguments": [..]}
 *   POST   {uri}/things/{deviceId}/toggle
 *   GET    {uri}/phrases               -> [{"id": str, "label": str}]
 *   POST   {uri}/phrases/{phraseId}
 *   GET    {uri}/modes                 -> {"currentMode": str, "availableModes": [str]}
 *   POST   {uri}/modes/{mode}
 *   GET    {uri}/alarm                 -> {"value": {"value": "away" | "stay" | "off"}}
 *   POST   {uri}/alarm/{status}
 *   GET    {uri}/subscriptions         -> [{"id", "attributeName", "deviceId", "regIDs": [str]}]
 *   POST   {uri}/subscriptions         body {"deviceId", "attributeName", "regId"}
 *                                      -> {"id": subscription id, or "pending"}
 *   DELETE {uri}/subscriptions/{subscriptionId}?attributeName=..&regId=..
 *   POST   {uri}/subscriptions/swap    body {"oldRegId", "newRegId"}
 *
 * Path parts are percent-encoded. The int results are HTTP status codes, 0 when no request could
 * be made. The current location is shared by all instances: a new client starts on the selected
 * location, and setLocation switches it for the calls that follow.
 */
public class SmartThingsClient {
    public static final String REDIRECT_URI = "stwidgets://oauth/callback";

    private static final String logTag = "SmartThingsClient";
    private static final int TIMEOUT_MILLIS = 15000;

    private static Context appContext;
    /** Location the calls go to; null means the selected location. */
    private static DeviceKey location;

    public SmartThingsClient(Context context) {
        Context app = context.getApplicationContext();
        appContext = (app != null) ? app : context;
        location = null;
    }

    public void setLocation(String networkId) {
        DeviceKey found = null;
        if (networkId != null) {
            for (DeviceKey key : new EntryRepository(appContext).loadEntries()) {
                if (key.networkId != null && key.networkId.equalsIgnoreCase(networkId)) {
                    found = key;
                    break;
                }
            }
        }
        location = (found != null) ? found : new DeviceKey(networkId, null, null);
    }

    // OAuth ---------------------------------------------------------------------------------------

    public String getAuthorizeUrl() {
        AppSettings settings = AppSettings.getInstance(appContext);
        return settings.getHubBaseUrl() + "/oauth/authorize?response_type=code"
                + "&client_id=" + Uri.encode(settings.getClientId())
                + "&scope=app"
                + "&redirect_uri=" + Uri.encode(REDIRECT_URI);
    }

    /**
     * Exchanges the code for an access token and stores it. Returns true when a token was stored.
     */
    public boolean exchangeCodeForToken(String code) {
        AppSettings settings = AppSettings.getInstance(appContext);
        String form = "grant_type=authorization_code"
                + "&code=" + Uri.encode(code)
                + "&client_id=" + Uri.encode(settings.getClientId())
                + "&client_secret=" + Uri.encode(settings.getClientSecret())
                + "&redirect_uri=" + Uri.encode(REDIRECT_URI);
        Response response = request("POST", settings.getHubBaseUrl() + "/oauth/token",
                "application/x-www-form-urlencoded", form, false);
        if (!response.isSuccess()) {
            Timber.tag(logTag).e("Token request failed with status %d", response.code);
            return false;
        }
        try {
            JSONObject json = new JSONObject(response.body);
            String token = json.getString("access_token");
            settings.setAccessToken(token, json.optString("expires_in", ""));
            return true;
        } catch (Exception e) {
            Timber.tag(logTag).e(e, "Could not read the token response");
            return false;
        }
    }

    // Locations -----------------------------------------------------------------------------------

    /**
     * Replaces the stored locations with the account's locations and their endpoint URIs. The
     * first location's URI is kept as the app URI, and it becomes the selected location when the
     * selected one is missing. Returns the locations, empty on failure.
     */
    public List<DeviceKey> fetchEndpoints() {
        List<DeviceKey> locations = new ArrayList<DeviceKey>();
        AppSettings settings = AppSettings.getInstance(appContext);
        Response response = request("GET", settings.getHubBaseUrl() + "/api/endpoints", null, null, true);
        if (!response.isSuccess()) {
            Timber.tag(logTag).e("Endpoints request failed with status %d", response.code);
            return locations;
        }
        try {
            JSONArray array = new JSONArray(response.body);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                String id = item.getString("id");
                locations.add(new DeviceKey(id, item.optString("name", id), item.getString("uri")));
            }
        } catch (Exception e) {
            Timber.tag(logTag).e(e, "Could not read the endpoints response");
            return new ArrayList<DeviceKey>();
        }
        if (locations.isEmpty()) {
            return locations;
        }

        EntryRepository repository = new EntryRepository(appContext);
        repository.clearEntries();
        repository.saveEntries(locations);
        settings.setAppUri(locations.get(0).type);

        boolean selectedExists = false;
        String selected = settings.getSelectedLocationId();
        for (DeviceKey key : locations) {
            if (key.networkId.equals(selected)) {
                selectedExists = true;
                break;
            }
        }
        if (!selectedExists) {
            settings.setSelectedLocationId(locations.get(0).networkId);
        }
        return locations;
    }

    // Things, routines, modes, alarm --------------------------------------------------------------

    public List<Thing> fetchThings() {
        return fetchThingsAndCache(true);
    }

    /**
     * Things of the current location; writes things_<networkId>.json. Without forceRefresh a
     * non-empty cache is returned instead of asking the hub. Empty on failure.
     */
    public List<Thing> fetchThingsAndCache(boolean forceRefresh) {
        DeviceKey loc = currentLocation();
        if (loc == null || !loc.hasNetworkId()) {
            return new ArrayList<Thing>();
        }
        if (!forceRefresh) {
            List<Thing> cached = new ThingsHelper(appContext).loadThings(true, null, loc.networkId);
            if (!cached.isEmpty()) {
                return cached;
            }
        }
        Response response = requestAt(loc, "GET", "/things", null);
        if (!response.isSuccess()) {
            Timber.tag(logTag).e("Things request failed with status %d", response.code);
            return new ArrayList<Thing>();
        }
        writeCache("things_" + loc.networkId + ".json", response.body);
        return ThingsHelper.parseThings(response.body, loc.networkId);
    }

    /** One thing of the current location, or null. */
    public Thing fetchThing(String deviceId) {
        DeviceKey loc = currentLocation();
        if (loc == null || deviceId == null) {
            return null;
        }
        Response response = requestAt(loc, "GET", "/things/" + Uri.encode(deviceId), null);
        if (!response.isSuccess()) {
            Timber.tag(logTag).e("Thing request failed with status %d", response.code);
            return null;
        }
        List<Thing> things = ThingsHelper.parseThings("[" + response.body + "]", loc.networkId);
        return things.isEmpty() ? null : things.get(0);
    }

    /** Routines of the current location; writes phrases_<networkId>.json. Empty on failure. */
    public List<Routine> fetchPhrases() {
        DeviceKey loc = currentLocation();
        if (loc == null || !loc.hasNetworkId()) {
            return new ArrayList<Routine>();
        }
        Response response = requestAt(loc, "GET", "/phrases", null);
        if (!response.isSuccess()) {
            Timber.tag(logTag).e("Phrases request failed with status %d", response.code);
            return new ArrayList<Routine>();
        }
        writeCache("phrases_" + loc.networkId + ".json", response.body);
        return ThingsHelper.parsePhrases(response.body, loc.networkId);
    }

    /** Modes of the current location; writes modes_<networkId>.json. Null on failure. */
    public ModeResult fetchModes() {
        DeviceKey loc = currentLocation();
        if (loc == null || !loc.hasNetworkId()) {
            return null;
        }
        Response response = requestAt(loc, "GET", "/modes", null);
        if (!response.isSuccess()) {
            Timber.tag(logTag).e("Modes request failed with status %d", response.code);
            return null;
        }
        writeCache("modes_" + loc.networkId + ".json", response.body);
        return ThingsHelper.parseModesWithLocation(response.body, loc.networkId);
    }

    /** Alarm system status of the current location, or null on failure. */
    public String fetchAlarmStatus() {
        DeviceKey loc = currentLocation();
        if (loc == null) {
            return null;
        }
        Response response = requestAt(loc, "GET", "/alarm", null);
        if (!response.isSuccess()) {
            Timber.tag(logTag).e("Alarm status request failed with status %d", response.code);
            return null;
        }
        return ThingsHelper.parseValue(response.body, loc.networkId);
    }

    /** The hub's subscriptions for the current location, or null on failure. */
    public List<Subscription> fetchSubscriptions() {
        DeviceKey loc = currentLocation();
        if (loc == null) {
            return null;
        }
        Response response = requestAt(loc, "GET", "/subscriptions", null);
        if (!response.isSuccess()) {
            Timber.tag(logTag).e("Subscriptions request failed with status %d", response.code);
            return null;
        }
        return SubscriptionManager.parseSubscriptionsJson(response.body, loc.networkId);
    }

    // Calls that answer with a status code ---------------------------------------------------------

    public static int executePhrase(String phraseId) {
        return requestAt(currentLocation(), "POST", "/phrases/" + Uri.encode(phraseId), null).code;
    }

    public static int changeMode(String mode) {
        return requestAt(currentLocation(), "POST", "/modes/" + Uri.encode(mode), null).code;
    }

    public static int setAlarmSystemStatus(String status) {
        return requestAt(currentLocation(), "POST", "/alarm/" + Uri.encode(status), null).code;
    }

    /** Arguments may be strings or numbers. */
    public static int sendCommand(String deviceId, String command, Object[] arguments) {
        JSONArray args = new JSONArray();
        if (arguments != null) {
            for (Object argument : arguments) {
                args.put(argument);
            }
        }
        String body;
        try {
            body = new JSONObject().put("arguments", args).toString();
        } catch (Exception e) {
            Timber.tag(logTag).e(e, "Could not build the command body");
            return 0;
        }
        return requestAt(currentLocation(), "POST",
                "/things/" + Uri.encode(deviceId) + "/commands/" + Uri.encode(command), body).code;
    }

    /** Toggles the thing (on/off, locked/unlocked). */
    public static int toggle(String deviceId) {
        return requestAt(currentLocation(), "POST", "/things/" + Uri.encode(deviceId) + "/toggle", null).code;
    }

    /**
     * Subscribes the registration id to the thing's attribute. Returns the subscription, whose id
     * may be "pending", or null on failure.
     */
    public static Subscription subscribe(String deviceId, String attribute, String registrationId) {
        DeviceKey loc = currentLocation();
        String body;
        try {
            body = new JSONObject()
                    .put("deviceId", deviceId)
                    .put("attributeName", attribute)
                    .put("regId", registrationId)
                    .toString();
        } catch (Exception e) {
            Timber.tag(logTag).e(e, "Could not build the subscription body");
            return null;
        }
        Response response = requestAt(loc, "POST", "/subscriptions", body);
        if (!response.isSuccess()) {
            Timber.tag(logTag).e("Subscribe failed with status %d", response.code);
            return null;
        }
        try {
            String subscriptionId = new JSONObject(response.body).getString("id");
            String locationId = (loc != null && loc.networkId != null) ? loc.networkId : "";
            return new Subscription(subscriptionId, deviceId, attribute, registrationId, locationId);
        } catch (Exception e) {
            Timber.tag(logTag).e(e, "Could not read the subscription response");
            return null;
        }
    }

    public static int unsubscribe(String subscriptionId, String attribute, String registrationId) {
        String path = "/subscriptions/" + Uri.encode(subscriptionId)
                + "?attributeName=" + Uri.encode(attribute)
                + "&regId=" + Uri.encode(registrationId);
        return requestAt(currentLocation(), "DELETE", path, null).code;
    }

    /** Moves the subscriptions of the old registration id to the new one. */
    public static int swapSubscription(String oldRegistrationId, String newRegistrationId) {
        String body;
        try {
            body = new JSONObject()
                    .put("oldRegId", oldRegistrationId)
                    .put("newRegId", newRegistrationId)
                    .toString();
        } catch (Exception e) {
            Timber.tag(logTag).e(e, "Could not build the swap body");
            return 0;
        }
        return requestAt(currentLocation(), "POST", "/subscriptions/swap", body).code;
    }

    // Plumbing ------------------------------------------------------------------------------------

    private static DeviceKey currentLocation() {
        if (location != null) {
            return location;
        }
        if (appContext == null) {
            return null;
        }
        return new EntryRepository(appContext).getSelectedEntry();
    }

    /** Endpoint URI of the location, made absolute against the hub base URL; null if unknown. */
    private static String endpointOf(DeviceKey loc) {
        if (loc == null || loc.type == null || loc.type.isEmpty()) {
            return null;
        }
        String uri = loc.type;
        if (!uri.startsWith("http://") && !uri.startsWith("https://")) {
            String base = AppSettings.getInstance(appContext).getHubBaseUrl();
            uri = base + (uri.startsWith("/") ? "" : "/") + uri;
        }
        while (uri.endsWith("/")) {
            uri = uri.substring(0, uri.length() - 1);
        }
        return uri;
    }

    private static Response requestAt(DeviceKey loc, String method, String path, String jsonBody) {
        String endpoint = endpointOf(loc);
        if (endpoint == null) {
            Timber.tag(logTag).e("No endpoint is known for location %s", loc != null ? loc.networkId : "NULL");
            return new Response(0, "");
        }
        return request(method, endpoint + path, jsonBody != null ? "application/json" : null, jsonBody, true);
    }

    private static Response request(String method, String url, String contentType, String body, boolean authorized) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("Accept", "application/json");
            if (authorized) {
                String token = AppSettings.getInstance(appContext).getAccessToken();
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (body == null && "POST".equals(method)) {
                // An empty POST still sends a Content-Length of 0.
                body = "";
            }
            if (body != null) {
                byte[] bytes = body.getBytes("UTF-8");
                connection.setDoOutput(true);
                if (contentType != null) {
                    connection.setRequestProperty("Content-Type", contentType + "; charset=utf-8");
                }
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                out.write(bytes);
                out.close();
            }
            int code = connection.getResponseCode();
            InputStream in = (code >= 200 && code < 300) ? connection.getInputStream() : connection.getErrorStream();
            String text = (in != null) ? readAll(in) : "";
            Timber.tag(logTag).d("%s %s -> %d", method, url, code);
            return new Response(code, text);
        } catch (IOException e) {
            Timber.tag(logTag).e(e, "%s %s failed", method, url);
            return new Response(0, "");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        while ((read = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, read);
        }
        in.close();
        return buffer.toString("UTF-8");
    }

    private static void writeCache(String fileName, String text) {
        try {
            OutputStream out = appContext.openFileOutput(fileName, Context.MODE_PRIVATE);
            out.write(text.getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            Timber.tag(logTag).e(e, "Could not write the cache file %s", fileName);
        }
    }

    private static class Response {
        final int code;
        final String body;

        Response(int code, String body) {
            this.code = code;
            this.body = body;
        }

        boolean isSuccess() {
            return code >= 200 && code < 300;
        }
    }
}
