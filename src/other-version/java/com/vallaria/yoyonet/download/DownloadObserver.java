/*
 * Observer that keeps the latest DownloadInfo it receives and, when the stream ends, posts that
 * info over EventBus with a status. Completion posts over. An error posts error after pausing the
 * URL in DownloadManager when getDownloadUrl returns true for it, and pause otherwise.
 */
package com.vallaria.yoyonet.download;

import com.vallaria.yoyobase.log.SLogUtils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import org.greenrobot.eventbus.EventBus;

public class DownloadObserver implements Observer<DownloadInfo> {

    /**
     * Kept from onSubscribe so a holder can dispose of the subscription.
     */
    public Disposable d;//可以用于取消注册的监听者
    public DownloadInfo downloadInfo;

    @Override
    public void onSubscribe(Disposable d) {
        this.d = d;
    }

    @Override
    public void onNext(DownloadInfo downLoadInfo) {
        this.downloadInfo = downLoadInfo;
    }

    @Override
    public void onError(Throwable e) {
        SLogUtils.e("onError " + e.getMessage(), 2);
        // An error before the first onNext posts nothing, since no info is held yet.
        if (downloadInfo != null) {
            if (DownloadManager.getInstance().getDownloadUrl(downloadInfo.getUrl())) {
                DownloadManager.getInstance().pauseDownload(downloadInfo.getUrl());//下载失败，停止该下载
                downloadInfo.setDownloadStatus("error");
                EventBus.getDefault().post(downloadInfo);
            } else {
                //不在下载队列中，标记为暂停
                downloadInfo.setDownloadStatus("pause");
                EventBus.getDefault().post(downloadInfo);
            }
        }
    }

    @Override
    public void onComplete() {
        if (downloadInfo != null) {
            downloadInfo.setDownloadStatus("over");
            EventBus.getDefault().post(downloadInfo);
        }
    }
}
