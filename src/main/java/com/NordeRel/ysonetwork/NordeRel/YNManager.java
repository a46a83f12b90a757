/*
 * Keeps the Application passed at start in a static field, then starts the HTTP client and the
 * request manager.
 */
package com.norderel.ysonetwork.NordeRel;

import android.app.Application;

// SDK 入口：保存应用并初始化网络层
public class YNManager {
    /**
     * Stays null until Initialize runs.
     */
    public static Application mInitApplication = null;

    // 广告视频类型，toString() 即广告请求 URL 的路径段
    public enum e_Type {
        interstitial,
        rewarded
    }

    public static void Initialize(Application application) {
        mInitApplication = application;
        YNHttpClient.Initialize();
        YNRequestManager.Initialize();
    }
}
