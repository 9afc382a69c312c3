package com.nordato.appkb;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.nordato.appkb.download.DownloadListener;
import com.nordato.appkb.download.DownloadTask;
import com.nordato.appkb.util.AppHelper;

import java.io.File;

/**
 * 下载监听器
 * 
 */
public class DownloadProgressListener implements DownloadListener {

	private Context context;
	private AdBody message;
	private Handler handler;

	/**
	 * Last percentage shown, so the notification changes only when progress moves on.
	 */
	private int lastState = 0;
	private int lastPercent = 0;

	/**
	 * 构造方法
	 * 
	 * @param context
	 *            上下文
	 * @param message
	 *            消息
	 * @param handler
	 *            sdk事件处理类
	 */
	public DownloadProgressListener(Context context, AdBody message,
			Handler handler) {
		this.context = context;
		this.message = message;
		this.handler = handler;
	}

	/*
	 * 下载状态改变回调
	 */
	@Override
	public void onStatusChanged(DownloadTask task, int status) {

		File downloadFile = task.getFile();

		// 状态发生了改变，通知栏也需要改变
		switch (status) {

		// 下载成功
		case 4: {
			// Status 4 means finished. An .apk is announced, handed to the installer, and what 3
			// is sent with the ad.
			if (downloadFile.getName().endsWith(".apk")) {
				if (task.getFile() != null) {
					Downloader.showNotification(context,
							android.R.drawable.stat_sys_download_done, "下载完成",
							message.id, Notification.FLAG_AUTO_CANCEL,
							AppHelper.buildInstallIntent(context,
									task.getFile(), message.autoInstall),
							message.text, -1);
					AppHelper.installApk(context, task.getFile().getPath(),
							message.packageName, message.autoInstall);

					if (handler != null) {
						Message msg = new Message();
						msg.what = 3;
						msg.obj = message;
						handler.sendMessage(msg);
					}
				}
			} else {
				if (handler != null) {
					Message msg = Message.obtain();
					Bundle bundle = new Bundle();
					bundle.putString("filePath", task.getFile().getPath());
					// Other files are reported with their path and tag. The task tag must be an
					// Integer or the cast throws.
					bundle.putInt("tag", (Integer) (task.getTag()));
					msg.setData(bundle);
					handler.sendMessage(msg);
				}
			}
			break;
		}
			// 下载被终止
		case 5: {
			// 如果下载的是二进制包
			if (downloadFile.getName().endsWith(".apk")) {
				String errMsg = "网络异常，下载终止";
				// State 1 shows the paused wording instead of the terminated one.
				if (task.getState() == 1) {
					errMsg = "网络异常，下载暂停";
				}

				Downloader.showNotification(context,
						android.R.drawable.stat_notify_error, errMsg, message.id,
						Notification.FLAG_AUTO_CANCEL, new Intent(),
						message.errorText, -1);
			}
			break;
		}
		}
	}

	/**
	 * 下载进度回调
	 */
	@Override
	public void onProgress(DownloadTask task, long downloadedSize) {

		File downloadFile = task.getFile();
		if (null == downloadFile || !downloadFile.getName().endsWith(".apk")) {
			return;
		}
		// Integer percent, e.g. 512 of 2048 bytes gives 25.
		int percent = (int) (task.getDownloaded() * 100L / task.getTotal());

		// Updating only when progress grows by at least one point caps the notifications at about
		// 100 per download.
		if ((percent - lastPercent) >= 1) {
			lastPercent = percent;
			Downloader.showNotification(context,
					android.R.drawable.stat_sys_download, "正在下载...", message.id,
					Notification.FLAG_AUTO_CANCEL, new Intent(),
					message.text, lastPercent);
		}
	}

}
