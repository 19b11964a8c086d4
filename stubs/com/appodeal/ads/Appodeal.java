// Stand-in for the Appodeal ad SDK (an ad service, not rebuilt here): no ad is ever loaded, so
// nothing is ever shown.
package com.appodeal.ads;

import android.app.Activity;

public class Appodeal {
    public static final int REWARDED_VIDEO = 128;

    public static boolean isLoaded(int adTypes) {
        // Always false, while the SDK reports whether an ad is loaded.
        return false;
    }

    /** Shows an ad of the given types if one is loaded; none ever is. */
    public static boolean show(Activity activity, int adTypes) {
        return isLoaded(adTypes);
    }

    /** Hides the shown ad of the given types; as none is shown, there is nothing to hide. */
    public static void hide(Activity activity, int adTypes) {
    }
}
