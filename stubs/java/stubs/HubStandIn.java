/*
 * Keeps the seeded locations and things in memory and answers every HTTP request through one
 * synchronized handler. The OAuth paths come first and need no token. Every other path needs a
 * bearer token this server issued, and /api/locations/{id}/... goes to that location's own router.
 * Commands change state in place and record when it changed, which later reads of the thing
 * report. The read-back methods lock the same monitor as the handler, so a test sees each finished
 * command.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * STAND-IN for the smart-home cloud hub, which can't be had here. It serves, on 127.0.0.1, the
 * REST paths that com.tortelor.stwidgets.SmartThingsClient calls (listed at the top of that
 * class): the sign-in page that redirects with a code, the token exchange for that code, the
 * endpoints list (locations whose URIs point back at this server), and per location the things
 * with their states, routines, modes, alarm-system status and subscriptions. Commands change the
 * state they name; an unknown id answers 404, a wrong token 401. It starts from the seed data in
 * stubs/hub-data.json. Used by the tests and by the README's start command.
 */
public final class HubStandIn implements Closeable {
    public static final String DATA_FILE = "stubs/hub-data.json";

    private final HttpServer server;
    private final Map<String, Location> locations = new LinkedHashMap<>();
    private final Set<String> codes = new HashSet<>();
    private final Set<String> tokens = new HashSet<>();
    private int nextSubscriptionId = 1;

