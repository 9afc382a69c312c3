/*
 * Downloads one URL into one file on a new thread, reporting progress and the end to a
 * DownloadListener. start begins from byte zero. resume appends after the bytes already on disk,
 * using an HTTP Range request. run sets the outcome as a state: 0 with status 4 on success; after
 * an IOException, 1 when no network is left and 3 otherwise, both with status 5.
 */
package com.nordato.appkb.download;

import android.content.Context;

import com.nordato.appkb.Downloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 一个下载任务。States: 0 idle or finished, 1 paused (no network), 2 running, 3 failed.
 *
 */
public class DownloadTask implements Runnable {

    private String url;
    private File file;
    /**
     * volatile because the download thread writes it while other threads read it through getState
     * and resume.
     */
    private volatile int state;
    private Object tag;
    /**
     * Bytes in the file so far, including those kept from an earlier attempt when resuming.
     */
    private int downloaded;
    private int total;

    private Context context;
    private DownloadListener listener;
    /**
     * The network the task was started on.
     */
    private String networkType;
    /**
     * Set by resume: the transfer continues after the bytes already in the file.
     */
    private boolean append;

    public DownloadTask(String url, File file, int state) {
        this.url = url;
        this.file = file;
        this.state = state;
    }

    /**
     * Starts from the first byte on its own thread, telling the listener.
     */
    public void start(Context context, DownloadListener listener) {
        this.context = context;
        this.listener = listener;
        this.networkType = Downloader.getNetworkType(context);
        this.append = false;
        this.state = 2;
        new Thread(this).start();
    }

    /**
     * Continues from the bytes already in the file (HTTP Range).
     */
    public void resume() {
        // A task that is already running is left alone.
        if (state == 2)
            return;
        // resume reuses the context, listener and networkType from start, so start must have been
        // called first.
        append = true;
        state = 2;
        new Thread(this).start();
    }

    @Override
    public void run() {
        HttpURLConnection conn = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            // Example: a half-finished file of 4,000,000 bytes gives downloaded 4,000,000, and the
            // request asks for bytes from 4,000,000 onward.
            downloaded = append && file.exists() ? (int) file.length() : 0;
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (downloaded > 0) {
                conn.setRequestProperty("Range", "bytes=" + downloaded + "-");
            }
            int code = conn.getResponseCode();
            // A server that ignores Range answers 200, so the count restarts at zero and the file
            // is overwritten instead of appended.
            if (code == HttpURLConnection.HTTP_OK) {
                // The server sent the whole file.
                downloaded = 0;
            } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                // Any other code becomes an IOException, 416 included, and the task ends in state
                // 1 or 3.
                throw new IOException("HTTP " + code);
            }
            int length = conn.getContentLength();
            // On a 206 the length covers only the rest, so the bytes already saved are added:
            // 4,000,000 + 6,000,000 gives 10,000,000. An unknown length (-1) gives total 0, and
            // then no progress is reported.
            total = length < 0 ? 0 : downloaded + length;

            // Creates download/kbanner/<id> the first time the folder is needed.
            file.getParentFile().mkdirs();
            // Appends only when a partial response continues the file.
            out = new FileOutputStream(file, downloaded > 0);
            in = conn.getInputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                downloaded += n;
                if (total > 0 && listener != null) {
                    listener.onProgress(this, downloaded);
                }
            }
            // Closed and set to null before success is reported, so a failure to close counts as a
            // failed download and finally does not close the stream twice.
            out.close();
            out = null;
            state = 0;
            if (listener != null) {
                listener.onStatusChanged(this, 4);
            }
        } catch (IOException e) {
            // Checking the network after the failure separates a dropped connection (1), which can
            // be resumed, from other errors (3).
            state = Downloader.getNetworkType(context) == null ? 1 : 3;
            if (listener != null) {
                listener.onStatusChanged(this, 5);
            }
        } finally {
            // Errors while closing are ignored because the outcome was already reported.
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (IOException e) {
            }
            if (conn != null)
                conn.disconnect();
        }
    }

    public String getUrl() {
        return url;
    }

    public File getFile() {
        return file;
    }

    public int getState() {
        return state;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public int getDownloaded() {
        return downloaded;
    }

    public int getTotal() {
        return total;
    }

    public String getNetworkType() {
        return networkType;
    }
}
