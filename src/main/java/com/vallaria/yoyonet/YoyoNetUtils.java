package com.vallaria.yoyonet;

import android.content.Context;

/**
 * Holds what the host app hands this module: its Context and its NetCallback.
 */
public final class YoyoNetUtils {

    public static NetCallback netCallback;

    public static Context context;

    private YoyoNetUtils() {
    }

    public static Context getContext() {
        return context;
    }
}
