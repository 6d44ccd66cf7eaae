/*
 * Stand-in for io.fabric.sdk.android.Fabric of the Fabric SDK, whose repository is gone. Only the member
 * the app calls. It starts nothing and sends nothing: it records which kits were started.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;

public class Fabric {

    private static Fabric singleton;

    private final Set<Class<? extends Kit>> kits = new LinkedHashSet<>();

    private Fabric() {
    }

    /**
     * Starting a kit twice keeps one record of it.
     */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
        }
        for (Kit kit : kits) {
            singleton.kits.add(kit.getClass());
        }
        return singleton;
    }
}
