// Stand-in for the ad network's SDK, which is not part of this app: it shows no ads and leaves the
// ad layout empty.
package com.cyrevik.kissass_anbya2;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    /** Would load an ad into the layout; the stand-in leaves it empty. */
    public static void loadInto(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }

    /** Would restart the ad refresh; the stand-in has nothing to restart. */
    public static void reset() {
    }
}
