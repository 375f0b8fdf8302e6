/*
 * Stand-in for the company's web service, which cannot be had here: a small working replacement on
 * this machine (the JDK's HTTP server and Gson) that serves the URLs the app calls, answering each
 * from its data files (stand-in/*.json among the resources) and the request. Started in-process by
 * the tests and the start command.
 */
package com.zallara.vision2020.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInServer {

    /** One answer: a status, a content type and a body. */
    public static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Reply json(JsonElement json) {
            return new Reply(200, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        public static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply pdf(byte[] pdf) {
            return new Reply(200, "application/pdf", pdf);
        }
    }

    /** A request as the handlers see it: its method, query and form body parameters and caller. */
    public static class Call {
        public final String method;
        public final Map<String, List<String>> params;
        public final JsonObject user;

        Call(String method, Map<String, List<String>> params, JsonObject user) {
            this.method = method;
            this.params = params;
            this.user = user;
        }

        /** The parameter's first value, or "" when it was not sent. */
        public String param(String name) {
            List<String> values = params.get(name);
            return values == null ? "" : values.get(0);
        }

        /** Every value of a parameter sent more than once, e.g. tractorTypes. */
        public List<String> params(String name) {
            return params.getOrDefault(name, new ArrayList<>());
        }
    }

    public interface Handler {
        Reply handle(Call call) throws Exception;
    }

    private final HttpServer server;
    private final JsonObject data;
    private final Map<String, Handler> open = new HashMap<>();
    private final Map<String, Handler> signedIn = new HashMap<>();
    /** Every request received, as "METHOD path?query", newest last. */
    public final List<String> requests = new ArrayList<>();

    public StandInServer(int port) throws IOException {
        data = new JsonObject();
        // Each area's data sits in a file of its own beside the users
        for (String name : new String[]{"users", "core", "tractors", "loadboard", "orders", "settlements"}) {
            InputStream in = StandInServer.class.getResourceAsStream("/stand-in/" + name + ".json");
            if (in == null) continue;
            JsonObject part = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
            for (Map.Entry<String, JsonElement> entry : part.entrySet()) data.add(entry.getKey(), entry.getValue());
        }
        open("login", this::login);
        signedIn("token/check", this::checkToken);
        CoreService.register(this);
        TractorService.register(this);
        LoadBoardService.register(this);
        OrdersService.register(this);
        SettlementsService.register(this);

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::serve);
    }

    /** Serves path (under /api/) to anyone. */
    public void open(String path, Handler handler) {
        open.put(path, handler);
    }

    /** Serves path only to a caller whose Authorization is a known token; others get 401. */
    public void signedIn(String path, Handler handler) {
        signedIn.put(path, handler);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The stored data, for the tests to read what a request changed. */
    public JsonObject data() {
        return data;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath().substring("/api/".length());
            String query = exchange.getRequestURI().getRawQuery();
            synchronized (this) {
                requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
                Map<String, List<String>> params = parseQuery(query);
                // A form body's fields (e.g. a registration's passwords) join the query's
                if (String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).startsWith("application/x-www-form-urlencoded"))
                    parseQuery(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).forEach((name, values) -> params.computeIfAbsent(name, k -> new ArrayList<>()).addAll(values));
                JsonObject user = findUser("token", exchange.getRequestHeaders().getFirst("Authorization"));
                if (open.containsKey(path)) {
                    reply = open.get(path).handle(new Call(exchange.getRequestMethod(), params, user));
                } else if (!signedIn.containsKey(path)) {
                    reply = Reply.text(404, "Not found: " + path);
                } else if (user == null) {
                    reply = Reply.text(401, "Not authorized");
                } else {
                    reply = signedIn.get(path).handle(new Call(exchange.getRequestMethod(), params, user));
                }
            }
        } catch (Exception e) {
            reply = Reply.text(500, "Server error: " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static Map<String, List<String>> parseQuery(String query) {
        Map<String, List<String>> params = new LinkedHashMap<>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.computeIfAbsent(name, k -> new ArrayList<>()).add(eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    /** The user whose field has this value, or null. */
    public JsonObject findUser(String field, String value) {
        return value == null || value.isEmpty() ? null : find(data.getAsJsonArray("users"), field, value);
    }

    /** The first record whose field has this value, or null. */
    static JsonObject find(JsonArray records, String field, String value) {
        for (JsonElement element : records)
            if (text(element.getAsJsonObject(), field).equals(value)) return element.getAsJsonObject();
        return null;
    }

    /** The record's field as text, "" when it is missing or null. */
    static String text(JsonObject record, String field) {
        JsonElement value = record.get(field);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private Reply login(Call call) {
        JsonObject user = findUser("username", call.param("username"));
        if (user == null || !user.get("password").getAsString().equals(call.param("password")))
            return Reply.text(401, "The user id or password is incorrect.");
        JsonObject answer = new JsonObject();
        for (String field : new String[]{"token", "username", "terminals", "payeeIds", "driverId"})
            answer.add(field, user.get(field));
        return Reply.json(answer);
    }

    private Reply checkToken(Call call) {
        JsonObject user = call.user;
        JsonObject property = user.getAsJsonObject("property");
        if (!call.param("allowsNotifications").isEmpty())
            property.addProperty("allowsNotifications", call.param("allowsNotifications"));
        JsonObject answer = new JsonObject();
        for (String field : new String[]{"role", "firstName", "tractorSearch", "loadBoard", "settlements", "orders"})
            answer.add(field, user.get(field));
        JsonObject answerProperty = property.deepCopy();
        answerProperty.add("username", user.get("username"));
        answer.add("property", answerProperty);
        return Reply.json(answer);
    }
}
