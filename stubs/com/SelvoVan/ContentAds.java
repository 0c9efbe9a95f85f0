// Stand-in for the content ad network, a service that is not rebuilt here: it shows no ad.
package com.SelvoVan;

import android.app.Activity;
import android.widget.LinearLayout;

public final class ContentAds {

    private ContentAds() {
    }

    /**
     * Would load an ad into the layout; the layout is left empty.
     */
    public static void load(Activity activity, LinearLayout layout) {
    }

    /**
     * Would refresh the loaded ads; there are none.
     */
    public static void refresh() {
    }
}
