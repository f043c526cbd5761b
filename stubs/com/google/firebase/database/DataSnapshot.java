// Stand-in for Firebase Realtime Database: the value read at one path, a Map for an inner node.
package com.google.firebase.database;

import java.util.Map;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public DataSnapshot child(String path) {
        Object node = value;
        for (String key : FirebaseDatabase.keys(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return new DataSnapshot(node);
    }

    public Object getValue() {
        return value;
    }

    public boolean exists() {
        return value != null;
    }
}
