/*
 * Queues URL downloads into the shortcuts directory through one shared OkHttp client, allowing at
 * most maxCount calls in downCalls at a time. downloads() adds unseen URLs to the downWait list
 * and calls downNext(), which hands the head of the list to download(). That RxJava chain skips or
 * defers the URL, reads the file size with a GET, takes the temp file's length as the resume
 * offset and streams the rest with a Range request. Its observer calls downNext() on completion
 * and on error, so the waiting list drains as tasks end. pauseDownload and cancelDownload cancel
 * calls through the same downCalls map.
 */
package com.vallaria.yoyonet.download;

import com.blankj.utilcode.util.FileUtils;
import com.vallaria.yoyobase.log.SLogUtils;
import com.vallaria.yoyodata.constants.Constant;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class DownloadLimitManager {

    private OkHttpClient mClient;

    /**
     * Holds the lazily created singleton; getInstance publishes it with compareAndSet, so racing
     * threads end up with the same object.
     */
    private static final AtomicReference<DownloadLimitManager> INSTANCE = new AtomicReference<>();
    /**
     * Filled only in DownloadSubscribe once the ranged request is built, and emptied on finish,
     * failure or pause; its size is the count checked against maxCount.
     */
    private Map<String, Call> downCalls;//用来存放各个下载的请求
    /**
     * Keyed by URL so downloads() never queues a URL that is already waiting; downNext removes the
     * entry when the URL leaves the queue, so it can be queued again later.
     */
    private Map<String, String> allPics = new HashMap<>();//用来存放下载任务
    /**
     * Copy-on-write, so the io-thread chain and callers on other threads can iterate and modify it
     * together; index 0 is the next task.
     */
    private List<String> downWait;
    /**
     * Upper bound on entries in downCalls; download() parks a URL in downWait when this many calls
     * are active.
     */
    private int maxCount = 5;
    /**
     * Gates only the chain's progress logs; getRealFileName, DownloadSubscribe and
     * getContentLength log unconditionally.
     */
    private boolean showLog = false;

    //获取单例
    public static DownloadLimitManager getInstance() {
        // Retries until a read returns a set instance or this thread's compareAndSet wins; a
        // losing thread's new instance is discarded.
        for (; ; ) {
            DownloadLimitManager instance = INSTANCE.get();
            if (instance != null)
                return instance;
            instance = new DownloadLimitManager();
            if (INSTANCE.compareAndSet(null, instance))
                return instance;
        }
    }

    private DownloadLimitManager() {
        downCalls = new ConcurrentHashMap<>();
        mClient = new OkHttpClient.Builder().build();
        downWait = new CopyOnWriteArrayList<>();
    }

    /**
     * Exact, linear match against the waiting list, used so a deferred URL is appended only once.
     */
    public boolean getWaitUrl(String url) {
        for (String wait : downWait) {
            if (wait.equals(url))
                return true;
        }
        return false;
    }

    /**
     * 下载
     */
    public void download(final String url) {
        // subscribeOn puts the whole upstream on an io thread, while observeOn moves the
        // observer's callbacks to the main thread, so downNext() is called from there.
        Observable.just(url)
                .filter(new Predicate<String>() {
                    @Override
                    public boolean test(String s) {
                        String fileName = url.substring(url.lastIndexOf("/"));
                        // An active call or an existing final file drops the URL; a dropped item
                        // still ends the stream with onComplete, which calls downNext().
                        boolean flag = downCalls.containsKey(s) || new File(Constant.getPathShortCuts() + fileName).exists();
                        if (flag){
                            if(showLog)
                                SLogUtils.e("当前文件已经下载  ==  本地地址 " + s, 2);
                            return false;
                        }
                        else if (downCalls.size() >= maxCount) {
                            // With maxCount (5) calls active, the URL is parked in downWait once
                            // and picked up by a later downNext().
                            if (!getWaitUrl(s))
                                downWait.add(s);
                            return false;
                        }
                        else
                            return true;
                    }
                })
                .flatMap(new Function<String, ObservableSource<?>>() {
                    @Override
                    public ObservableSource<?> apply(String s) {
                        if(showLog)
                            SLogUtils.e("创建下载对象 ........ 剩余下载数量 == " + downWait.size(), 2);
                        // createDownInfo runs here synchronously and blocks on a GET for the size.
                        return Observable.just(createDownInfo(s));
                    }
                })
                .map(new Function<Object, DownloadInfo>() {
                    @Override
                    public DownloadInfo apply(Object o) {
                        if(showLog)
                            SLogUtils.e("如果已经下载，重新命名 ........ ", 2);
                        // Sets progress to the temp file's current length, so the transfer resumes
                        // from there.
                        return getRealFileName((DownloadInfo) o);
                    }
                })
                .flatMap(new Function<DownloadInfo, ObservableSource<DownloadInfo>>() {
                    @Override
                    public ObservableSource<DownloadInfo> apply(DownloadInfo downloadInfo) {
                        if(showLog)
                            SLogUtils.e("开始下载 ........ ", 2);
                        // Each DownloadSubscribe does its blocking transfer inside subscribe, on
                        // the io thread.
                        return Observable.create(new DownloadSubscribe(downloadInfo));
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<DownloadInfo>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(DownloadInfo downloadInfo) {
                    }

                    @Override
                    public void onError(Throwable e) {
                        if(showLog)
                            SLogUtils.e(url + " 下载错误.... 即将进行下一个下载任务 -->  " + Thread.currentThread().getName(), 2);
                        //如果下载失败，自动进行下一个下载
                        downNext();
                    }

                    @Override
                    public void onComplete() {
                        if(showLog)
                            SLogUtils.e(url + " 下载完成.... 即将进行下一个下载任务  ---> " + Thread.currentThread().getName(), 2);
                        //如果下载完成，就开始下一个下载
                        downNext();
                    }
                });
    }

    /**
     * 传入下载队列，按队列占用下载线程池管理，线程数超出等待，线程已到达最大数下载中不影响
     */
    public void downloads(List<String> downList) {
        // A null list is ignored; a URL repeated within the list, or still in allPics, is queued
        // once.
        if (downList == null)
            return;
        try {
            if (downWait == null)
                downWait = new CopyOnWriteArrayList<>();
            for (String url : downList) {
                try {
                    String queued = allPics.get(url);
                    if (queued == null) {
                        allPics.put(url, url);
                        downWait.add(url);//存放所有的下载任务
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (showLog)
                SLogUtils.e("总下载数量 ===== " + downWait.size(), 2);
            // downNext starts at most one task per call, and each ending task calls it once more.
            // With ten URLs queued, one starts now and the next begins only when that one
            // completes or fails.
            downNext();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 检测下一个
     */
    public void downNext() {
        // Only the head is taken. allPics loses it first so the URL may be queued again, and it
        // leaves downWait after download() returns, which happens at once because the chain is
        // subscribed on the io thread.
        if (downCalls.size() < maxCount) {//正在下载的线程
            if (downWait.size() > 0) {
                try {
                    allPics.remove(downWait.get(0));
                    //开始下载等待队列中的第一个任务
                    download(downWait.get(0));

                    downWait.remove(0);//从等待下载队列中移除
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * 取消下载
     */
    public void pauseDownload(String url) {
        // Removing the entry frees the slot before the cancelled call reports back, so the remove
        // in DownloadSubscribe's error path then finds nothing.
        Call call = downCalls.get(url);
        if (call != null)
            call.cancel();//取消
        downCalls.remove(url);
        //进行下一个下载 (a cancelled call ends in onError, which starts it)
        if (call == null)
            downNext();
    }

    /**
     * 取消下载
     */
    public void cancelDownload(DownloadInfo downloadInfo) {
        // Stops any running call, then posts the reset info over EventBus with status cancel and
        // deletes both the final file and the temp file under the info's own directory.
        pauseDownload(downloadInfo.getUrl());
        //设置默认信息
        downloadInfo.setProgress(0l);
        downloadInfo.setDownloadStatus("cancel");
        EventBus.getDefault().post(downloadInfo);
        //删除文件
        FileUtils.delete(downloadInfo.getFileDir() + downloadInfo.getFileName());
        FileUtils.delete(downloadInfo.getFileDir() + downloadInfo.getTempName());
    }


    /**
     * 创建DownInfo
     *
     * @param url 请求网址
     * @return DownInfo
     */
    private DownloadInfo createDownInfo(String url) {
        DownloadInfo downloadInfo = new DownloadInfo(url);
        // -1 when the size probe fails or reports zero; DownloadSubscribe turns that into an
        // error.
        long contentLength = getContentLength(url);//获得文件大小
        downloadInfo.setTotal(contentLength);
        String fileName = url.substring(url.lastIndexOf("/"));

        downloadInfo.setFileName(fileName);
        return downloadInfo;
    }

    /**
     * 断点续传 (读取已下载的长度)
     */
    private DownloadInfo getRealFileName(DownloadInfo downloadInfo) {
        SLogUtils.i("getRealFileName --> " + downloadInfo.getUrl(), 2);
        try {
            String fileName = downloadInfo.getFileName();
            long downloadLength = 0;//已经下载文件长度
            long contentLength = downloadInfo.getTotal();//文件的总长度
            File dir = new File(Constant.getPathShortCuts());
            if (!dir.exists())
                dir.mkdir();
            File file = new File(Constant.getPathShortCuts(), fileName);
            File temp = new File(Constant.getPathShortCuts(), downloadInfo.getTempName());
            // The temp file's length is the resume offset: 3000 bytes on disk with a total of
            // 10000 gives progress 3000 and a request header of bytes=3000-10000.
            if (temp.exists()) {
                //找到了文件,代表已经下载过,则获取其长度
                downloadLength = temp.length();
            }
            // A full temp file is still sent through DownloadSubscribe, where a 416 reply with
            // equal lengths goes straight to the rename.
            if (downloadLength >= contentLength) {
                //如果已经下载完成
                SLogUtils.i("重命名 === " + downloadInfo.getUrl(), 2);
            }
            //设置改变过的文件名/大小
            downloadInfo.setProgress(downloadLength);
            // File.getName drops the leading slash, so /a.png becomes a.png, the name the temp
            // file is renamed to.
            downloadInfo.setFileName(file.getName());//重定向到最终下载文件，再次赋值回downloadInfo
        } catch (Exception e) {
            e.printStackTrace();
        }
        return downloadInfo;
    }

    /**
     * Performs one ranged transfer: it registers the Call in downCalls and appends the body to the
     * temp file while emitting progress. It then frees the slot, renames the temp file to the
     * final name and completes.
     */
    private class DownloadSubscribe implements ObservableOnSubscribe<DownloadInfo> {
        private DownloadInfo downloadInfo;

        public DownloadSubscribe(DownloadInfo downloadInfo) {
            this.downloadInfo = downloadInfo;
        }

        @Override
        public void subscribe(ObservableEmitter<DownloadInfo> e) {
            String url = downloadInfo.getUrl();//网址
            SLogUtils.i("开始下载 --> " + url + " length ---> " + downloadInfo.getTotal(), 2);
            long contentLength = downloadInfo.getTotal();//文件的总长度
            // A -1 size ends the task with an error before any request is made; the observer then
            // calls downNext().
            if (contentLength == -1) {
                downCalls.remove(url);
                e.onError(new Throwable("未获取到下载文件"));
                SLogUtils.e("终止下载 当前文件不存在", 2);
                return;
            }
            long downloadLength = downloadInfo.getProgress();//已经下载好的长度

            //初始进度信息
            e.onNext(downloadInfo);

            //追加参数
            Request request = new Request.Builder()
                    .addHeader("RANGE", "bytes=" + downloadLength + "-" + contentLength)
                    .url(url)
                    .build();

            // Stored before execute so pauseDownload can cancel the call mid-transfer.
            Call call = mClient.newCall(request);
            downCalls.put(url, call);

            File file = new File(Constant.getPathShortCuts(), downloadInfo.getTempName());
            InputStream is = null;
            FileOutputStream fileOutputStream = null;
            try {
                Response response = call.execute();
                is = response.body().byteStream();
                // An error status ends the task with an error; 416 to a temp file that already
                // holds every byte leaves only the rename.
                boolean complete = response.code() == 416 && downloadLength == contentLength;
                if (!response.isSuccessful() && !complete)
                    throw new IOException("HTTP " + response.code());
                // Append mode keeps the bytes already on disk, matching the Range offset.
                fileOutputStream = new FileOutputStream(file, true);
                byte[] buffer = new byte[2048];//缓冲数组2kB
                int len;
                // When complete is set, the read loop is skipped, so a 416 reply writes nothing
                // and falls through to flush and rename.
                while (!complete && (len = is.read(buffer)) != -1) {
                    //把缓存的数据，写进去
                    fileOutputStream.write(buffer, 0, len);
                    downloadLength += len;//累加，下载进度

                    //将当前的下载进度发送出去
                    downloadInfo.setProgress(downloadLength);
                    // Progress is emitted once per read of up to 2048 bytes; the observer in
                    // download() ignores these values.
                    e.onNext(downloadInfo);
                }
                fileOutputStream.flush();
                //下载完成，移除请求
                try {
                    // The slot is freed before onComplete, so the downNext() that it triggers sees
                    // room for another call.
                    downCalls.remove(url);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                try {
                    // The temp file takes the name set by getRealFileName, for example a.png in
                    // the shortcuts directory.
                    file.renameTo(new File(Constant.getPathShortCuts(), downloadInfo.getFileName()));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                e.onComplete();//完成
            } catch (Exception e1) {
                e1.printStackTrace();
                //下载失败---告知观察者，并移除请求
                try {
                    // Cancellation by pauseDownload also lands here, since OkHttp throws from
                    // execute or read once the call is cancelled.
                    downCalls.remove(url);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                e.onError(e1);
            } finally {
                //关闭流
                try {
                    DownloadIO.closeAll(is, fileOutputStream);
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
            }
        }
    }

    /**
     * Probes the size with a full GET and closes the response without reading the body. OkHttp
     * reports an unknown length as -1 and zero is mapped to -1, so callers see either a positive
     * length or -1.
     */
    private long getContentLength(String downloadUrl) {
        Request request = null;
        try {
            request = new Request.Builder().url(downloadUrl).build();
            Response response = mClient.newCall(request).execute();
            if (response != null && response.isSuccessful()) {
                //文件总大小
                long contentLength = response.body().contentLength();
                //请求结束，关闭连接
                response.close();
                return contentLength == 0 ? -1 : contentLength;
            }
            if (response != null)
                response.close();
        } catch (Exception e1) {
            // Any failure, such as a network error, returns -1 after clearing any downCalls entry
            // for the URL.
            e1.printStackTrace();
            try {
                downCalls.remove(downloadUrl);
                SLogUtils.e(Thread.currentThread().getName(), 2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return -1;
    }
}
