/*
 * Keeps one process-wide list of the download tasks that were started, so that they can be found
 * and resumed later. init creates the single instance on its first call and returns it every time.
 * getInstance only returns what init made.
 */
package com.nordato.appkb.download;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载任务管理：保存已启动的任务，供网络恢复时续传
 *
 */
public class DownloadInitializer {

    private static DownloadInitializer instance;

    /**
     * A plain ArrayList with no locking of its own.
     */
    private List<DownloadTask> tasks = new ArrayList<DownloadTask>();

    private DownloadInitializer() {
    }

    public static synchronized DownloadInitializer init(Context context) {
        if (instance == null) {
            instance = new DownloadInitializer();
        }
        return instance;
    }

    /**
     * null before init.
     */
    public static DownloadInitializer getInstance() {
        return instance;
    }

    public List<DownloadTask> getTasks() {
        return tasks;
    }
}
