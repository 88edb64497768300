// Stand-in for the Crashlytics kit: log lines and keys go to the CrashlyticsCore of the kit given
// to Fabric.with, which keeps them in memory. Before that (or with a disabled core) they are
// dropped. Nothing is sent anywhere.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private final CrashlyticsCore mCore;

    private Crashlytics(CrashlyticsCore core) {
        mCore = core;
    }

    public CrashlyticsCore getCore() {
        return mCore;
    }

    public static void log(String message) {
        Crashlytics kit = Fabric.getKit(Crashlytics.class);
        if (kit != null) {
            kit.mCore.log(message);
        }
    }

    public static void setString(String key, String value) {
        Crashlytics kit = Fabric.getKit(Crashlytics.class);
        if (kit != null) {
            kit.mCore.setString(key, value);
        }
    }

    public static class Builder {
        private CrashlyticsCore mCore;

        public Builder core(CrashlyticsCore core) {
            mCore = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(mCore != null ? mCore : new CrashlyticsCore.Builder().build());
        }
    }
}
