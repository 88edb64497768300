// Stand-in for Fabric: keeps the kits of the first Fabric.with call for the process, so that they
// can be looked up by class. Nothing is started or sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class Fabric {

    private static Fabric sInstance;

    private final Map<Class<?>, Kit> mKits = new HashMap<>();

    private Fabric(Kit[] kits) {
        for (Kit kit : kits) {
            mKits.put(kit.getClass(), kit);
        }
    }

    /**
     * Only the first call takes effect; later calls return the same instance.
     */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (sInstance == null) {
            sInstance = new Fabric(kits);
        }
        return sInstance;
    }

    /**
     * Null before Fabric.with or when no kit of this class was given.
     */
    public static synchronized <T extends Kit> T getKit(Class<T> kitClass) {
        return sInstance != null ? kitClass.cast(sInstance.mKits.get(kitClass)) : null;
    }
}
