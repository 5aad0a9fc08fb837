/*
 * Stand-in for okhttp-final's HttpRequest.download, a library that no registry serves: written here
 * from the module's own calls (utils/DownloadUtils), on OkHttp.
 */
package cn.finalteam.okhttpfinal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class HttpRequest {

    private static final OkHttpClient CLIENT = new OkHttpClient();

    private HttpRequest() {
    }

    /**
     * Fetches the URL in the background into the file (replacing it) and then calls back, on
     * OkHttp's thread. A URL that is no HTTP URL throws IllegalArgumentException at once.
     */
    public static void download(String url, File target, FileDownloadCallback callback) {
        Request request = new Request.Builder().url(url).build();
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure();
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful() || body == null) {
                        callback.onFailure();
                        return;
                    }
                    File dir = target.getParentFile();
                    if (dir != null) dir.mkdirs();
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(target)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
                    }
                } catch (IOException e) {
                    callback.onFailure();
                    return;
                }
                callback.onDone();
            }
        });
    }
}
