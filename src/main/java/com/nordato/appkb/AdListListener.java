package com.nordato.appkb;

/**
 * 广告请求回调
 *
 */
public interface AdListListener {

    /**
     * 获取请求到的广告消息
     *
     * @param response 广告请求结果
     */
    public void onAdBodyList(AdHeader response);
}
