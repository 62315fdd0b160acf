/*
 * Stands in for the meter-service backend server (the REST host behind
 * com.obronex.sonoapp.service.BackendApi), which can't be had. It serves the 14 BackendApi
 * endpoints from JSON files in its data folder and keeps every upload in that folder.
 *
 * The app reaches it as an HTTP proxy (http.proxyHost=127.0.0.1, http.proxyPort=<port>) with the
 * developer workspace chosen, so request targets arrive in absolute form
 * ("GET http://192.168.1.90:8080/rest/app/..."); origin-form paths work the same. It never forwards
 * a request anywhere; a CONNECT (an https workspace through https.proxyHost) is closed unanswered.
 *
 * Data folder (see README.md beside this file):
 *   onetimecodes.json      ["code", ...]           codes that can be exchanged for a token, once each
 *   tokens.json            {"token": "code", ...}  tokens issued so far (written)
 *   firmwares/*            Device JSON (object or array), every regular file is served
 *   projects.json          [Project]
 *   projects/UUID.json     [InstallationLocation, each with an optional "last_modified"]
 *   limits.json            ThresholdTable
 *   nbiot.json             ServerConfig
 *   walkbyroutes.json      [Route]
 *   requests.log           "METHOD /rest/app/PATH?QUERY" per request, in arrival order (written)
 *   uploads/KIND/NNNN[-PATH].json  one file per upload (written):
 *                          {"path", "query" (without identity), "contentType", "body"}; body is the
 *                          JSON as sent, the text as sent, or base64 for binary content
 */
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BackendServer {
    public static final int DEFAULT_PORT = 8089;
    public static final String DEFAULT_DATA = "stubs/backend/data";
    private static final String PREFIX = "/rest/app/";

    private final Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private final File dataDir;
    private final HttpServer server;

    /**
     * Binds to the loopback address only.
     */
    public BackendServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File data = new File(args.length > 1 ? args[1] : DEFAULT_DATA);
        new BackendServer(port, data).start();
        System.out.println("Backend stand-in on 127.0.0.1:" + port + ", data " + data.getAbsolutePath());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public File getDataDir() {
        return dataDir;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String path = uri.getRawPath();
            if (path == null || !path.startsWith(PREFIX)) {
                reply(exchange, 404, null);
                return;
            }
            // The access log: method, path and query of every request, in the order they arrive
            String line = exchange.getRequestMethod() + " " + path + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()) + "\n";
            Files.write(new File(dataDir, "requests.log").toPath(), line.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            String[] parts = path.substring(PREFIX.length()).split("/");
            for (int i = 0; i < parts.length; i++) {
                parts[i] = URLDecoder.decode(parts[i], "UTF-8");
            }
            Map<String, String> query = parseQuery(uri.getRawQuery());
            boolean get = "GET".equals(exchange.getRequestMethod());
            if (get && parts.length == 1 && parts[0].equals("identity")) {
                identity(exchange, query.get("onetimecode"));
            } else if (!isKnownToken(query.remove("identity"))) {
                // The app takes a 403 as revoked access and wipes its data
                reply(exchange, 403, null);
            } else if (get) {
                download(exchange, parts, query);
            } else if ("POST".equals(exchange.getRequestMethod())) {
                upload(exchange, path, parts, query);
            } else {
                reply(exchange, 405, null);
            }
        } catch (JsonParseException e) {
            reply(exchange, 400, null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(exchange, 500, null);
        } finally {
            exchange.close();
        }
    }

    /**
     * A listed code gets a new token, once; the token is returned as a JSON string.
     */
    private void identity(HttpExchange exchange, String code) throws IOException {
        JsonElement codes = read("onetimecodes.json");
        JsonObject tokens = tokens();
        boolean listed = code != null && codes != null && codes.getAsJsonArray().contains(gson.toJsonTree(code));
        boolean used = false;
        for (Map.Entry<String, JsonElement> issued : tokens.entrySet()) {
            used |= issued.getValue().getAsString().equals(code);
        }
        if (!listed || used) {
            reply(exchange, 403, null);
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.addProperty(token, code);
        write(new File(dataDir, "tokens.json"), gson.toJson(tokens).getBytes(StandardCharsets.UTF_8));
        reply(exchange, 200, gson.toJsonTree(token));
    }

    private void download(HttpExchange exchange, String[] parts, Map<String, String> query) throws IOException {
        String name = String.join("/", parts);
        switch (name) {
            case "firmwares":
                reply(exchange, 200, firmwares(toLong(query.get("last_modified"))));
                return;
            case "configuration/nbiot":
                reply(exchange, 200, read("nbiot.json"));
                return;
            case "limits":
                JsonElement limits = read("limits.json");
                String since = query.get("modifiedTime");
                boolean same = limits != null && since != null
                        && limits.getAsJsonObject().get("modifiedTime").getAsLong() == toLong(since);
                reply(exchange, same ? 304 : 200, same ? null : limits);
                return;
            case "project":
                reply(exchange, 200, read("projects.json"));
                return;
            case "walkbyroutes":
                reply(exchange, 200, read("walkbyroutes.json"));
                return;
        }
        if (parts.length == 2 && parts[0].equals("project") && !parts[1].contains("..")) {
            JsonElement addresses = read("projects/" + parts[1] + ".json");
            if (addresses != null && query.containsKey("last_modified")) {
                addresses = changedSince(addresses.getAsJsonArray(), "last_modified", toLong(query.get("last_modified")));
            }
            reply(exchange, 200, addresses);
            return;
        }
        reply(exchange, 404, null);
    }

    /**
     * Every firmware file, those modified after lastModified only (0 gives all).
     */
    private JsonArray firmwares(long lastModified) throws IOException {
        JsonArray all = new JsonArray();
        File[] files = new File(dataDir, "firmwares").listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isFile() && !file.getName().startsWith(".")) {
                    JsonElement json = read("firmwares/" + file.getName());
                    if (json.isJsonArray()) {
                        all.addAll(json.getAsJsonArray());
                    } else {
                        all.add(json);
                    }
                }
            }
        }
        return changedSince(all, "modified", lastModified);
    }

    /**
     * Keeps the items whose time field is after since; an item without that field counts as
     * changed.
     */
    private static JsonArray changedSince(JsonArray items, String field, long since) {
        JsonArray changed = new JsonArray();
        for (JsonElement item : items) {
            JsonElement time = item.getAsJsonObject().get(field);
            if (time == null || time.isJsonNull() || time.getAsLong() > since) {
                changed.add(item);
            }
        }
        return changed;
    }

    private void upload(HttpExchange exchange, String path, String[] parts, Map<String, String> query) throws IOException {
        String kind = parts[0];
        boolean bySerial = parts.length == 2 && !parts[1].isEmpty()
                && Arrays.asList("accounting", "accounting_v2", "accounting_v3", "daily", "pulse").contains(kind);
        boolean known = (parts.length == 1 && Arrays.asList("installation", "fieldTest").contains(kind))
                || (parts.length == 1 && kind.equals("diagnostic") && query.containsKey("type"))
                || (parts.length == 2 && kind.equals("walkbyroute") && parts[1].equals("results") && query.containsKey("name"))
                || bySerial;
        if (!known) {
            reply(exchange, 404, null);
            return;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        type = type == null ? "" : type;
        String text = new String(body, StandardCharsets.UTF_8);
        JsonObject record = new JsonObject();
        record.addProperty("path", path);
        record.add("query", gson.toJsonTree(query));
        record.addProperty("contentType", type);
        if (type.startsWith("application/json")) {
            record.add("body", JsonParser.parseString(text));
        } else if (type.startsWith("text/")) {
            record.addProperty("body", text);
        } else {
            record.addProperty("body", Base64.getEncoder().encodeToString(body));
        }
        File dir = new File(dataDir, "uploads/" + kind);
        String[] stored = dir.list();
        String name = String.format("%04d", stored == null ? 1 : stored.length + 1)
                + (bySerial ? "-" + parts[1].replaceAll("[^A-Za-z0-9._-]", "_") : "") + ".json";
        write(new File(dir, name), gson.toJson(record).getBytes(StandardCharsets.UTF_8));
        reply(exchange, 200, null);
    }

    private boolean isKnownToken(String token) throws IOException {
        return token != null && tokens().has(token);
    }

    private JsonObject tokens() throws IOException {
        JsonElement tokens = read("tokens.json");
        return tokens == null ? new JsonObject() : tokens.getAsJsonObject();
    }

    /**
     * Returns null for a missing file.
     */
    private JsonElement read(String name) throws IOException {
        File file = new File(dataDir, name);
        if (!file.isFile()) {
            return null;
        }
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private static void write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    /**
     * A null body on a 2xx reply is a missing data file, answered 404.
     */
    private void reply(HttpExchange exchange, int code, JsonElement body) throws IOException {
        if (code == 200 && body == null && "GET".equals(exchange.getRequestMethod())) {
            code = 404;
        }
        if (body == null) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                query.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static long toLong(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
