package com.vallaria.yoyodata.sp;

import android.content.Context;

import com.blankj.utilcode.util.Utils;

/**
 * The host's records (aiKey, ws_url, machineCode...), kept in the app's SharedPreferences named
 * {@link #NAME}.
 */
public final class SharedRecordUtil {

    public static final String NAME = "shared_record";

    public static final SharedRecordUtil instance = new SharedRecordUtil();

    private SharedRecordUtil() {
    }

    public static SharedRecordUtil getInstance() {
        return instance;
    }

    public String getDbInfo(String key, String defValue) {
        return Utils.getApp().getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, defValue);
    }
}
