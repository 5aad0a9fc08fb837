package com.vallaria.yoyobase.utils;

import com.blankj.utilcode.util.FileIOUtils;

import java.nio.charset.StandardCharsets;

public final class MyFileUtils {

    private MyFileUtils() {
    }

    /**
     * Replaces the file's content with the text (UTF-8), making its folder if needed.
     */
    public static boolean writeFile(String path, String text) {
        return FileIOUtils.writeFileFromBytesByStream(path, text.getBytes(StandardCharsets.UTF_8));
    }
}
