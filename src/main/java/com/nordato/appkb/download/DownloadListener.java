package com.nordato.appkb.download;

/**
 * 下载监听
 *
 */
public interface DownloadListener {

    /**
     * status 4: finished, 5: stopped (see DownloadTask.getState for why).
     */
    void onStatusChanged(DownloadTask task, int status);

    void onProgress(DownloadTask task, long downloaded);
}
