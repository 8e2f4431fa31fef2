/*
 * Result codes passed to CampCallback.onFail. Zero means success, every failure is negative, and
 * -99 marks unexpected exceptions.
 */
package com.tencent.gamehelper.open;

/**
 * CampAgentActivity treats a returned code of 0 as success and any other value as failure.
 */
public interface ErrorCode {
    /**
     * 成功
     */
    int SUCCESS = 0;
    /**
     * 未知错误
     */
    int ERROR_UNKNOWN = -99;
    /**
     * appId未初始化
     */
    int ERROR_NOT_INIT_APP_ID = -1;
    /**
     * 未安装手机营地app
     */
    int ERROR_NOT_INSTALL_CAMP = -2;
    /**
     * 用户取消
     */
    int ERROR_USER_CANCEL = -3;
    /**
     * 当前版本不支持open sdk
     */
    int ERROR_CAMP_NOT_SUPPORT = -4;
    /**
     * 未开放
     */
    int ERROR_CAMP_NOT_OPEN = -5;
    /**
     * 未初始化Config
     */
    int ERROR_NOT_INIT_CONFIG = -6;
    /**
     * schema错误
     */
    int ERROR_SCHEME_IS_ERROR = -7;

    /**
     * 其他错误
     */
    int ERROR_OTHER_ERROR = -8;
}
