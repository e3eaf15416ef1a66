package com.beldenix.eppclient;

public final class Manifest {
    public static final class permission {
        /**
         * The permission name is scoped to this package and must match wherever the permission is
         * declared or required.
         */
        public static final String C2D_MESSAGE = "com.beldenix.eppclient.permission.C2D_MESSAGE";
    }
}
