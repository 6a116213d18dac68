/*
 * Stand-in for the Fabric kit loader (no registry serves it): starting kits does nothing but log.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    public static void with(Context context, Object... kits) {
        Log.i("Fabric", "started " + kits.length + " kit(s)");
    }
}
