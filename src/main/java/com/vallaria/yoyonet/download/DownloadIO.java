package com.vallaria.yoyonet.download;

import com.blankj.utilcode.util.CloseUtils;

import java.io.Closeable;

public final class DownloadIO {

    private DownloadIO() {
    }

    /**
     * Closes each stream that is there, going on past one that fails.
     */
    public static void closeAll(Closeable... closeables) {
        CloseUtils.closeIO(closeables);
    }
}
