/*
 * Stand-in for the operator's content backend: the HTTP plumbing of the replacement server
 * (request parsing, answers, a small path router and JSON helpers). Plain JDK and Gson only.
 */
package com.torbedor.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns a raw request into a Req, whose q, list and related getters merge query parameters, a
 * form-encoded body and the top-level fields of a JSON-object body (read only when Content-Type
 * contains "json"; multipart bodies are left unparsed). A Router splits the path into decoded
 * segments and checks them against "METHOD /a/{b}" templates in the order they were added. It
 * fills req.vars and calls the first route whose method fits, where "*" fits any method and GET
 * also serves HEAD. It answers 405 when only the path matched and null when nothing did. Resp
 * builders serialize through the shared GSON, which keeps nulls and leaves HTML characters
 * unescaped.
 */
final class Http {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    private Http() {
    }

    /** One parsed request: method, decoded path, query and form parameters, JSON body, path variables. */
    static final class Req {
        final String method;
        final String path;
        final Headers headers;
        final Map<String, List<String>> query;
        final Map<String, List<String>> form = new LinkedHashMap<>();
        final byte[] body;
        final String base;
        JsonObject json;
        Map<String, String> vars = Collections.emptyMap();

        Req(String method, String rawPath, String rawQuery, Headers headers, byte[] body, String base) {
            this.method = method;
            this.path = normalize(rawPath);
            this.headers = headers;
            this.query = parseForm(rawQuery == null ? null : latin1ToUtf8(rawQuery));
            this.body = body;
            this.base = base;
            final String type = headers.getFirst("Content-Type");
            if (body.length > 0) {
                final String text = new String(body, StandardCharsets.UTF_8);
                if (type != null && type.contains("json")) {
                    try {
                        final JsonElement element = JsonParser.parseString(text);
                        if (element.isJsonObject()) {
                            json = element.getAsJsonObject();
                        }
                    } catch (RuntimeException ignored) {
                        // not JSON after all: left unparsed
                    }
                } else if (type == null || !type.contains("multipart")) {
                    form.putAll(parseForm(text));
                }
            }
        }

        /** First value of a query, form or JSON-body parameter; "name[]" counts as "name". */
        String q(String name) {
            final List<String> values = list(name);
            return values.isEmpty() ? null : values.get(0);
        }

        String q(String name, String fallback) {
            final String value = q(name);
            return value == null || value.isEmpty() ? fallback : value;
        }

