// Stand-in for Firebase Realtime Database: a path into the in-memory tree of FirebaseDatabase.
// Single-value reads are answered later on the main thread, as Firebase does.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String childPath) {
        return new DatabaseReference(database, path + "/" + childPath);
    }

    public void setValue(Object value) {
        database.write(path, value);
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DataSnapshot snapshot = new DataSnapshot(database.read(path));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }
}
