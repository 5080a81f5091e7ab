package com.alvavan.sunno;

/**
 * Permission sub-class of the app manifest.
 */
public final class Manifest {
    /**
     * Permission named after the app package, as GCM requires for receiving its C2D messages.
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "com.alvavan.sunno.permission.C2D_MESSAGE";
    }
}
