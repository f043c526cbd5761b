// Stand-in for the app's backend REST API: an in-memory HTTP server on 127.0.0.1:8089 serving
// /api/... with JSON. Users are kept by email, OAuth password-grant tokens, one-time passwords per
// mobile and bookings. Sending an OTP is an SMS: it is recorded in OUTBOX and printed.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class BackendServer {
    private static final int PORT = 8089;
    public static final List<String> OUTBOX = Collections.synchronizedList(new ArrayList<String>());

    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Object LOCK = new Object();

    private static final Map<String, JsonObject> USERS = new LinkedHashMap<>();
    private static final Set<String> TOKENS = new HashSet<>();
    private static final Map<String, String> OTPS = new HashMap<>();
    private static final Map<String, Integer> OTP_FAILURES = new HashMap<>();
    private static final List<JsonObject> BOOKINGS = new ArrayList<>();
    private static long nextUserId = 1;
    private static long nextInsuranceId = 1;
    private static long nextBookingId = 1;

    private static HttpServer server;

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Reply reply;
                try {
                    synchronized (LOCK) {
                        reply = route(exchange);
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    reply = new Reply(500, error("server_error"));
                }
                send(exchange, reply);
            }
        });
        server.setExecutor(daemonThreads("backend-server"));
        server.start();
    }

    // The handler threads of a stand-in server; they don't keep the JVM alive.
    static Executor daemonThreads(final String name) {
        return Executors.newFixedThreadPool(4, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, name);
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    private static Reply route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = decodeForm(exchange.getRequestURI().getRawQuery());
        String endpoint = method + " " + path;

        if (endpoint.equals("POST /api/oauth/token")) {
            return token(exchange);
        }
        if (endpoint.equals("GET /api/user/existing")) {
            return new Reply(200, USERS.get(query.get("email")));
        }
        if (endpoint.equals("POST /api/user/save")) {
            return saveUser(readJson(exchange).getAsJsonObject(), Boolean.parseBoolean(query.get("existingUser")));
        }
        boolean tokenEndpoint = endpoint.equals("GET /api/user") || endpoint.equals("GET /api/otp/generate")
                || endpoint.equals("POST /api/otp/validate") || endpoint.equals("GET /api/fare")
                || endpoint.equals("POST /api/booking") || endpoint.equals("GET /api/booking/user");
        if (!tokenEndpoint) {
            return new Reply(404, error("not_found"));
        }
        if (!TOKENS.contains(query.get("access_token"))) {
            return new Reply(401, error("invalid_token"));
        }
        switch (endpoint) {
            case "GET /api/user":
                return new Reply(200, USERS.get(query.get("email")));
            case "GET /api/otp/generate":
                sendOtp(query.get("mobile"));
                JsonObject sent = new JsonObject();
                sent.addProperty("0", "OTP sent");
                return new Reply(200, sent);
            case "POST /api/otp/validate":
                return validateOtp(readJson(exchange).getAsJsonObject());
            case "GET /api/fare":
                double kilometres = Double.parseDouble(query.get("distance"));
                return new Reply(200, GSON.toJsonTree(1500 + 20 * Math.max(0, kilometres - 15)));
            case "POST /api/booking":
                JsonObject booking = readJson(exchange).getAsJsonObject();
                long id = nextBookingId++;
                booking.addProperty("id", id);
                booking.addProperty("bookingRefId", String.format("BK%06d", id));
                BOOKINGS.add(booking);
                return new Reply(200, booking);
            default: // GET /api/booking/user
                JsonArray bookings = new JsonArray();
                for (JsonObject saved : BOOKINGS) {
                    if (query.get("email").equals(text(saved, "userDetails", "authentication", "username"))) {
                        bookings.add(saved);
                    }
                }
                return new Reply(200, bookings);
        }
    }

    private static Reply token(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return new Reply(401, error("unauthorized"));
        }
        Map<String, String> form = decodeForm(readBody(exchange));
        JsonObject user = USERS.get(form.get("username"));
        if (user == null || form.get("password") == null
                || !form.get("password").equals(text(user, "authentication", "password"))) {
            return new Reply(401, error("invalid_grant"));
        }
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        TOKENS.add(token.toString());
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", token.toString());
        answer.addProperty("token_type", "bearer");
        return new Reply(200, answer);
    }

    private static Reply saveUser(JsonObject user, boolean existingUser) {
        String email = text(user, "authentication", "username");
        JsonObject stored = USERS.get(email);
        user.addProperty("id", stored != null ? stored.get("id").getAsLong() : nextUserId++);
        JsonElement insurance = user.get("insurance");
        if (insurance != null && insurance.isJsonObject() && text(insurance.getAsJsonObject(), "id") == null) {
            insurance.getAsJsonObject().addProperty("id", nextInsuranceId++);
        }
        USERS.put(email, user);
        if ((stored == null || existingUser) && text(user, "mobile") != null) {
            sendOtp(text(user, "mobile"));
        }
        return new Reply(200, user);
    }

    private static Reply validateOtp(JsonObject request) {
        String mobile = text(request, "mobile");
        String otpValue = text(request, "otpValue");
        boolean success = otpValue != null && otpValue.equals(OTPS.get(mobile));
        Integer failures = OTP_FAILURES.get(mobile);
        int retryCount = (failures == null ? 0 : failures) + (success ? 0 : 1);
        OTP_FAILURES.put(mobile, retryCount);
        JsonObject answer = new JsonObject();
        answer.add("mobile", request.get("mobile"));
        answer.add("otpValue", request.get("otpValue"));
        answer.addProperty("success", success);
        answer.addProperty("otpRetryCount", retryCount);
        return new Reply(200, answer);
    }

    private static void sendOtp(String mobile) {
        // 1000..9999, so a number-typed OTP has no leading zero to lose.
        String otp = String.valueOf(1000 + RANDOM.nextInt(9000));
        OTPS.put(mobile, otp);
        String sms = mobile + ": Your OTP is " + otp;
        OUTBOX.add(sms);
        System.out.println("SMS to " + sms);
    }

    // The text of a nested property, or null when any part of the path is missing.
    private static String text(JsonObject object, String... keys) {
        JsonElement element = object;
        for (String key : keys) {
            if (element == null || !element.isJsonObject()) {
                return null;
            }
            element = element.getAsJsonObject().get(key);
        }
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static JsonObject error(String code) {
        JsonObject error = new JsonObject();
        error.addProperty("error", code);
        return error;
    }

    private static JsonElement readJson(HttpExchange exchange) throws IOException {
        try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(reader);
        }
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        StringBuilder body = new StringBuilder();
        try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            char[] buffer = new char[4096];
            for (int n; (n = reader.read(buffer)) != -1; ) {
                body.append(buffer, 0, n);
            }
        }
        return body.toString();
    }

    static Map<String, String> decodeForm(String encoded) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return values;
        }
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            values.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return values;
    }

    private static void send(HttpExchange exchange, Reply reply) throws IOException {
        if (reply.body == null) {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }
        byte[] bytes = GSON.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static class Reply {
        final int status;
        final JsonElement body;

        Reply(int status, JsonElement body) {
            this.status = status;
            this.body = body;
        }
    }
}
