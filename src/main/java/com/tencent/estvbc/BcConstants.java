/*
 * Central constants for the broadcasting SDK. They cover content URIs for the config, skin and
 * plugin files, relative server API paths, switch and engine codes, and the class and method names
 * the facade uses to reach the plugin.
 */
package com.tencent.estvbc;

public interface BcConstants {
 

    interface Uri {
        /**
         * All three URIs share one file provider authority. CFG points into the cfg directory;
         * SKIN and PLUGIN point into the plugin directory.
         */
        String CFG = "content://com.tencent.estvbc.demo.fileprovider/cfg/estvbc-cfg.txt";
        String SKIN = "content://com.tencent.estvbc.demo.fileprovider/plugin/estvbc.skin";
        String PLUGIN = "content://com.tencent.estvbc.demo.fileprovider/plugin/estvbc-plugin.zip";
    }

    interface HTTP {
        /**
         * These are relative paths with a version prefix; no host is included here.
         */
        String PATH_AUTH = "/v1/core/auth";
        String PATH_GET_TAB_LIST = "/v1/tvservice/get_tab_list";
    }

    interface SWITCH_STATUS {
        /**
         * BcSDKFacade.showPanel compares the text form of OPEN, "1", with the kaibo_switch config
         * value.
         */
        int OPEN = 1;
        int CLOSE = 0;
    }

    interface COMMON_PARAM {
        int CLIENT_TYPE = 1;
        int APP_TYPE = 4;
    }

    interface Config {
        //直播sdk版本号
        String LIVE_SDK_VERSION = "10190981006";
    }

    interface ResourceMode {
        int FROM_REMOTE = 0;
        int FROM_ASSETS = 1;
        int FROM_GAME = 2;
    }

    interface GAME_ENGINE{
        int UNITY = 1;
        int UE4 = 2;
        int ANDROID = 3;
        int COCOS = 4;
        int COCOS_CREATOR = 5;
    }

    interface INTENT {
        /**
         * Fully qualified name of the plugin activity that showPanel launches through
         * Shadow.startActivity.
         */
        String BROADCAST_ENTRY_ACTIVITY = "com.tencent.estv.broadcasting.biz.entry.BroadcastingEntryActivity";
    }

    interface GAMENOTIFY {
        /**
         * Plugin class on which Shadow.callMethod invokes the method names below, such as
         * finishBroadcasting and getBroadcastingStatusFromGame.
         */
        String GAMENOTIFY_CLASS = "com.tencent.estv.broadcasting.gamenotify.GameNotifyUtil";
        String GAMENOTIFY_TO_FOREGROUND = "notifyGameToForeground"; //进入前台
        String GAMENOTIFY_TO_BACKGROUND = "notifyGameToBackground";  //退出前台，进入后台
        String GAMENOTIFY_FINISH_BROADCASTING = "finishBroadcasting";  //接收是否结束直播的通知
        String GAMENOTIFY_DOUYIN_MORE_DIALOG_CONFIRM = "notifyDouyinMoreDialogData"; //接收抖音更多dialog弹窗点击确定的结果
        String GAMENOTIFY_GET_BROADCAST_STATUS = "getBroadcastingStatusFromGame"; //游戏获取直播状态
        String GAMENOTIFY_DOUYIN_BROADCAST = "startDouyinBroadcasting"; //打开抖音直播端
    }

    /**
     * Prepended to log tags, so the facade's tag becomes "bcsdk_BcSDKFacade".
     */
    String LOG_PREFIX= "bcsdk_";
}
