package com.vallaria.yoyobase.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public final class EncryptionUtils {

    private EncryptionUtils() {
    }

    /**
     * A stored value back in plain text: the value is kept as Base64 of its UTF-8 bytes.
     */
    public static String getDecode(String text) {
        return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