        int i(String name, int fallback) {
            try {
                return Integer.parseInt(q(name, "").trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        boolean flag(String name) {
            final String value = q(name, "");
            return value.equals("true") || value.equals("1");
        }

        /** All values of a parameter (repeated, "name[]" and JSON arrays included). */
        List<String> list(String name) {
            final List<String> out = new ArrayList<>();
            for (Map<String, List<String>> map : List.of(query, form)) {
                out.addAll(map.getOrDefault(name, List.of()));
                out.addAll(map.getOrDefault(name + "[]", List.of()));
            }
            if (json != null && json.has(name) && !json.get(name).isJsonNull()) {
                final JsonElement element = json.get(name);
                if (element.isJsonArray()) {
                    element.getAsJsonArray().forEach(e -> out.add(e.isJsonPrimitive() ? e.getAsString() : e.toString()));
                } else {
                    out.add(element.isJsonPrimitive() ? element.getAsString() : element.toString());
                }
            }
            return out;
        }

        /** A parameter holding a comma separated list, also given repeated. */
        List<String> csv(String name) {
            final List<String> out = new ArrayList<>();
            for (String value : list(name)) {
                for (String part : value.split(",")) {
                    if (!part.isBlank()) {
                        out.add(part.trim());
                    }
                }
            }
            return out;
        }

        String var(String name) {
            return vars.get(name);
        }

        /** The access token of the loader system (Bearer header) or of Retrofit (access_token query). */
        String bearer() {
            final String auth = headers.getFirst("Authorization");
            if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
                final String token = auth.substring(7).trim();
                if (!token.isEmpty() && !token.equals("null")) {
                    return token;
                }
            }
            final List<String> fromQuery = query.get("access_token");
            return fromQuery == null || fromQuery.isEmpty() || fromQuery.get(0).isEmpty() ? null : fromQuery.get(0);
        }

        /** The client id of a Basic Authorization header, or null. */
        String basicClient() {
            final String auth = headers.getFirst("Authorization");
            if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) {
                return null;
            }
            try {
                final String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
                final int colon = pair.indexOf(':');
                return colon < 0 ? pair : pair.substring(0, colon);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }

    /** One answer. */
    static final class Resp {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Resp(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Resp json(int status, JsonElement body) {
            return new Resp(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
        }

        static Resp ok(JsonElement body) {
            return json(200, body);
        }

        static Resp noContent() {
            return new Resp(204, null, new byte[0]);
        }

        static Resp html(int status, String html) {
            return new Resp(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }

        static Resp bytes(String type, byte[] body) {
            return new Resp(200, type, body);
        }

        /** The error shape both stacks read: top-level "error" plus meta.error_type / user_message. */
        static Resp error(int status, String error, String errorType, String userMessage) {
            final JsonObject meta = obj("status", status, "error_type", errorType, "error_message", error);
            if (userMessage != null) {
                meta.addProperty("user_message", userMessage);
            }
            final JsonObject body = obj("error", error, "meta", meta);
            if (userMessage != null) {
                body.addProperty("user_message", userMessage);
            }
            return json(status, body);
        }

        static Resp notFound(String what) {
            return error(404, "not_found", "not_found", "Не найдено: " + what);
        }

        Resp header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    interface Handler {
        Resp handle(Req req) throws Exception;
    }

    /** Matches "METHOD /a/{b}/c" templates in the order they were added. */
    static final class Router {
        private record Route(String method, String[] parts, Handler handler) {
        }

        private final List<Route> routes = new ArrayList<>();

        Router add(String method, String template, Handler handler) {
            routes.add(new Route(method, split(template), handler));
            return this;
        }

        /** Null when no route matches; 405 when the path matches under another method. */
        Resp dispatch(Req req) throws Exception {
            final String[] parts = split(req.path);
            boolean pathMatched = false;
            for (Route route : routes) {
                final Map<String, String> vars = match(route.parts, parts);
                if (vars == null) {
                    continue;
                }
                if (!route.method.equals("*") && !route.method.equals(req.method)
                        && !(route.method.equals("GET") && req.method.equals("HEAD"))) {
                    pathMatched = true;
                    continue;
                }
                req.vars = vars;
                return route.handler.handle(req);
            }
            return pathMatched ? Resp.error(405, "method_not_allowed", "invalid_request", null) : null;
        }

        private static Map<String, String> match(String[] template, String[] parts) {
            if (template.length != parts.length) {
                return null;
            }
            final Map<String, String> vars = new LinkedHashMap<>();
            for (int i = 0; i < parts.length; i++) {
                final String t = template[i];
                if (t.startsWith("{") && t.endsWith("}")) {
                    vars.put(t.substring(1, t.length() - 1), parts[i]);
                } else if (!t.equals(parts[i])) {
                    return null;
                }
            }
            return vars;
        }

        private static String[] split(String path) {
            final List<String> out = new ArrayList<>();
            for (String part : path.split("/")) {
                if (!part.isEmpty()) {
                    out.add(decode(part));
                }
            }
            return out.toArray(new String[0]);
        }
    }

    static String normalize(String rawPath) {
        final String path = rawPath == null || rawPath.isEmpty() ? "/" : latin1ToUtf8(rawPath);
        return path.replaceAll("/{2,}", "/");
    }

    /** A request line carrying raw UTF-8 bytes arrives as ISO-8859-1 characters: read them back as UTF-8. */
    static String latin1ToUtf8(String text) {
        return text.chars().anyMatch(c -> c > 0x7f && c < 0x100)
                ? new String(text.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) : text;
    }

    static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    static Map<String, List<String>> parseForm(String raw) {
        final Map<String, List<String>> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            final int eq = pair.indexOf('=');
            final String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            final String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            out.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
        return out;
    }

    /** JSON object from alternating keys and values (null, String, Number, Boolean, JsonElement, Collection, Map). */
    static JsonObject obj(Object... keysAndValues) {
        final JsonObject out = new JsonObject();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            out.add((String) keysAndValues[i], tree(keysAndValues[i + 1]));
        }
        return out;
    }

    static JsonArray arr(Collection<?> values) {
        final JsonArray out = new JsonArray();
        for (Object value : values) {
            out.add(tree(value));
        }
        return out;
    }

    static JsonElement tree(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        } else if (value instanceof JsonElement element) {
            return element;
        } else if (value instanceof String s) {
            return new JsonPrimitive(s);
        } else if (value instanceof Number n) {
            return new JsonPrimitive(n);
        } else if (value instanceof Boolean b) {
            return new JsonPrimitive(b);
        } else if (value instanceof Collection<?> c) {
            return arr(c);
        } else if (value instanceof Map<?, ?> m) {
            final JsonObject out = new JsonObject();
            m.forEach((k, v) -> out.add(String.valueOf(k), tree(v)));
            return out;
        }
        return GSON.toJsonTree(value);
    }

    static String str(JsonObject o, String key) {
        final JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static String str(JsonObject o, String key, String fallback) {
        final String value = str(o, key);
        return value == null ? fallback : value;
    }

    static int num(JsonObject o, String key, int fallback) {
        final JsonElement e = o == null ? null : o.get(key);
        return e == null || !e.isJsonPrimitive() ? fallback : e.getAsInt();
    }

    static double dbl(JsonObject o, String key) {
        final JsonElement e = o == null ? null : o.get(key);
        return e == null || !e.isJsonPrimitive() ? 0 : e.getAsDouble();
    }

    static boolean bool(JsonObject o, String key) {
        final JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsBoolean();
    }

    static List<String> strings(JsonObject o, String key) {
        final List<String> out = new ArrayList<>();
        final JsonElement e = o == null ? null : o.get(key);
        if (e != null && e.isJsonArray()) {
            e.getAsJsonArray().forEach(x -> out.add(x.getAsString()));
        }
        return out;
    }

    static List<JsonObject> objects(JsonObject o, String key) {
        final List<JsonObject> out = new ArrayList<>();
        final JsonElement e = o == null ? null : o.get(key);
        if (e != null && e.isJsonArray()) {
            e.getAsJsonArray().forEach(x -> out.add(x.getAsJsonObject()));
        }
        return out;
    }

    static String html(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
