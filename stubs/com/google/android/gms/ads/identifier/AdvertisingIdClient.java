// Stand-in for Google Play services' AdvertisingIdClient: the advertising ID is
// an ad service of Play services on the device, which is not here. This gives a
// fresh random ID, with ad tracking not limited, so that the SDK's code runs.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {
    public static Info getAdvertisingIdInfo(Context context) {
        // Random ID per call, unlike Play services' stable device ID.
        return new Info(UUID.randomUUID().toString(), false);
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
