/*
 * Stand-in for the Fabric SDK entry point, which no registry here serves. Crash reporting is a
 * service of its own; this stand-in takes the kits it is given and does nothing with them.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
