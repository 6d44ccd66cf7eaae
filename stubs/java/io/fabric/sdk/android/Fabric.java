/*
 * Stand-in for io.fabric.sdk.android.Fabric of the Fabric SDK, whose repository is gone. Only the member
 * the app calls. It starts nothing and sends nothing: it logs which kits it was asked to start.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.d("Fabric", "not started: " + kit.getClass().getSimpleName());
        }
        return new Fabric();
    }
}
