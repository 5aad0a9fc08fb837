package com.vallaria.yoyonet.download;

import com.vallaria.yoyodata.constants.Constant;

import java.io.File;

/**
 * One download of DownloadLimitManager: its URL, length, progress, file names and status.
 */
public class DownloadInfo {

    private final String url;
    private long total;
    private long progress;
    private String fileName;
    private String downloadStatus;

    public DownloadInfo(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public long getProgress() {
        return progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * The name the file is written under until it is complete.
     */
    public String getTempName() {
        return fileName + ".temp";
    }

    public String getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(String downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    /**
     * The folder of the finished file, ending in a separator.
     */
    public String getFileDir() {
        return Constant.getPathShortCuts() + File.separator;
    }
}
