package com.pelveren.lercenker.common.util;

import android.content.Context;

public class UnitConverter {

    private UnitConverter() {
    }

    public static int dp2px(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
