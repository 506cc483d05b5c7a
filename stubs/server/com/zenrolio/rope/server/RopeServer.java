/*
 * Stand-in for the app's own backend (http://203.0.113.10:2000 in the code), which can't be had
 * here. It serves the /api/... paths the app calls on 127.0.0.1 and keeps every record in memory,
 * so each new RopeServer starts empty except for one firmware record matching the bundled image
 * (raw/v212, reported by the device as "v2.1.2"). Form posts and JSON posts are both read into
 * string fields; every reply is JSON with resCode (0 = ok) and resMsg, and an unknown path or a
 * bad body gets an HTTP error with {status, message} as VolleyHelper.errorResponse reads it.
 *
 * Run it:   mvn -q test-compile exec:java -Dexec.mainClass=com.zenrolio.rope.server.RopeServer
 *               -Dexec.classpathScope=test -Dexec.args=2000
 * In tests: RopeServer s = RopeServer.start(0); System.setProperty("rope.server.url", s.url());
 */
package com.zenrolio.rope.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Runs an in-process HTTP server backed by in-memory tables. serve reads each request with
 * readRequest, passes the path and body to dispatch, and writes the JsonObject that comes back; a
 * null reply becomes 404 and exceptions become 400 or 500. Each table is a list of string maps
 * created from ID_KEYS, and insert numbers new records from lastIds. Handlers read and change
 * those maps in place, all under the object's lock, which dispatch, insert and records take. The
 * server answers as soon as start returns and keeps answering until stop.
 */
public class RopeServer {
    /** Table name (the path segment after /api/) and the id column each insert fills. */
    private static final Map<String, String> ID_KEYS = new LinkedHashMap<>();
    static {
        // Insertion order is kept, and the constructor creates one empty table and a zero counter
        // per entry, so a table missing here has no list and any use of it throws.
        ID_KEYS.put("user", "USER_ID");
        ID_KEYS.put("device", "DEVICE_ID");
        ID_KEYS.put("deviceData", "DEVICE_DATA_ID");
        ID_KEYS.put("bleHistory", "BLE_HISTORY_ID");
        ID_KEYS.put("deviceHistory", "DEVICE_HISTORY_ID");
        ID_KEYS.put("fw", "FW_ID");
        ID_KEYS.put("fwUpdateHistory", "FW_UPDATE_HISTORY_ID");
    }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, List<Map<String, String>>> tables = new HashMap<>();
    /**
     * Last id handed out per table; it only grows, so ids freed by a delete are not reused.
     */
    private final Map<String, Integer> lastIds = new HashMap<>();
    private final HttpServer http;

    private RopeServer(int port) throws IOException {
        for (String table : ID_KEYS.keySet()) {
            tables.put(table, new ArrayList<Map<String, String>>());
            lastIds.put(table, 0);
        }
        // Seeded before the server starts, so the very first firmware query already finds it, with
        // FW_ID 1.
        addFirmware("v2.1.2");
        // Binds the loopback interface only; a backlog of 0 leaves the queue length to the system.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // One context covers every path: unknown paths still reach serve, and dispatch's null
        // reply becomes a 404.
        http.createContext("/", this::serve);
        http.start();
    }

    /** Starts a fresh server on 127.0.0.1; port 0 takes a free port (see port()). */
    public static RopeServer start(int port) throws IOException {
        return new RopeServer(port);
    }

