/*
 * Stand-in for FirebaseUI Auth (com.firebaseui:firebase-ui-auth), whose Firebase dependencies do
 * not resolve. Only the phone sign-in calls of RegistrationActivity are kept: the built intent
 * opens PhoneSignInActivity, a plain screen where the user types the phone number. No code is
 * sent and nothing is verified.
 */
package com.firebase.ui.auth;

import android.content.Intent;

import java.util.List;

public class AuthUI {

    /** Action of PhoneSignInActivity (see its manifest entry). */
    public static final String ACTION_PHONE_SIGN_IN = "com.firebase.ui.auth.PHONE_SIGN_IN";

    private static final AuthUI INSTANCE = new AuthUI();

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static class IdpConfig {

        public static class PhoneBuilder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }
    }

    public static class SignInIntentBuilder {
        private int theme;

        public SignInIntentBuilder setTheme(int inTheme) {
            theme = inTheme;
            return this;
        }

        /** Only phone sign-in exists here, so the list is not kept. */
        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> inProviders) {
            return this;
        }

        public Intent build() {
            return new Intent(ACTION_PHONE_SIGN_IN).putExtra(PhoneSignInActivity.EXTRA_THEME, theme);
        }
    }
}
