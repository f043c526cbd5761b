// Stand-in for Google's Places web service at https://maps.googleapis.com: an HTTPS server on
// 127.0.0.1:443 with the self-signed key of /places.p12. Text search answers the places of
// /places.json within the radius of the location whose name or address holds the query; photo
// answers the placeholder image /hospital-photo.png for a known photo reference.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves fake Places text-search and photo responses over HTTPS on the loopback address, from
 * bundled JSON and image resources that start() loads once.
 */
public class PlacesWebServer {
    private static final int PORT = 443;
    private static final char[] PASSWORD = "standin".toCharArray();
    private static final double EARTH_RADIUS_METRES = 6371008.8;

    private static HttpsServer server;
    private static JsonArray places;
    private static byte[] photo;

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            places = new JsonParser().parse(new String(resource("/places.json"), StandardCharsets.UTF_8)).getAsJsonArray();
            photo = resource("/hospital-photo.png");

            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = PlacesWebServer.class.getResourceAsStream("/places.p12")) {
                keyStore.load(in, PASSWORD);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
            keyManagers.init(keyStore, PASSWORD);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);

            server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Cannot start the Places web server", e);
        }
        server.createContext("/maps/api/place/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    send(exchange, 500, "text/plain", "Server error".getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        server.setExecutor(BackendServer.daemonThreads("places-web-server"));
        server.start();
    }

    private static void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = BackendServer.decodeForm(exchange.getRequestURI().getRawQuery());
        // The request body (a POST from a connection with doOutput set) carries nothing.
        exchange.getRequestBody().close();
        // No API key is read; the real service rejects requests that lack a valid key.
        if (path.equals("/maps/api/place/textsearch/json")) {
            String[] location = query.get("location").split(",");
            byte[] json = new Gson().toJson(textSearch(Double.parseDouble(location[0].trim()),
                    Double.parseDouble(location[1].trim()), Double.parseDouble(query.get("radius")),
                    query.get("query"))).getBytes(StandardCharsets.UTF_8);
            send(exchange, 200, "application/json; charset=UTF-8", json);
        } else if (path.equals("/maps/api/place/photo") && knownPhoto(query.get("photoreference"))) {
            // Sends the image itself with status 200, ignoring maxwidth and maxheight; the real
            // photo service requires one of them and answers with a redirect.
            send(exchange, 200, "image/png", photo);
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static JsonObject textSearch(double lat, double lng, double radius, String text) {
        String wanted = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        JsonArray results = new JsonArray();
        for (JsonElement element : places) {
            JsonObject place = element.getAsJsonObject();
            String name = place.get("name").getAsString();
            String address = place.get("formatted_address").getAsString();
            double placeLat = place.get("lat").getAsDouble();
            double placeLng = place.get("lng").getAsDouble();
            // Radius is a hard cutoff and matching a plain substring test; the real service only
            // biases results toward the location.
            if (distanceMetres(lat, lng, placeLat, placeLng) > radius
                    || !(name + " " + address).toLowerCase(Locale.ROOT).contains(wanted)) {
                continue;
            }
            JsonObject location = new JsonObject();
            location.addProperty("lat", placeLat);
            location.addProperty("lng", placeLng);
            JsonObject geometry = new JsonObject();
            geometry.add("location", location);
            JsonObject photoInfo = new JsonObject();
            photoInfo.add("photo_reference", place.get("photo_reference"));
            // Fixed size, unlike the real service, which gives each photo's actual dimensions.
            photoInfo.addProperty("width", 400);
            photoInfo.addProperty("height", 400);
            JsonArray photos = new JsonArray();
            photos.add(photoInfo);
            JsonObject result = new JsonObject();
            result.addProperty("name", name);
            result.addProperty("formatted_address", address);
            result.add("geometry", geometry);
            result.add("photos", photos);
            results.add(result);
        }
        JsonObject answer = new JsonObject();
        answer.add("results", results);
        answer.addProperty("status", results.size() == 0 ? "ZERO_RESULTS" : "OK");
        return answer;
    }

    private static boolean knownPhoto(String reference) {
        for (JsonElement place : places) {
            if (place.getAsJsonObject().get("photo_reference").getAsString().equals(reference)) {
                return true;
            }
        }
        return false;
    }

    // Great-circle distance by the haversine formula.
    private static double distanceMetres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_METRES * Math.asin(Math.sqrt(a));
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = PlacesWebServer.class.getResourceAsStream(name)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
