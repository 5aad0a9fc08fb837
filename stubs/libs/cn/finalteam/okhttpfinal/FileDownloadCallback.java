/*
 * Stand-in for okhttp-final's FileDownloadCallback, a library that no registry serves: written here
 * from the module's own calls (utils/DownloadUtils).
 */
package cn.finalteam.okhttpfinal;

/**
 * Told how a {@link HttpRequest#download} ended: {@link #onDone()} once the whole body is in the
 * file, {@link #onFailure()} otherwise.
 */
public class FileDownloadCallback {

    public void onDone() {
    }

    public void onFailure() {
    }
}
