/*
 * Stand-in for the Google Calendar v3 server, for runs and tests: plain HTTP on 127.0.0.1 (JDK
 * com.sun.net.httpserver) with the events of each calendar kept in memory. It serves insert, get,
 * update, delete and list with updatedMin; a deleted event stays listed with status "cancelled".
 * It makes the event ids itself, keeps the sequence it is sent (0 when none) and answers 401 to a
 * request without the token it was given. Point the client at getRootUrl() through system
 * property "calendar.rootUrl".
 */
package com.ralvavo.calendarserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Answers Calendar v3 event requests from one in-memory map behind a local HttpServer. Each
 * request first has its Authorization header checked against the current token, then its path
 * matched, and then it is handled under the instance lock, which the public helpers also take.
 */
public class CalendarServer implements HttpHandler {
    private static final Pattern PATH = Pattern.compile("/calendar/v3/calendars/([^/]+)/events(?:/([^/]+))?");

    private final HttpServer server;
    private final Map<String, JSONObject> events = new LinkedHashMap<String, JSONObject>();
    private volatile String token;
    private volatile String lastUpdatedMin;
    private int nextId = 1;

    public CalendarServer(String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/calendar/v3/", this);
        server.start();
    }

    public String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/calendar/v3/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The token that requests must carry from now on */
    public void setToken(String token) {
        this.token = token;
    }

    /** The updatedMin of the last list request, as sent */
    public String getLastUpdatedMin() {
        return lastUpdatedMin;
    }

    /** A copy of the stored event, or null */
    public synchronized JSONObject getEvent(String id) throws JSONException {
        JSONObject event = events.get(id);
        return event == null ? null : new JSONObject(event.toString());
    }

    /** Changes a stored event as an edit in the calendar itself would */
    public synchronized void editEvent(String id, JSONObject changes) throws JSONException {
        JSONObject event = events.get(id);
        for (java.util.Iterator<String> keys = changes.keys(); keys.hasNext();) {
            String key = keys.next();
            event.put(key, changes.get(key));
        }
        touch(event);
    }

    public synchronized void deleteEvent(String id) throws JSONException {
        touch(events.get(id).put("status", "cancelled"));
    }

    private static void touch(JSONObject event) throws JSONException {
        SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        rfc3339.setTimeZone(TimeZone.getTimeZone("UTC"));
        event.put("updated", rfc3339.format(new Date()));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status;
        String body = "";
        try {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
            // Only the end of the header is compared, so any scheme word before the token passes,
            // whereas Google Calendar expects a Bearer token.
            if (authorization == null || !authorization.endsWith(" " + token)) {
                status = 401;
                body = error(401, "Invalid Credentials");
            } else if (!path.matches()) {
                status = 404;
                body = error(404, "Not Found");
            } else {
                synchronized (this) {
                    String method = exchange.getRequestMethod();
                    String id = path.group(2);
                    // The calendar id in group 1 is never read, so every calendar shares one map
                    // of events, unlike Google Calendar, which keeps each calendar's events apart.
                    JSONObject event = id == null ? null : events.get(id);
                    if (id == null && method.equals("POST")) {
                        event = new JSONObject(read(exchange));
                        event.put("id", "ev" + nextId++);
                        event.put("status", "confirmed");
                        event.put("sequence", event.optInt("sequence", 0));
                        touch(event);
                        events.put(event.getString("id"), event);
                        status = 200;
                        body = event.toString();
                    } else if (id == null && method.equals("GET")) {
                        status = 200;
                        body = list(exchange.getRequestURI().getRawQuery());
                    } else if (event == null) {
                        status = 404;
                        body = error(404, "Not Found");
                    } else if (event.getString("status").equals("cancelled")) {
                        status = 410;
                        body = error(410, "Resource has been deleted");
                    } else if (method.equals("GET")) {
                        status = 200;
                        body = event.toString();
                    } else if (method.equals("PUT")) {
                        JSONObject update = new JSONObject(read(exchange));
                        update.put("id", id);
                        update.put("status", "confirmed");
                        update.put("sequence", update.optInt("sequence", event.getInt("sequence")));
                        touch(update);
                        events.put(id, update);
                        status = 200;
                        body = update.toString();
                    } else if (method.equals("DELETE")) {
                        deleteEvent(id);
                        status = 204;
                    } else {
                        status = 405;
                        body = error(405, "Method Not Allowed");
                    }
                }
            }
        } catch (JSONException e) {
            status = 400;
            body = error(400, "Parse Error");
        }
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /* Events updated at updatedMin or later, cancelled ones included */
    private String list(String query) throws JSONException, IOException {
        String updatedMin = null;
        if (query != null) {
            for (String param : query.split("&")) {
                if (param.startsWith("updatedMin=")) {
                    updatedMin = URLDecoder.decode(param.substring("updatedMin=".length()), "UTF-8");
                }
            }
        }
        lastUpdatedMin = updatedMin;
        // Other query parameters such as pageToken, maxResults or showDeleted are ignored. Every
        // match comes back in one page with no nextPageToken, and cancelled events are listed even
        // without updatedMin, while Google Calendar pages its results and returns deleted events
        // only with showDeleted or updatedMin.
        long min = updatedMin == null ? 0 : com.google.api.client.util.DateTime.parseRfc3339(updatedMin).getValue();
        JSONArray items = new JSONArray();
        for (JSONObject event : events.values()) {
            if (com.google.api.client.util.DateTime.parseRfc3339(event.getString("updated")).getValue() >= min) {
                items.put(event);
            }
        }
        return new JSONObject().put("kind", "calendar#events").put("items", items).toString();
    }

    private static String error(int code, String message) {
        return "{\"error\":{\"code\":" + code + ",\"message\":\"" + message + "\"}}";
    }

    private static String read(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }
}
