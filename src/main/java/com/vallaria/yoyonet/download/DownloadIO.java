package com.vallaria.yoyonet.download;

import java.io.Closeable;
import java.io.IOException;

public final class DownloadIO {

    private DownloadIO() {
    }

    /**
     * Closes each stream that is there, going on past one that fails.
     */
    public static void closeAll(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable == null) continue;
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
