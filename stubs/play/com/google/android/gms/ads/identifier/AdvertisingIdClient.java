// Stand-in for Play services' advertising id client. There is no Play services on this device
// stand-in, so, like the real client without it, it throws and the caller keeps its empty id.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import java.io.IOException;

public class AdvertisingIdClient {
    public static class Info {
        public String getId() {
            // The real Info gives the device's advertising id; this stub gives null.
            return null;
        }
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        // Always throws, whatever the context; the real client returns an Info when Play services
        // work.
        throw new IOException("Google Play services not available");
    }
}
