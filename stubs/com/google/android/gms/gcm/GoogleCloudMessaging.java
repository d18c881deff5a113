// Stand-in for Google Play services' GoogleCloudMessaging (not served by any registry). Push
// registration needs Play services, which cannot be had here, so it fails as the real one does
// without them.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {
    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }
}