    public static void main(String[] args) throws Exception {
        // The port comes from the first argument, or is 2000 without one; a non-numeric argument
        // throws NumberFormatException.
        RopeServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 2000);
        System.out.println("RopeServer listening on " + server.url() + " (Ctrl-C stops it)");
        // Joining its own thread blocks main forever, so the process stays up until it is killed.
        Thread.currentThread().join();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The value for the app's rope.server.url setting. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        // Stops at once, without waiting for exchanges in progress to finish.
        http.stop(0);
    }

    /** Adds a firmware record, e.g. "v2.1.2" as the device would report it. */
    private synchronized void addFirmware(String version) {
        Map<String, String> fw = new LinkedHashMap<>();
        // "v2.1.2" gives FW_NAME "v212" and IMAGE_PATH "v212.zip"; the dotted form stays in
        // FW_VERSION.
        fw.put("FW_NAME", version.replace(".", ""));
        fw.put("FW_VERSION", version);
        fw.put("IMAGE_PATH", version.replace(".", "") + ".zip");
        fw.put("IS_APPROVED", "Y");
        insert("fw", fw);
    }

    /** Copies of the records stored in a table (user, device, deviceData, bleHistory, ...). */
    public synchronized List<Map<String, String>> records(String table) {
        List<Map<String, String>> copy = new ArrayList<>();
        // Each record is copied, so callers can change the result without touching the stored
        // maps; an unknown table name throws a NullPointerException.
        for (Map<String, String> rec : tables.get(table)) copy.add(new LinkedHashMap<>(rec));
        return copy;
    }

    /** Stores a record with the next id of its table and returns that id. */
    public synchronized String insert(String table, Map<String, String> fields) {
        String idKey = ID_KEYS.get(table);
        // Ids count from 1 per table and are strings: the first user gets "1", the next "2".
        String id = String.valueOf(lastIds.get(table) + 1);
        lastIds.put(table, lastIds.get(table) + 1);
        Map<String, String> rec = new LinkedHashMap<>();
        // The id is put both before and after the caller's fields: first so it is the record's
        // first key, then so a caller-supplied id cannot replace it.
        rec.put(idKey, id);
        rec.putAll(fields);
        rec.put(idKey, id);
        // Server time, replacing any CREATED the caller sent.
        rec.put("CREATED", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        tables.get(table).add(rec);
        return id;
    }

    private void serve(HttpExchange ex) throws IOException {
        // Only the path is matched; a query string is ignored.
        String path = ex.getRequestURI().getPath();
        int status = 200;
        JsonObject body;
        try {
            body = dispatch(path, readRequest(ex));
            if (body == null) {
                status = 404;
                body = error(status, "Not found: " + path);
            }
        } catch (JsonParseException | IllegalArgumentException | IllegalStateException | ClassCastException e) {
            status = 400;
            body = error(status, String.valueOf(e.getMessage()));
        } catch (RuntimeException e) {
            status = 500;
            body = error(status, String.valueOf(e));
        }
        byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /**
     * Request members are flattened to strings once here; handlers that need DATA_LIST, conditions
     * or LIMIT read the raw JsonObject instead.
     */
    private synchronized JsonObject dispatch(String path, JsonObject req) {
        Map<String, String> f = fields(req);
        switch (path) {
            case "/api/user/signup": return signup(f);
            case "/api/user/signin": return signin(f);
            case "/api/user/listByCondition": return list("user", req);
            case "/api/user/setTempPassword": return setTempPassword(f);
            case "/api/user/update": {
                JsonObject r = update("user", f);
                // A successful update answers with the stored user as it now is, without PASSWORD.
                return r.get("resCode").getAsInt() != 0 ? r : userReply(first("user", "USER_ID", f.get("USER_ID")));
            }
            case "/api/user/findById": return userReply(first("user", "USER_ID", f.get("USER_ID")));
            case "/api/device/findById": {
                // Matches by the request's CONDITION_ARRAY_LIST, not a fixed id field, and only
                // the first row is returned.
                List<Map<String, String>> rows = select("device", req);
                JsonObject r = reply(0, "success");
                // No match still gives resCode 0, just without an item.
                if (!rows.isEmpty()) r.add("item", gson.toJsonTree(rows.get(0)));
                return r;
            }
            case "/api/device/insert":
            case "/api/deviceData/insert":
            case "/api/deviceHistory/insert":
            case "/api/fwUpdateHistory/insert":
                // Splitting "/api/device/insert" gives "", "api", "device", "insert", so index 2
                // is the table name.
                return inserted("item", insert(path.split("/")[2], f));
            case "/api/deviceData/insertOrUpdate": return insertOrUpdate("deviceData", req);
            case "/api/bleHistory/insertOrUpdate": return insertOrUpdate("bleHistory", req);
            case "/api/bleHistory/update": return update("bleHistory", f);
            case "/api/deviceHistory/update": return update("deviceHistory", f);
            case "/api/deviceHistory/delete": {
                Map<String, String> rec = first("deviceHistory", "DEVICE_HISTORY_ID", f.get("DEVICE_HISTORY_ID"));
                if (rec == null) return reply(1, "No record with DEVICE_HISTORY_ID " + f.get("DEVICE_HISTORY_ID"));
                tables.get("deviceHistory").remove(rec);
                return reply(0, "success");
            }
            case "/api/deviceHistory/listByCondition": return list("deviceHistory", req);
            case "/api/fw/getLastFwVersion": {
                List<Map<String, String>> fws = tables.get("fw");
                JsonArray items = new JsonArray();
                // Returns the last record inserted, not the highest version; items holds one
                // element, or none if the table is empty.
                if (!fws.isEmpty()) items.add(gson.toJsonTree(fws.get(fws.size() - 1)));
                JsonObject r = reply(0, "success");
                r.add("items", items);
                return r;
            }
            default: return null;
        }
    }

    private JsonObject signup(Map<String, String> f) {
        String loginId = f.get("LOGIN_ID");
        // A duplicate LOGIN_ID is refused with resCode 1. A signup without LOGIN_ID never counts
        // as a duplicate, since first() finds nothing for null.
        if (first("user", "LOGIN_ID", loginId) != null) {
            return reply(1, "ER_DUP_ENTRY: Duplicate entry '" + loginId + "' for key 'LOGIN_ID'");
        }
        return inserted("item", insert("user", f));
    }

    private JsonObject signin(Map<String, String> f) {
        Map<String, String> user = first("user", "LOGIN_ID", f.get("LOGIN_ID"));
        // All three fields must match with Objects.equals, so a field missing both in the request
        // and in the stored user counts as matching.
        if (user == null || !Objects.equals(user.get("PASSWORD"), f.get("PASSWORD"))
                || !Objects.equals(user.get("LOGIN_TYPE"), f.get("LOGIN_TYPE"))) {
            return reply(1, "LOGIN_ID, PASSWORD or LOGIN_TYPE does not match");
        }
        return userReply(user);
    }

    private JsonObject setTempPassword(Map<String, String> f) {
        for (Map<String, String> user : tables.get("user")) {
            // PHONE_NO is compared only when the request carries it; the first user that matches
            // gets the new password.
            if (Objects.equals(user.get("LOGIN_ID"), f.get("LOGIN_ID"))
                    && Objects.equals(user.get("USER_NAME"), f.get("USER_NAME"))
                    && (!f.containsKey("PHONE_NO") || Objects.equals(user.get("PHONE_NO"), f.get("PHONE_NO")))) {
                // Builds an 8-character password from this 32-character set; it replaces the
                // stored one and is returned as item.
                String chars = "abcdefghijkmnpqrstuvwxyz23456789";
                StringBuilder pw = new StringBuilder();
                for (int i = 0; i < 8; i++) pw.append(chars.charAt(random.nextInt(chars.length())));
                user.put("PASSWORD", pw.toString());
                JsonObject r = reply(0, "success");
                r.addProperty("item", pw.toString());
                return r;
            }
        }
        return reply(1, "No user matches LOGIN_ID, USER_NAME and PHONE_NO");
    }

    /** The user without PASSWORD as "item", or resCode 1 when there is no such user. */
    private JsonObject userReply(Map<String, String> user) {
        if (user == null) return reply(1, "No such user");
        JsonObject r = reply(0, "success");
        r.add("item", gson.toJsonTree(publicUser(user)));
        return r;
    }

    private static Map<String, String> publicUser(Map<String, String> user) {
        // Works on a copy, so the stored record keeps its PASSWORD.
        Map<String, String> copy = new LinkedHashMap<>(user);
        copy.remove("PASSWORD");
        return copy;
    }

    private JsonObject update(String table, Map<String, String> f) {
        String idKey = ID_KEYS.get(table);
        // The id comes from the request field named in ID_KEYS; a missing or unknown id gives
        // resCode 1.
        Map<String, String> rec = first(table, idKey, f.get(idKey));
        if (rec == null) return reply(1, "No record with " + idKey + " " + f.get(idKey));
        // Merges rather than replaces: fields the request omits keep their values, and since
        // fields() drops JSON nulls, a field cannot be cleared this way.
        rec.putAll(f);
        return reply(0, "success");
    }

    /** {DATA_LIST:[...]}: a row whose id matches a stored record updates it, any other is inserted. */
    private JsonObject insertOrUpdate(String table, JsonObject req) {
        String idKey = ID_KEYS.get(table);
        String lastId = null;
        // A missing DATA_LIST throws NullPointerException (500); an element that is not an object
        // throws IllegalStateException (400).
        for (JsonElement e : req.getAsJsonArray("DATA_LIST")) {
            Map<String, String> row = fields(e.getAsJsonObject());
            // A row without an id, or with an id not stored, is inserted under a fresh id that
            // overrides the one it sent.
            Map<String, String> rec = row.get(idKey) == null ? null : first(table, idKey, row.get(idKey));
            if (rec != null) {
                rec.putAll(row);
                lastId = row.get(idKey);
            } else {
                lastId = insert(table, row);
            }
        }
        // Only the last row's id is reported; an empty DATA_LIST gives a null insertId.
        return inserted("items", lastId);
    }

    private JsonObject list(String table, JsonObject req) {
        List<Map<String, String>> rows = select(table, req);
        // totalItems counts all matching rows before paging.
        int total = rows.size();
        if (req.has("LIMIT")) {
            JsonObject limit = req.getAsJsonObject("LIMIT");
            // Both ends are clamped to the row count: with 5 rows, start 4 and size 10 give only
            // row 4, and start 7 gives none. A negative start or size still makes subList throw.
            int start = Math.min(limit.get("start").getAsInt(), total);
            rows = rows.subList(start, Math.min(start + limit.get("size").getAsInt(), total));
        }
        JsonArray items = new JsonArray();
        for (Map<String, String> rec : rows) {
            if (table.equals("user")) {
                rec = publicUser(rec);
            } else if (table.equals("deviceHistory")) {
                // The accident list also shows the owner's insurer, as a join on USER_ID would.
                Map<String, String> user = first("user", "USER_ID", rec.get("USER_ID"));
                // The record is copied before the insurer is added, so the stored history record
                // is not changed.
                if (user != null && user.get("INSURANCE_COMPANY") != null) {
                    rec = new LinkedHashMap<>(rec);
                    rec.put("INSURANCE_COMPANY", user.get("INSURANCE_COMPANY"));
                }
            }
            items.add(gson.toJsonTree(rec));
        }
        JsonObject r = reply(0, "success");
        r.addProperty("totalItems", total);
        r.add("items", items);
        return r;
    }

    /** Rows matching CONDITION_ARRAY_LIST, sorted by ORDERBY_ARRAY_LIST. */
    private List<Map<String, String>> select(String table, JsonObject req) {
        // With no conditions every row matches, because match stays null.
        JsonArray conditions = req.has("CONDITION_ARRAY_LIST") ? req.getAsJsonArray("CONDITION_ARRAY_LIST") : new JsonArray();
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> rec : tables.get(table)) {
            Boolean match = null;
            for (JsonElement e : conditions) {
                JsonObject c = e.getAsJsonObject();
                String op = c.get("operator").getAsString();
                // Values compare as strings, so a JSON number 5 matches the stored "5". A record
                // lacking the field matches only with != or <>.
                boolean equal = Objects.equals(rec.get(c.get("name").getAsString()), c.get("value").getAsString());
                boolean m;
                if (op.equals("=")) m = equal;
                else if (op.equals("!=") || op.equals("<>")) m = !equal;
                else throw new IllegalArgumentException("Unsupported operator " + op);
                boolean or = c.has("clause") && c.get("clause").getAsString().equalsIgnoreCase("or");
                // Conditions fold left to right with no precedence: A, then B with clause and,
                // then C with clause or gives (A and B) or C. The first condition's clause is
                // ignored, and a missing clause means and.
                match = match == null ? m : or ? match || m : match && m;
            }
            if (match == null || match) rows.add(rec);
        }
        if (req.has("ORDERBY_ARRAY_LIST")) {
            final JsonArray orders = req.getAsJsonArray("ORDERBY_ARRAY_LIST");
            Collections.sort(rows, new Comparator<Map<String, String>>() {
                @Override
                public int compare(Map<String, String> a, Map<String, String> b) {
                    for (JsonElement e : orders) {
                        JsonObject o = e.getAsJsonObject();
                        String name = o.get("name").getAsString();
                        int c = compareValues(a.get(name), b.get(name));
                        if (o.has("operator") && o.get("operator").getAsString().equalsIgnoreCase("desc")) c = -c;
                        if (c != 0) return c;
                    }
                    return 0;
                }
            });
        }
        return rows;
    }

    private static int compareValues(String a, String b) {
        // A missing value sorts before any present one.
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        String number = "-?\\d+(\\.\\d+)?";
        // When both values are numeric they are compared as numbers, so "9" comes before "10".
        // Otherwise they compare as strings, where "10" would come first; forms like "1e3" count
        // as text.
        if (a.matches(number) && b.matches(number)) return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        return a.compareTo(b);
    }

    private Map<String, String> first(String table, String key, String value) {
        // A null value never matches, even a record that lacks the key; otherwise the first record
        // in insertion order wins.
        if (value == null) return null;
        for (Map<String, String> rec : tables.get(table)) {
            if (value.equals(rec.get(key))) return rec;
        }
        return null;
    }

    private static JsonObject reply(int code, String msg) {
        JsonObject r = new JsonObject();
        r.addProperty("resCode", code);
        r.addProperty("resMsg", msg);
        return r;
    }

    private static JsonObject inserted(String key, String id) {
        JsonObject r = reply(0, "success");
        JsonObject item = new JsonObject();
        // The reply has the shape {resCode:0, resMsg, key:{insertId}}; a null id is sent as JSON
        // null.
        item.addProperty("insertId", id);
        r.add(key, item);
        return r;
    }

    private static JsonObject error(int status, String message) {
        JsonObject r = new JsonObject();
        r.addProperty("status", status);
        r.addProperty("message", message);
        return r;
    }

    /** Top-level values as strings; nested arrays/objects are kept as their JSON text. */
    private static Map<String, String> fields(JsonObject o) {
        Map<String, String> m = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            JsonElement v = e.getValue();
            // JSON nulls are dropped, numbers and booleans become their text (7 becomes "7"), and
            // nested values become JSON text.
            if (!v.isJsonNull()) m.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
        }
        return m;
    }

    /** A JSON body (JsonObjectRequest) as is, or form fields (StringRequest) as string members. */
    private static JsonObject readRequest(HttpExchange ex) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) != -1; ) buf.write(chunk, 0, n);
        }
        String text = new String(buf.toByteArray(), StandardCharsets.UTF_8);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        // Any Content-Type containing "json" is parsed as JSON; an empty body is an empty object.
        if (type != null && type.contains("json")) {
            return text.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        }
        JsonObject form = new JsonObject();
        // "a=1&b" gives a = "1" and b = "", and a repeated name keeps its last value. Form values
        // are always strings, so a form cannot carry DATA_LIST or LIMIT as arrays or objects.
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            form.addProperty(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return form;
    }

    private static String decode(String s) {
        try {
            // Decodes %xx escapes and + as space; a malformed escape throws
            // IllegalArgumentException, which serve answers with 400.
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
