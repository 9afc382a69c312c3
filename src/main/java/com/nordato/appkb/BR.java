package com.nordato.appkb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.nordato.appkb.download.DownloadInitializer;
import com.nordato.appkb.download.DownloadTask;
import com.nordato.appkb.util.AppHelper;
import com.nordato.appkb.util.Logger;

import java.util.List;

/**
 * 广播接收
 *
 */
public class BR extends BroadcastReceiver {

    /**
     * Overwritten on every broadcast. ReceiverHandler reads it later, so it holds the context of
     * the most recent onReceive.
     */
    Context context;

    /**
     * what 1 means an install finished, what 0 means the network changed.
     */
    private Handler handler = new ReceiverHandler(this);

    /**
     * 同步锁
     */
    final static Object lock = new Object();

    public void onReceive(Context context, Intent intent) {
        this.context = context;
        String action = intent.getAction();

        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) { // 安装后
            Uri data = intent.getData();
            String packageName = data.toString();
            // The data string has the form "package:<name>", e.g. "package:com.example.app" gives
            // "com.example.app".
            packageName = packageName.substring("package:".length(),
                    packageName.length());

            // Only packages recorded as SDK downloads are handled. Other installs are ignored.
            AdBody body = AppHelper.findAppByName(this.context, packageName);

            if (body != null) {
                AppHelper.removeDownloadApp(context, body);
                Message msg = Message.obtain();
                msg.obj = body;
                msg.what = 1;
                handler.sendMessage(msg);
            }
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            // Handled 10 s (10 * 1000 ms) later. Each connectivity broadcast schedules another
            // run.
            handler.sendEmptyMessageDelayed(0, 10 * 1000);

            Logger.log("action == " + action);
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            Logger.log("action screen off ! ");

        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            Logger.log("action screen on ! ");
        }
    }

    /**
     * 处理网络变化事件：网络可用时恢复下载任务
     */
    final void handleNetworkChange(Context context) {

        ConnectivityManager conMan = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // 如果网络正在连接
        if (conMan.getActiveNetworkInfo() != null) {

            String networkType = Downloader.getNetworkType(context);
            /*
             * 恢复下载任务
             */
            DownloadInitializer downloadInitializer = DownloadInitializer
                    .getInstance();
            // Tasks can only be resumed after the download subsystem exists, so it is created here
            // if absent.
            if (downloadInitializer == null) {
                downloadInitializer = DownloadInitializer.init(context);
            }

            List<DownloadTask> tasks = downloadInitializer.getTasks();
            if (tasks != null) {
                // 如果网络为wifi
                if ("wifi".equalsIgnoreCase(networkType)) {
                    for (DownloadTask task : tasks) {
                        // Tasks in state 0 are skipped on both network types. On wifi every other
                        // task is resumed, otherwise only tasks not tied to wifi.
                        if (task.getState() == 0) {
                            continue;
                        }

                        task.resume();
                    }
                    // 网络为非wifi
                } else {
                    for (DownloadTask task : tasks) {
                        if (task.getState() == 0) {
                            continue;
                        }
                        // 只恢复不限定wifi的任务
                        if (!("wifi".equalsIgnoreCase(task.getNetworkType()))) {
                            task.resume();
                        }
                    }
                }
            }
        }
    }
}
