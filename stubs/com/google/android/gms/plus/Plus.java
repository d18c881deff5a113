// Stand-in for Google Play services' Plus (not served by any registry): the API token passed to
// GoogleApiClient.Builder.addApi.
package com.google.android.gms.plus;

public final class Plus {
    public static final Object API = new Object();
}
