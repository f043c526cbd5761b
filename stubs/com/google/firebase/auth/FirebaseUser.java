// Stand-in for Firebase Authentication's signed-in user: an email and the uid it was given.
package com.google.firebase.auth;

public class FirebaseUser {
    private final String email;
    private final String uid;

    FirebaseUser(String email, String uid) {
        this.email = email;
        this.uid = uid;
    }

    public String getEmail() {
        return email;
    }

    public String getUid() {
        return uid;
    }
}
