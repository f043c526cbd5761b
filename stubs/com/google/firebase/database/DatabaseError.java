// Stand-in for Firebase Realtime Database: the error given to onCancelled. The in-memory tree
// never cancels a read, so nothing makes one.
package com.google.firebase.database;

public class DatabaseError {
}
