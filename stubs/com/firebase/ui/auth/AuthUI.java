// Stand-in for FirebaseUI Auth: builds the Intent that asks for the sign-in screen, carrying the
// chosen providers and screen settings as extras. The sign-in itself is FirebaseAuth.signIn.
package com.firebase.ui.auth;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class AuthUI {
    /**
     * FirebaseUI's built Intent starts the library's own sign-in activity, while this one only
     * holds an action name with the settings as extras.
     */
    private static final String ACTION_SIGN_IN = "com.firebase.ui.auth.SIGN_IN";

    private static final AuthUI INSTANCE = new AuthUI();

    private AuthUI() {
    }

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static class IdpConfig {
        private final String providerId;

        private IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public static class EmailBuilder {
            public IdpConfig build() {
                return new IdpConfig("password");
            }
        }

        public static class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig("google.com");
            }
        }
    }

    public class SignInIntentBuilder {
        private final ArrayList<String> providers = new ArrayList<>();
        private int logo;
        private int theme;
        private String tosUrl;
        private String privacyPolicyUrl;

        private SignInIntentBuilder() {
        }

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> idpConfigs) {
            providers.clear();
            // A provider that is set twice is kept twice here, whereas FirebaseUI throws
            // IllegalArgumentException.
            for (IdpConfig config : idpConfigs) {
                providers.add(config.providerId);
            }
            return this;
        }

        public SignInIntentBuilder setLogo(int logo) {
            this.logo = logo;
            return this;
        }

        public SignInIntentBuilder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public SignInIntentBuilder setTosUrl(String tosUrl) {
            this.tosUrl = tosUrl;
            return this;
        }

        public SignInIntentBuilder setPrivacyPolicyUrl(String privacyPolicyUrl) {
            this.privacyPolicyUrl = privacyPolicyUrl;
            return this;
        }

        public Intent build() {
            return new Intent(ACTION_SIGN_IN)
                    .putStringArrayListExtra("providers", providers)
                    .putExtra("logo", logo)
                    .putExtra("theme", theme)
                    .putExtra("tosUrl", tosUrl)
                    .putExtra("privacyPolicyUrl", privacyPolicyUrl);
        }
    }
}
