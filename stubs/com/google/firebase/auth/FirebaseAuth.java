// Stand-in for Firebase Authentication: keeps the signed-in user of this process in memory.
// signIn(email) does what the sign-in screen does on the service side; an email always gets the
// same uid, derived from the email itself.
package com.google.firebase.auth;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public String getUid() {
        FirebaseUser user = currentUser;
        return user == null ? null : user.getUid();
    }

    public void signOut() {
        currentUser = null;
    }

    public void signIn(String email) {
        String uid = UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        currentUser = new FirebaseUser(email, uid);
    }
}
