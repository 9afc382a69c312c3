package com.nordato.appkb;

import android.app.Notification;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.nordato.appkb.util.ActionReporter;
import com.nordato.appkb.util.AdExposureRecorder;
import com.nordato.appkb.util.AppHelper;
import com.nordato.appkb.util.Logger;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * 消息处理
 *
 */
class ReceiverHandler extends Handler {

    final BR receiver;

    ReceiverHandler(BR receiver) {
        this.receiver = receiver;
    }

    /**
     * msg.obj carries the installed AdBody for what 1. what 0 carries nothing.
     */
    public void handleMessage(Message msg) {

        switch (msg.what) {
            case 1: { // 应用安装完成
                Logger.log("installed");
                AdBody installedBody = (AdBody) msg.obj;

                int id = installedBody.id;
                int mode = installedBody.mode;

                // Mode 1 reports state 4 when the ad is still pending in MessageList, otherwise
                // records exposure code 4. Mode 2 reports action 3.
                if (mode == 1) {
                    boolean isExist = false;
                    List items = MessageList.getInstance().getItems();
                    for (Iterator iter = items.iterator(); iter.hasNext(); ) {
                        AdBody body = (AdBody) iter.next();
                        if (body.id == id) {
                            Logger.log("send is exist");
                            isExist = true;
                            MessageList.getInstance().remove(body);
                            (new AdManager(receiver.context)).reportAdState(receiver.context,
                                    BannerController.getInstance(receiver.context).getHeader(), body,
                                    4);
                            // Leaving the loop right after removing from the list it iterates
                            // avoids a ConcurrentModificationException on the next iter.next().
                            break;
                        }
                    }
                    if (!isExist) {
                        Logger.log("send not is exist");
                        AdExposureRecorder.getInstance().record(receiver.context, id,
                                4);
                    }
                } else if (mode == 2) {
                    ActionReporter.getInstance().report(receiver.context, id,
                            3);
                }

                // 启动app
                Intent intent = AppHelper.buildLaunchIntent(receiver.context,
                        installedBody.packageName);

                // A missing launch intent is replaced by an empty Intent so the notification is
                // still posted.
                Downloader.showNotification(receiver.context, android.R.drawable.ic_menu_agenda,
                        "安装完成", id, Notification.FLAG_AUTO_CANCEL,
                        intent == null ? new Intent() : intent, installedBody.text, -1);

                // 删除apk安装包
                File file = AppHelper.getDownloadFile(receiver.context,
                        installedBody.packageName + ".apk", installedBody.id);
                // The installer file is named packageName + ".apk" under the ad id and is deleted
                // once the app is installed.
                if (file != null) {
                    file.delete();
                }
            }
            break;

            case 0:
                // Runs the network check that BR delayed by 10 s.
                receiver.handleNetworkChange(receiver.context);
                break;
            default:
                break;
        }
    }
}
