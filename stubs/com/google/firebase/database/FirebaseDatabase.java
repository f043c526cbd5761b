// Stand-in for Firebase Realtime Database: one in-memory JSON tree for the process, seeded from
// the class-path file /firebase-database.json. Inner nodes are Maps, leaves plain values; as in
// Firebase, integral JSON numbers become Long, other numbers Double.
package com.google.firebase.database;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private Object root;

    private FirebaseDatabase(Object root) {
        this.root = root;
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            try (Reader reader = new InputStreamReader(
                    FirebaseDatabase.class.getResourceAsStream("/firebase-database.json"), StandardCharsets.UTF_8)) {
                instance = new FirebaseDatabase(fromJson(new JsonParser().parse(reader)));
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read /firebase-database.json", e);
            }
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        // Firebase rejects a path holding ., #, $, [ or ] with a DatabaseException, but this stub
        // takes any path and only splits it on slashes.
        return new DatabaseReference(this, path);
    }

    synchronized Object read(String path) {
        Object node = root;
        for (String key : keys(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return copy(node);
    }

    synchronized void write(String path, Object value) {
        root = put(root, keys(path), 0, value);
    }

    static String[] keys(String path) {
        String trimmed = path.replaceAll("^/+|/+$", "");
        return trimmed.isEmpty() ? new String[0] : trimmed.split("/+");
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] keys, int index, Object value) {
        if (index == keys.length) {
            // Values other than Maps are stored as given, where Firebase converts them. An Integer
            // is read back here as an Integer rather than a Long, and a List or custom object
            // stays that object instead of becoming a tree of children.
            return copy(value);
        }
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : new LinkedHashMap<String, Object>();
        Object child = put(map.get(keys[index]), keys, index + 1, value);
        if (child == null) {
            map.remove(keys[index]);
        } else {
            map.put(keys[index], child);
        }
        // A node without children does not exist.
        return map.isEmpty() ? null : map;
    }

    private static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            Object child = copy(entry.getValue());
            if (child != null) {
                map.put(String.valueOf(entry.getKey()), child);
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static Object fromJson(JsonElement json) {
        if (json.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                Object child = fromJson(entry.getValue());
                if (child != null) {
                    map.put(entry.getKey(), child);
                }
            }
            return map.isEmpty() ? null : map;
        }
        if (json.isJsonNull()) {
            return null;
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            BigDecimal number = primitive.getAsBigDecimal();
            try {
                return number.longValueExact();
            } catch (ArithmeticException notIntegral) {
                return number.doubleValue();
            }
        }
        return primitive.getAsString();
    }
}
