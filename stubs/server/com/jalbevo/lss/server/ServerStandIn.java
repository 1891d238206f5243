/*
 * Stand-in for the app's back-end server (the REST API under /api/ that Constants.EndPoints names), which
 * can't be had here. A small HTTP server on 127.0.0.1 that answers the calls the app makes, and nothing else,
 * in the server's answer forms: {"status":"success","infoMessage":...,"data":...} when done,
 * {"status":"error","infoMessage":...} when refused, {"message":...} with HTTP 4xx on failure.
 * Its state is kept in memory, seeded from server-data.json.
 */
package com.jalbevo.lss.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerStandIn {
    private static final String INVALID_CREDENTIALS = "Invalid Credentials";
    private static final String EXPIRED_TOKEN = "Expired token received for JSON Web Token validation";

    // form path -> the Item name that its notifications carry
    private static final Map<String, String> FORMS = new HashMap<String, String>() {{
        put("v1/fireIncident", "Fire Drill");
        put("v1/refresherTraining", "Refresher Training");
        put("v1/jobTraining", "On the Job Training");
        put("v1/officerFeedback", "Officer Feedback");
        put("v1/performanceEvaluation", "Performance Eval");
        put("v1/jobAppraisal", "Job Appraisal");
        put("v1/incidentReport", "Incident Report");
        put("v1/supervisorChecklist", "Shift Supervisor Checklist");
        put("v1/operationVisit", "Operation Visit");
        put("v1/siteVisit", "Site Visit");
        put("v1/actionReview", "After Action Review");
        put("v1/daily-checklist/add", "Daily Checklist");
        put("v1/items/found", "Lost and Found");
        put("v1/clientSatisfaction", "Client Satisfaction");
    }};

    private final HttpServer server;
    private final JSONObject state;
    private final Map<String, JSONObject> tokens = new HashMap<>();
    private final List<JSONObject> requests = new ArrayList<>();
    private final Map<String, Integer> bodiless = new HashMap<>();
    private int lastId = 100;
    private int status;

    public ServerStandIn(int port) throws IOException {
        try (InputStream in = ServerStandIn.class.getResourceAsStream("/server-data.json")) {
            state = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Requests handled so far, each {method, path, body}. */
    public synchronized List<JSONObject> requests() {
        return new ArrayList<>(requests);
    }

    /** Stored records by the path that fetches them (a form URL, v1/vacation, v1/image, ...): id -> record. */
    public synchronized JSONObject records(String path) {
        return state.optJSONObject("records").optJSONObject(path);
    }

    public synchronized JSONArray clockingPoints(String siteId) {
        return state.optJSONObject("clockingPoints").optJSONArray(siteId);
    }

    public synchronized JSONArray rounds() {
        return state.optJSONArray("rounds");
    }

    public synchronized JSONArray workLogs() {
        return state.optJSONArray("workLogs");
    }

    public synchronized JSONArray occurrences() {
        return state.optJSONArray("occurrences");
    }

    public synchronized JSONArray notifications() {
        return state.optJSONArray("notifications");
    }

    public synchronized JSONArray logs() {
        return state.optJSONArray("logs");
    }

    public synchronized String pushToken(String userId) {
        return state.optJSONObject("pushTokens").optString(userId, null);
    }

    /** Makes every issued token unknown, as when they expire. */
    public synchronized void expireTokens() {
        tokens.clear();
    }

    /** Answers the next request for this path (as "v1/users") with the status and no body. */
    public synchronized void answerWithoutBody(String path, int status) {
        bodiless.put("/api/" + path, status);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject answer;
        status = 200;
        try {
            requests.add(new JSONObject().put("method", method).put("path", path).put("body", body));
            if (bodiless.containsKey(path)) {
                exchange.sendResponseHeaders(bodiless.remove(path), -1);
                exchange.close();
                return;
            }
            answer = path.startsWith("/api/") ? answer(method, path.substring(5), body, exchange.getRequestHeaders())
                    : fail(404, "Not found");
        } catch (JSONException e) {
            answer = fail(400, e.getMessage());
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private JSONObject answer(String method, String path, String body, Headers headers) throws JSONException {
        String call = method + " " + path;
        switch (call) {
            case "POST v1/authenticate":
                return authenticate(body, headers);
            case "POST v1/logger":
                state.getJSONArray("logs").put(new JSONObject(body));
                return success("Logged", null);
            case "GET v1/siteNames":
                return success("Sites", pick(state.getJSONArray("sites"), "_id", "siteName"));
        }

        JSONObject user = tokens.get(headers.getFirst("Authorization"));
        if (user == null) {
            return fail(401, EXPIRED_TOKEN);
        }
        String userId = user.getString("_id");
        String name = user.getString("firstName") + " " + user.getString("lastName");
        JSONObject request = "GET".equals(method) || "DELETE".equals(method) ? null
                : call.equals("POST v1/user/registerFCMToken") ? form(body) : new JSONObject(body);

        switch (call) {
            case "GET v1/sites":
                return success("Sites", state.getJSONArray("sites"));
            case "GET v1/users":
                return success("Users", pick(state.getJSONArray("users"), "_id", "firstName", "lastName", "userName", "role"));
            case "GET v1/leaveType/lookup":
                return success("Leave types", pick(state.getJSONArray("leaveTypes"), "code", "description"));
            case "POST v1/user/registerFCMToken":
                state.getJSONObject("pushTokens").put(userId, request.getString("fcmToken"));
                return success("Token registered", null);
            case "GET v1/user/removeFCMToken":
                state.getJSONObject("pushTokens").remove(userId);
                return success("Token removed", null);
            case "POST v2/workLog":
                user.put("workStatus", request.getString("workStatus"));
                state.getJSONArray("workLogs").put(keepImages(request).put("userId", userId));
                return success("Work status updated to " + request.getString("workStatus"), null);
            case "POST v1/qrCodes/add": {
                JSONArray points = list(state.getJSONObject("clockingPoints"), request.getString("siteId"));
                JSONArray codes = request.getJSONArray("qrCodes");
                for (int i = 0; i < codes.length(); i++) {
                    points.put(new JSONObject().put("_id", newId())
                            .put("qrData", new JSONObject().put("contents", codes.getString(i))));
                }
                return success(codes.length() + " clocking point(s) uploaded", null);
            }
            case "POST v2/clocking/add":
                state.getJSONArray("rounds").put(keepImages(request).put("userId", userId));
                return success("Clocking submitted successfully", null);
            case "POST v1/occurrenceBook/add":
                state.getJSONArray("occurrences").put(request.put("_id", newId()).put("userId", userId));
                return success("Occurrence posted successfully", null);
            case "POST v1/occurrenceBook/list": {
                JSONArray all = state.getJSONArray("occurrences");
                JSONArray found = new JSONArray();
                for (int i = 0; i < all.length(); i++) {
                    JSONObject occurrence = all.getJSONObject(i);
                    String dateTime = occurrence.getString("dateTime");
                    if (occurrence.getString("siteId").equals(request.getString("siteId"))
                            && dateTime.compareTo(request.getString("fromDate")) >= 0
                            && dateTime.compareTo(request.getString("toDate")) <= 0) {
                        found.put(occurrence);
                    }
                }
                return success("Occurrences", found);
            }
            case "POST v1/applyVacation": {
                String id = newId();
                records("v1/vacation").put(id, keepImages(request).put("_id", id).put("status", "PENDING"));
                notify("Vacation Request", id, name + " applied for " + request.getInt("duration") + " day(s)");
                return success("Vacation applied successfully", null);
            }
            case "POST v1/vacation/approveReject": {
                JSONObject vacation = records("v1/vacation").optJSONObject(request.getString("_id"));
                if (vacation == null) {
                    return refuse("No such vacation");
                }
                vacation.put("status", request.getString("status")).put("comments", request.optString("comments"))
                        .put("approverId", userId);
                return success("Vacation " + request.getString("status").toLowerCase(), null);
            }
            case "GET v1/user/notifications": {
                JSONArray all = state.getJSONArray("notifications");
                JSONArray open = new JSONArray();
                for (int i = 0; i < all.length(); i++) {
                    if (!all.getJSONObject(i).optBoolean("acknowledgement")) {
                        open.put(all.getJSONObject(i));
                    }
                }
                return success("Notifications", new JSONObject().put("notifications", open));
            }
            case "POST v1/notification/update": {
                JSONArray all = state.getJSONArray("notifications");
                JSONArray ids = request.getJSONArray("notificationIds");
                for (int i = 0; i < all.length(); i++) {
                    for (int j = 0; j < ids.length(); j++) {
                        if (all.getJSONObject(i).getString("_id").equals(ids.getString(j))) {
                            all.getJSONObject(i).put("acknowledgement", request.getBoolean("acknowledgement"));
                        }
                    }
                }
                return success("Notification updated", null);
            }
        }

        if ("POST".equals(method) && FORMS.containsKey(path)) {
            String id = newId();
            // kept under the path that fetches it: the daily checklist is posted to .../add
            records(path.replace("/add", "")).put(id, keepImages(request).put("_id", id).put("createdBy", userId));
            // a stored After Action Review marks the incident report that it names as reviewed
            JSONObject incident = "v1/actionReview".equals(path)
                    ? records("v1/incidentReport").optJSONObject(request.optString("incidentId")) : null;
            if (incident != null) {
                incident.put("aarId", id);
            }
            notify(FORMS.get(path), id, "Submitted by " + name);
            return success(FORMS.get(path) + " submitted successfully", null);
        }

        String prefix = path.substring(0, Math.max(path.lastIndexOf('/'), 0));
        String id = path.substring(path.lastIndexOf('/') + 1);
        if ("GET".equals(method) && prefix.equals("v1/clockingPoints")) {
            return success("Clocking points", new JSONObject()
                    .put("clockingPoints", list(state.getJSONObject("clockingPoints"), id))
                    .put("planTime", list(state.getJSONObject("planTime"), id)));
        }
        if ("DELETE".equals(method) && prefix.equals("v1/qrCodes/delete")) {
            JSONObject sites = state.getJSONObject("clockingPoints");
            for (Iterator<String> it = sites.keys(); it.hasNext(); ) {
                JSONArray points = sites.getJSONArray(it.next());
                for (int i = 0; i < points.length(); i++) {
                    if (points.getJSONObject(i).getString("_id").equals(id)) {
                        points.remove(i);
                        return success("Clocking point deleted", null);
                    }
                }
            }
            return refuse("No such clocking point");
        }
        if ("GET".equals(method) && prefix.equals("v1/vacationBalance")) {
            JSONArray types = state.getJSONArray("leaveTypes");
            JSONObject vacations = records("v1/vacation");
            JSONObject balance = new JSONObject();
            for (int i = 0; i < types.length(); i++) {
                String code = types.getJSONObject(i).getString("code");
                int used = 0;
                for (Iterator<String> it = vacations.keys(); it.hasNext(); ) {
                    JSONObject vacation = vacations.getJSONObject(it.next());
                    if (vacation.getString("employeeId").equals(id) && vacation.getString("leaveTypeCode").equals(code)
                            && "APPROVED".equals(vacation.getString("status"))) {
                        used += vacation.getInt("duration");
                    }
                }
                balance.put(code, new JSONObject().put("assignedBalance", types.getJSONObject(i).getInt("assignedBalance"))
                        .put("usedBalance", used));
            }
            return success("Vacation balance", new JSONArray().put(new JSONObject().put("vacationBalance", balance)));
        }
        if ("GET".equals(method) && records(prefix) != null && records(prefix).has(id)) {
            return success("Found", records(prefix).getJSONObject(id));
        }
        return fail(404, "Not found");
    }

    private JSONObject authenticate(String body, Headers headers) throws JSONException {
        boolean encoded = String.valueOf(headers.getFirst("Content-Type")).startsWith("application/x-www-form-urlencoded");
        JSONObject request = encoded ? form(body) : new JSONObject(body);
        String userName = request.optString(encoded ? "username" : "userName");
        JSONArray users = state.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("userName").equals(userName) && user.getString("password").equals(request.optString("password"))) {
                String token = UUID.randomUUID().toString();
                tokens.put("Bearer " + token, user);
                return success("Signed in", pick(user, "_id", "firstName", "lastName", "role", "workStatus").put("token", token));
            }
        }
        return fail(401, INVALID_CREDENTIALS);
    }

    /** Keeps each image of the body's "images" under an id of its own; the body then lists [{id}]. */
    private JSONObject keepImages(JSONObject body) throws JSONException {
        JSONArray images = body.optJSONArray("images");
        if (images == null) {
            return body;
        }
        JSONArray ids = new JSONArray();
        for (int i = 0; i < images.length(); i++) {
            String id = newId();
            records("v1/image").put(id, images.getJSONObject(i));
            ids.put(new JSONObject().put("id", id));
        }
        return body.put("images", ids);
    }

    private void notify(String type, String id, String description) throws JSONException {
        state.getJSONArray("notifications").put(new JSONObject().put("_id", newId()).put("id", id)
                .put("notificationType", type).put("title", type).put("description", description));
    }

    private String newId() {
        return String.valueOf(++lastId);
    }

    private JSONObject success(String message, Object data) throws JSONException {
        return new JSONObject().put("status", "success").put("infoMessage", message).putOpt("data", data);
    }

    private JSONObject refuse(String message) throws JSONException {
        return new JSONObject().put("status", "error").put("infoMessage", message);
    }

    private JSONObject fail(int code, String message) {
        status = code;
        return new JSONObject(Collections.singletonMap("message", message));
    }

    private static JSONArray list(JSONObject map, String key) throws JSONException {
        if (!map.has(key)) {
            map.put(key, new JSONArray());
        }
        return map.getJSONArray(key);
    }

    private static JSONObject pick(JSONObject from, String... keys) throws JSONException {
        JSONObject picked = new JSONObject();
        for (String key : keys) {
            picked.put(key, from.get(key));
        }
        return picked;
    }

    private static JSONArray pick(JSONArray from, String... keys) throws JSONException {
        JSONArray picked = new JSONArray();
        for (int i = 0; i < from.length(); i++) {
            picked.put(pick(from.getJSONObject(i), keys));
        }
        return picked;
    }

    private static JSONObject form(String body) throws JSONException {
        JSONObject values = new JSONObject();
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }
}
