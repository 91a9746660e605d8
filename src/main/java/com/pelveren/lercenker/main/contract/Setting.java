/*
 * The presenter measures and clears the app cache, and the view only displays the size text it is
 * given.
 */
package com.pelveren.lercenker.main.contract;

import android.app.Activity;
import android.content.Context;

public interface Setting {

    interface View {
        /**
         * Shows the size of the app's cache, e.g. "1.5M".
         */
        void updateCacheSize(String cacheSize);
    }

    interface Presenter {
        void clearAllCache(Activity activity);

        void setCacheSize(Context context);
    }
}