    /** Starts on a free port of 127.0.0.1 with the seed data. */
    public static HubStandIn start() throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(DATA_FILE), StandardCharsets.UTF_8)) {
            return new HubStandIn(JsonParser.parseReader(reader).getAsJsonObject());
        }
    }

    private HubStandIn(JsonObject seed) throws IOException {
        for (JsonElement element : seed.getAsJsonArray("locations")) {
            Location location = new Location(element.getAsJsonObject());
            locations.put(location.id, location);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Issues a token the hub accepts, as a sign-in does; the TV pairing stand-in hands it on. */
    public synchronized String issueToken() {
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return token;
    }

    // What tests read back ------------------------------------------------------------------------

    public synchronized String state(String locationId, String deviceId, String attribute) {
        JsonObject states = locations.get(locationId).things.get(deviceId).getAsJsonObject("states");
        return states.has(attribute) ? states.get(attribute).getAsString() : null;
    }

    public synchronized String currentMode(String locationId) {
        return locations.get(locationId).currentMode;
    }

    public synchronized String alarmStatus(String locationId) {
        return locations.get(locationId).alarm;
    }

    public synchronized List<String> routinesRun(String locationId) {
        return new ArrayList<>(locations.get(locationId).routinesRun);
    }

    /** Each subscription as "deviceId/attributeName/registration ids". */
    public synchronized List<String> subscriptions(String locationId) {
        List<String> result = new ArrayList<>();
        for (JsonObject s : locations.get(locationId).subscriptions.values()) {
            result.add(s.get("deviceId").getAsString() + "/" + s.get("attributeName").getAsString() + "/" + s.get("regIDs"));
        }
        return result;
    }

    /** Every location's mode, alarm, routines run, thing states and subscriptions, a line each. */
    public synchronized String describe() {
        StringBuilder out = new StringBuilder();
        for (Location location : locations.values()) {
            out.append(location.name).append(": mode ").append(location.currentMode).append(", alarm ")
                    .append(location.alarm).append(", routines run ").append(location.routinesRun);
            for (JsonObject thing : location.things.values()) {
                out.append(", ").append(thing.get("label").getAsString()).append(' ').append(thing.get("states"));
            }
            out.append(", subscriptions ").append(subscriptions(location.id)).append('\n');
        }
        return out.toString();
    }

    // HTTP ----------------------------------------------------------------------------------------

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(),
                    query(exchange.getRequestURI().getRawQuery()), exchange);
        } catch (RuntimeException e) {
            reply = new Reply(400, error(e.toString()));
        }
        if (reply.location != null) {
            exchange.getResponseHeaders().add("Location", reply.location);
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Reply route(String method, String rawPath, Map<String, String> query, HttpExchange exchange) throws IOException {
        String[] p = rawPath.substring(1).split("/");
        for (int i = 0; i < p.length; i++) {
            p[i] = URLDecoder.decode(p[i], "UTF-8");
        }
        // Issues a code for any request without checking client_id or response_type, and drops any
        // state parameter. OAuth 2.0 requires the server to return state unchanged when the client
        // sent one.
        if (match(p, "oauth", "authorize") && method.equals("GET")) {
            String code = UUID.randomUUID().toString();
            codes.add(code);
            String redirect = query.get("redirect_uri");
            Reply reply = new Reply(302, "");
            reply.location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code;
            return reply;
        }
        if (match(p, "oauth", "token") && method.equals("POST")) {
            // Reads only the code from the form body. The grant_type, redirect_uri and client
            // credentials that an OAuth 2.0 authorization-code request carries, and that the
            // server checks, are ignored here.
            String code = query(readBody(exchange)).get("code");
            if (code == null || !codes.remove(code)) {
                // A missing, unknown or already used code gets 401 with free text. OAuth 2.0
                // answers this case with 400 and the error code invalid_grant.
                return new Reply(401, error("unknown code"));
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            JsonObject json = new JsonObject();
            json.addProperty("access_token", token);
            json.addProperty("expires_in", 315569519);
            // The reply has no token_type, which OAuth 2.0 requires in a token response.
            return new Reply(200, json.toString());
        }

        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
            return new Reply(401, error("wrong token"));
        }
        if (match(p, "api", "endpoints") && method.equals("GET")) {
            JsonArray array = new JsonArray();
            for (Location location : locations.values()) {
                JsonObject json = new JsonObject();
                json.addProperty("id", location.id);
                json.addProperty("name", location.name);
                json.addProperty("uri", baseUrl() + "/api/locations/" + location.id);
                array.add(json);
            }
            return new Reply(200, array.toString());
        }
        if (p.length >= 4 && p[0].equals("api") && p[1].equals("locations")) {
            Location location = locations.get(p[2]);
            if (location == null) {
                return notFound("location " + p[2]);
            }
            String[] rest = new String[p.length - 3];
            System.arraycopy(p, 3, rest, 0, rest.length);
            return location.route(method, rest, query, exchange);
        }
        return notFound(rawPath);
    }

    private final class Location {
        final String id;
        final String name;
        final Map<String, JsonObject> things = new LinkedHashMap<>();
        final JsonArray phrases;
        final List<String> availableModes = new ArrayList<>();
        final List<String> routinesRun = new ArrayList<>();
        final Map<String, JsonObject> subscriptions = new LinkedHashMap<>();
        String currentMode;
        String alarm;

        Location(JsonObject seed) {
            id = seed.get("id").getAsString();
            name = seed.get("name").getAsString();
            for (JsonElement thing : seed.getAsJsonArray("things")) {
                thing.getAsJsonObject().add("times", new JsonObject());
                things.put(thing.getAsJsonObject().get("id").getAsString(), thing.getAsJsonObject());
            }
            phrases = seed.getAsJsonArray("phrases");
            for (JsonElement mode : seed.getAsJsonArray("modes")) {
                availableModes.add(mode.getAsString());
            }
            currentMode = availableModes.get(0);
            alarm = seed.get("alarm").getAsString();
        }

        Reply route(String method, String[] p, Map<String, String> query, HttpExchange exchange) throws IOException {
            String what = p[0];
            if (what.equals("things")) {
                if (p.length == 1 && method.equals("GET")) {
                    JsonArray array = new JsonArray();
                    for (JsonObject thing : things.values()) {
                        array.add(render(thing));
                    }
                    return new Reply(200, array.toString());
                }
                JsonObject thing = things.get(p[1]);
                if (thing == null) {
                    return notFound("thing " + p[1]);
                }
                if (p.length == 2 && method.equals("GET")) {
                    return new Reply(200, render(thing).toString());
                }
                if (p.length == 3 && p[2].equals("toggle") && method.equals("POST")) {
                    return toggle(thing);
                }
                if (p.length == 4 && p[2].equals("commands") && method.equals("POST")) {
                    JsonObject body = JsonParser.parseString(readBody(exchange)).getAsJsonObject();
                    return command(thing, p[3], body.getAsJsonArray("arguments"));
                }
            } else if (what.equals("phrases")) {
                if (p.length == 1 && method.equals("GET")) {
                    return new Reply(200, phrases.toString());
                }
                for (JsonElement phrase : phrases) {
                    if (phrase.getAsJsonObject().get("id").getAsString().equals(p[1]) && method.equals("POST")) {
                        routinesRun.add(p[1]);
                        return new Reply(200, "");
                    }
                }
                return notFound("routine " + p[1]);
            } else if (what.equals("modes")) {
                if (p.length == 1 && method.equals("GET")) {
                    JsonObject json = new JsonObject();
                    json.addProperty("currentMode", currentMode);
                    json.add("availableModes", new Gson().toJsonTree(availableModes));
                    return new Reply(200, json.toString());
                }
                if (!availableModes.contains(p[1])) {
                    return notFound("mode " + p[1]);
                }
                currentMode = p[1];
                return new Reply(200, "");
            } else if (what.equals("alarm")) {
                if (p.length == 1 && method.equals("GET")) {
                    JsonObject value = new JsonObject();
                    value.addProperty("value", alarm);
                    JsonObject json = new JsonObject();
                    json.add("value", value);
                    return new Reply(200, json.toString());
                }
                if (!p[1].equals("away") && !p[1].equals("stay") && !p[1].equals("off")) {
                    return notFound("alarm status " + p[1]);
                }
                alarm = p[1];
                return new Reply(200, "");
            } else if (what.equals("subscriptions")) {
                return subscriptionRoute(method, p, query, exchange);
            }
            return notFound(String.join("/", p));
        }

        Reply subscriptionRoute(String method, String[] p, Map<String, String> query, HttpExchange exchange) throws IOException {
            if (p.length == 1 && method.equals("GET")) {
                JsonArray array = new JsonArray();
                subscriptions.values().forEach(array::add);
                return new Reply(200, array.toString());
            }
            if (p.length == 1 && method.equals("POST")) {
                JsonObject body = JsonParser.parseString(readBody(exchange)).getAsJsonObject();
                // "location" subscribes to the location's own events (mode, routineExecuted, alarmSystemStatus).
                if (!things.containsKey(body.get("deviceId").getAsString()) && !body.get("deviceId").getAsString().equals("location")) {
                    return notFound("thing " + body.get("deviceId").getAsString());
                }
                JsonObject subscription = new JsonObject();
                subscription.addProperty("id", "sub-" + nextSubscriptionId++);
                subscription.add("attributeName", body.get("attributeName"));
                subscription.add("deviceId", body.get("deviceId"));
                JsonArray regIds = new JsonArray();
                regIds.add(body.get("regId"));
                subscription.add("regIDs", regIds);
                subscriptions.put(subscription.get("id").getAsString(), subscription);
                return new Reply(201, subscription.toString());
            }
            if (p.length == 2 && p[1].equals("swap") && method.equals("POST")) {
                JsonObject body = JsonParser.parseString(readBody(exchange)).getAsJsonObject();
                for (JsonObject subscription : subscriptions.values()) {
                    JsonArray regIds = subscription.getAsJsonArray("regIDs");
                    if (regIds.remove(body.get("oldRegId"))) {
                        regIds.add(body.get("newRegId"));
                    }
                }
                return new Reply(200, "");
            }
            if (p.length == 2 && method.equals("DELETE")) {
                return subscriptions.remove(p[1]) != null ? new Reply(200, "") : notFound("subscription " + p[1]);
            }
            return notFound("subscriptions/" + String.join("/", p));
        }
    }

    /**
     * Toggles the thing's first state of switch, lock, door or valve.
     */
    private Reply toggle(JsonObject thing) {
        JsonObject states = thing.getAsJsonObject("states");
        String[][] pairs = {{"switch", "on", "off"}, {"lock", "locked", "unlocked"},
                {"door", "closed", "open"}, {"valve", "closed", "open"}};
        for (String[] pair : pairs) {
            if (states.has(pair[0])) {
                setState(thing, pair[0], states.get(pair[0]).getAsString().equals(pair[1]) ? pair[2] : pair[1]);
                return new Reply(200, "");
            }
        }
        return new Reply(422, error("nothing to toggle"));
    }

    /**
     * Runs a command the thing lists. on/off, lock/unlock, open/close, the thermostat modes and
     * startActivity set the state they name; setX with one argument sets state x. "toggle" (the
     * command the app's shortcut screen offers first for a switch or lock) toggles as above. An
     * argument the command lists as NUMBER must be a JSON number.
     */
    private Reply command(JsonObject thing, String command, JsonArray arguments) {
        if (command.equals("toggle")) {
            return toggle(thing);
        }
        JsonObject commands = thing.getAsJsonObject("commands");
        if (!commands.has(command)) {
            return notFound("command " + command);
        }
        if (arguments.size() != commands.getAsJsonArray(command).size()) {
            return new Reply(422, error(command + " takes " + commands.getAsJsonArray(command).size() + " arguments"));
        }
        for (int i = 0; i < arguments.size(); i++) {
            if (commands.getAsJsonArray(command).get(i).getAsString().equals("NUMBER")
                    && !(arguments.get(i).isJsonPrimitive() && arguments.get(i).getAsJsonPrimitive().isNumber())) {
                return new Reply(422, error(command + " takes a number as argument " + (i + 1)));
            }
        }
        JsonObject states = thing.getAsJsonObject("states");
        switch (command) {
            case "on":
            case "off":
                setState(thing, "switch", command);
                break;
            case "lock":
            case "unlock":
                setState(thing, "lock", command + "ed");
                break;
            case "open":
            case "close":
                setState(thing, states.has("door") ? "door" : "valve", command.equals("open") ? "open" : "closed");
                break;
            case "heat":
            case "cool":
            case "auto":
                setState(thing, "thermostatMode", command);
                break;
            case "startActivity":
                setState(thing, "currentActivity", arguments.get(0).getAsString());
                break;
            default:
                if (command.startsWith("set") && arguments.size() == 1) {
                    String name = Character.toLowerCase(command.charAt(3)) + command.substring(4);
                    setState(thing, name, arguments.get(0).getAsString());
                    if (name.equals("level") && states.has("switch")) {
                        setState(thing, "switch", arguments.get(0).getAsDouble() > 0 ? "on" : "off");
                    }
                }
        }
        if (command.equals("off") && states.has("thermostatMode")) {
            setState(thing, "thermostatMode", "off");
        }
        return new Reply(200, "");
    }

    private static void setState(JsonObject thing, String name, String value) {
        thing.getAsJsonObject("states").addProperty(name, value);
        thing.getAsJsonObject("times").addProperty(name, System.currentTimeMillis());
    }

    /** The hub's shape of a thing, as ThingsHelper.parseThings reads it. */
    private static JsonObject render(JsonObject thing) {
        JsonObject json = new JsonObject();
        json.add("id", thing.get("id"));
        json.add("label", thing.get("label"));
        JsonObject type = new JsonObject();
        type.add("name", thing.get("type"));
        json.add("type", type);
        JsonArray currentStates = new JsonArray();
        JsonArray attributes = new JsonArray();
        JsonObject units = thing.has("units") ? thing.getAsJsonObject("units") : new JsonObject();
        JsonObject times = thing.getAsJsonObject("times");
        for (Map.Entry<String, JsonElement> state : thing.getAsJsonObject("states").entrySet()) {
            JsonObject s = new JsonObject();
            s.addProperty("name", state.getKey());
            s.add("value", state.getValue());
            if (units.has(state.getKey())) {
                s.add("unit", units.get(state.getKey()));
            }
            s.addProperty("unixTime", times.has(state.getKey()) ? times.get(state.getKey()).getAsLong() : 1700000000000L);
            currentStates.add(s);
            JsonObject attribute = new JsonObject();
            attribute.addProperty("name", state.getKey());
            attribute.addProperty("dataType", state.getValue().getAsJsonPrimitive().isNumber() ? "NUMBER" : "STRING");
            attribute.add("values", new JsonArray());
            attributes.add(attribute);
        }
        json.add("currentStates", currentStates);
        JsonArray capabilities = new JsonArray();
        for (JsonElement name : thing.getAsJsonArray("capabilities")) {
            JsonObject capability = new JsonObject();
            capability.add("name", name);
            capabilities.add(capability);
        }
        json.add("capabilities", capabilities);
        json.add("attributes", attributes);
        JsonArray commands = new JsonArray();
        for (Map.Entry<String, JsonElement> command : thing.getAsJsonObject("commands").entrySet()) {
            JsonObject c = new JsonObject();
            c.addProperty("name", command.getKey());
            JsonArray arguments = new JsonArray();
            for (JsonElement argument : command.getValue().getAsJsonArray()) {
                JsonObject a = new JsonObject();
                a.add("name", argument);
                arguments.add(a);
            }
            c.add("arguments", arguments);
            commands.add(c);
        }
        json.add("commands", commands);
        return json;
    }

    private static boolean match(String[] path, String... parts) {
        if (path.length != parts.length) {
            return false;
        }
        for (int i = 0; i < parts.length; i++) {
            if (!path[i].equals(parts[i])) {
                return false;
            }
        }
        return true;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return map;
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            in.transferTo(buffer);
            return buffer.toString(StandardCharsets.UTF_8);
        }
    }

    private static Reply notFound(String what) {
        return new Reply(404, error("not found: " + what));
    }

    private static String error(String message) {
        JsonObject json = new JsonObject();
        json.addProperty("error", message);
        return json.toString();
    }

    private static final class Reply {
        final int code;
        final String body;
        String location;

        Reply(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }
}
