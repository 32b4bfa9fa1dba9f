package stubs.cms;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the app's CMS server: the /api/barz_* endpoints that util/Api calls (config, nodes
 * by nid, search, triggering nodes, updated and deleted nodes, webform submissions and error
 * reports), answered from the data file stubs/cms-data/cms.json, and every other path served as a
 * file from stubs/cms-data/ (placeholder images, feeds). "{server}" in the data file and the feeds
 * stands for this server's URL. Submissions and error reports are kept in memory for tests to read back.
 */
public class CmsServer {
    private final HttpServer server;
    private final File dataDir;
    private final JsonObject config;
    /** nid -> node, in the data file's order. */
    private final Map<Integer, JsonObject> nodes = new LinkedHashMap<>();
    /** nid -> deletion time in seconds. */
    private final Map<Integer, Long> deleted = new LinkedHashMap<>();
    private final List<JsonObject> webformSubmissions = new ArrayList<>();
    private final List<JsonObject> errorReports = new ArrayList<>();

    /** Starts the server on the port (0 = any free port), serving the data in dataDir. */
    public CmsServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(port), 0);
        String data = new String(Files.readAllBytes(new File(dataDir, "cms.json").toPath()), StandardCharsets.UTF_8);
        JsonObject root = JsonParser.parseString(data.replace("{server}", getUrl())).getAsJsonObject();
        config = root.getAsJsonObject("config");
        for (JsonElement node : root.getAsJsonArray("nodes")) {
            nodes.put(node.getAsJsonObject().get("nid").getAsInt(), node.getAsJsonObject());
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public CmsServer(int port) throws IOException {
        this(port, new File(System.getProperty("cms.data", "stubs/cms-data")));
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Sets a field of a node and marks the node as changed now. */
    public synchronized void changeNode(int nid, String key, String value) {
        JsonObject node = nodes.get(nid);
        node.addProperty(key, value);
        long newest = nodes.values().stream().mapToLong(n -> n.get("changed").getAsLong()).max().orElse(0);
        node.addProperty("changed", String.valueOf(Math.max(newest + 1, System.currentTimeMillis() / 1000)));
    }

    /** Deletes a node now, so it is listed among the deleted nodes. */
    public synchronized void deleteNode(int nid) {
        nodes.remove(nid);
        long newest = deleted.values().stream().mapToLong(Long::longValue).max().orElse(0);
        deleted.put(nid, Math.max(newest + 1, System.currentTimeMillis() / 1000));
    }

    public synchronized List<JsonObject> getWebformSubmissions() {
        return new ArrayList<>(webformSubmissions);
    }

    public synchronized List<JsonObject> getErrorReports() {
        return new ArrayList<>(errorReports);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            switch (path) {
                case "/api/barz_config":
                    send(ex, 200, config);
                    break;
                case "/api/barz_node":
                    send(ex, 200, nodesByNid(query.getOrDefault("nids", "")));
                    break;
                case "/api/barz_node_search":
                    send(ex, 200, search(query.getOrDefault("keys", "")));
                    break;
                case "/api/barz_node_trigger":
                    send(ex, 200, triggeringNodes());
                    break;
                case "/api/barz_node_updated":
                case "/api/barz_node_deleted":
                    send(ex, 200, changes(path.endsWith("updated"), Integer.parseInt(query.getOrDefault("page", "0")),
                            Integer.parseInt(query.getOrDefault("limit", "100"))));
                    break;
                case "/api/barz_webform_submission":
                    JsonObject submission = readSubmission(ex);
                    JsonObject webform = nodes.get(submission.has("nid") ? submission.get("nid").getAsInt() : -1);
                    if (webform == null || !"webform".equals(webform.get("type").getAsString())) {
                        send(ex, 404, new JsonObject());
                    } else {
                        webformSubmissions.add(submission);
                        send(ex, 200, new JsonObject());
                    }
                    break;
                case "/api/barz_error":
                    errorReports.add(JsonParser.parseString(readBody(ex)).getAsJsonObject());
                    send(ex, 200, new JsonObject());
                    break;
                default:
                    File file = new File(dataDir, path).getCanonicalFile();
                    if (!file.isFile() || !file.getPath().startsWith(dataDir.getCanonicalPath())) {
                        sendBytes(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                    } else {
                        byte[] bytes = Files.readAllBytes(file.toPath());
                        if (contentType(file.getName()).endsWith("xml")) {
                            // Feeds link to this server as the data file does.
                            bytes = new String(bytes, StandardCharsets.UTF_8).replace("{server}", getUrl()).getBytes(StandardCharsets.UTF_8);
                        }
                        sendBytes(ex, 200, contentType(file.getName()), bytes);
                    }
            }
        } catch (RuntimeException e) {
            sendBytes(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonArray nodesByNid(String nids) {
        JsonArray result = new JsonArray();
        for (String nid : nids.split(",")) {
            JsonObject node = nid.trim().isEmpty() ? null : nodes.get(Integer.valueOf(nid.trim()));
            if (node != null) {
                result.add(node);
            }
        }
        return result;
    }

    /** The nids of the nodes whose title or body holds every word sent. */
    private JsonObject search(String keys) {
        JsonArray results = new JsonArray();
        String[] words = keys.toLowerCase(Locale.ROOT).trim().split("\\s+");
        for (JsonObject node : nodes.values()) {
            String text = (field(node, "title") + " " + field(node, "body")).toLowerCase(Locale.ROOT);
            boolean matches = !keys.trim().isEmpty();
            for (String word : words) {
                matches &= text.contains(word);
            }
            if (matches) {
                results.add(node.get("nid").getAsInt());
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("results", results);
        return answer;
    }

    /** Nid, position and radius of the nodes that have a trigger radius. */
    private JsonObject triggeringNodes() {
        JsonArray list = new JsonArray();
        for (JsonObject node : nodes.values()) {
            if (!field(node, "trigger_radius").isEmpty()) {
                JsonObject entry = new JsonObject();
                for (String key : new String[]{"nid", "latitude", "longitude", "trigger_radius"}) {
                    entry.addProperty(key, field(node, key));
                }
                list.add(entry);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("nodes", list);
        return answer;
    }

    /** One page of the updated (or deleted) nodes, newest first. */
    private JsonObject changes(boolean updated, int page, int limit) {
        List<long[]> all = new ArrayList<>();
        if (updated) {
            nodes.forEach((nid, node) -> all.add(new long[]{nid, node.get("changed").getAsLong()}));
        } else {
            deleted.forEach((nid, time) -> all.add(new long[]{nid, time}));
        }
        all.sort(Comparator.comparingLong((long[] e) -> e[1]).reversed());
        JsonArray list = new JsonArray();
        for (int i = page * limit; i < Math.min(all.size(), (page + 1) * limit); i++) {
            JsonObject entry = new JsonObject();
            entry.addProperty("nid", String.valueOf(all.get(i)[0]));
            entry.addProperty(updated ? "changed" : "deleted", String.valueOf(all.get(i)[1]));
            list.add(entry);
        }
        JsonObject answer = new JsonObject();
        answer.add(updated ? "nodes_updated" : "nodes_deleted", list);
        return answer;
    }

    /**
     * A JSON body, or a multipart body whose "body" part is the JSON; the other parts are files,
     * kept under "files" as {"filename", "file" (Base64)}.
     */
    private JsonObject readSubmission(HttpExchange ex) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (!type.startsWith("multipart/")) {
            return JsonParser.parseString(readBody(ex)).getAsJsonObject();
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        JsonObject submission = new JsonObject();
        JsonObject files = new JsonObject();
        for (String part : body.split(boundary)) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String content = part.substring(split + 4, part.length() - 2);
            String name = headers.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
            if ("body".equals(name)) {
                String json = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                JsonParser.parseString(json).getAsJsonObject().entrySet().forEach(e -> submission.add(e.getKey(), e.getValue()));
            } else {
                JsonObject file = new JsonObject();
                file.addProperty("filename", headers.contains("filename=\"") ? headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1") : name);
                file.addProperty("file", Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.ISO_8859_1)));
                files.add(name, file);
            }
        }
        submission.add("files", files);
        return submission;
    }

    private static String field(JsonObject node, String key) {
        JsonElement value = node.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static String readBody(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        return n.endsWith(".png") ? "image/png" : n.endsWith(".json") ? "application/json"
                : n.endsWith(".rss") || n.endsWith(".xml") ? "application/rss+xml" : n.endsWith(".atom") ? "application/atom+xml"
                : n.endsWith(".html") ? "text/html" : "application/octet-stream";
    }

    private static void send(HttpExchange ex, int status, JsonElement json) throws IOException {
        sendBytes(ex, status, "application/json", new Gson().toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs the stand-in on the port given (default 8080), the one the app's settings name. */
    public static void main(String[] args) throws IOException {
        CmsServer cms = new CmsServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("CMS stand-in serving " + cms.dataDir + " at " + cms.getUrl());
    }
}
