/*
 * Drives a WebBrowserView's controls from page-load progress: the progress bar, the back and
 * forward buttons, the title text and a completion callback.
 */
package com.nordato.appkb.view;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class WebProgressClient extends WebChromeClient {

    final WebBrowserView  browser;

    WebProgressClient(WebBrowserView browser) {
        this.browser = browser;
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {

        // 动态显示ProgressBar视图
        browser.progressBar.setMax(100);
        // Below 100 the bar is shown and tracks progress; at 100 it is filled and hidden.
        if (progress < 100) {
            // 未完成加载完成，显示进度条
            if(browser.progressBar.getVisibility() == View.GONE) {
                browser.progressBar.setVisibility(View.VISIBLE);
            }

            browser.progressBar.setProgress(progress);
        }
        else {
            // 已完成加载关闭进度条
            browser.progressBar.setProgress(100);
            browser.progressBar.setVisibility(View.GONE);
        }

        //动态设置后退、前进按钮
        if (view.canGoBack()) {
            browser.setButtonEnabled(browser.backButton);
        }
        else {
            browser.setButtonDisabled(browser.backButton);
        }

        if (view.canGoForward()) {
            browser.setButtonEnabled(browser.forwardButton);
        }
        else {
            browser.setButtonDisabled(browser.forwardButton);
        }

        // 动态设置网页标题
        if (progress >= 90) {
            String title = browser.webView.getTitle();
            if(title != null && title.length() > 0)
            {
                browser.titleView.setText(title);
                // Selecting the title lets a marquee-ellipsized TextView scroll.
                browser.titleView.setSelected(true);
            }
            else {
                browser.titleView.setText(view.getUrl());
            }
        }
        else {
            // 网页加载完成之前显示‘正在载入...’
            String title = "正在载入...";
            browser.titleView.setText(title);
        }

        // At completion the WebView is asked to free memory, and the callback, if set, receives
        // the browser's tag.
        if(progress == 100) {
            browser.webView.freeMemory();

            if(browser.callback != null) {
                browser.callback.onResult(browser.getTag());
            }
        }
        super.onProgressChanged(view, progress);
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        super.onReceivedIcon(view, icon);
    }
}
