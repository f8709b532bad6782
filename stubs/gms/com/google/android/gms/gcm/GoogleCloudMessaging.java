// Stand-in for Google Cloud Messaging (stubs/, see README): the push service can't be had here, so
// a registration id is made on the device.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        // Never throws, unlike the real call.
        return UUID.randomUUID().toString();
    }
}
