// Stand-in for Google Play services' Scopes (not served by any registry): OAuth scope names.
package com.google.android.gms.common;

public final class Scopes {
    public static final String EMAIL = "email";
    public static final String OPEN_ID = "openid";
}
