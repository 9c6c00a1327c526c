package com.ixtazo.plugins.keystore;

public final class R {
    private R() {}

    public static final class layout {
        public static int biometric_activity = 2131492895;

        private layout() {
        }
    }

    public static final class style {
        public static int TransparentTheme = 2131821069;

        private style() {
        }
    }
}
