// Stand-in for Fabric's entry point: with(Context, Kit...) keeps the kits it is given and starts
// nothing, as there is no crash reporting service here.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static final List<Kit> kits = new ArrayList<>();

    /**
     * Returns void, while Fabric's with returns the Fabric instance.
     */
    public static void with(Context context, Kit... kits) {
        Fabric.kits.addAll(Arrays.asList(kits));
    }
}
