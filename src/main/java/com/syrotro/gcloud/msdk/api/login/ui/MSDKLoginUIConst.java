/*
 * Holds the fixed status messages the login and bind UI report, a password pattern, and the key
 * names used for fields of the login UI's data structure.
 */
package com.syrotro.gcloud.msdk.api.login.ui;

public class MSDKLoginUIConst {

    public static final String MSDK_LOGIN_UI_CLOSE = "the login ui is closed by user.";

    public static final String MSDK_LOGIN_UI_CLOSE_BY_LIFECYCLE = "the login ui is closed by lifecycle.";

    public static final String MSDK_LOGIN_UI_SWITCH_USER_SUCCESS = "switch user success.";

    public static final String MSDK_LOGIN_UI_SWITCH_USER_FAILED = "switch user failed.";

    public static final String MSDK_BIND_UI_CLOSE = "the bind ui is closed by user.";

    /**
     * One or more ASCII letters, digits or the listed symbols; the hyphen is escaped so it is
     * literal inside the class. Checked with String.matches, a password with a space or any other
     * character, or an empty one, fails.
     */
    public static final String MSDK_LOGIN_UI_PASSWORD_REGEX = "[a-zA-Z0-9!@#$%^&*()+=\\-_/?<>,.:;|]+";


    // 对外的结构体字段
    public static String MSDK_LOGIN_UI_TYPE = "type";

    // 账号
    public static String MSDK_LOGIN_UI_ACCOUNT = "account";

    // 密码
    public static String MSDK_LOGIN_UI_PASSWORD = "password";

    // 额外帐号
    public static String MSDK_LOGIN_UI_ACCOUNTEXTRA= "areaCode";

    // 验证码
    public static String MSDK_LOGIN_UI_VERIFYCODE= "verifyCode";

    // 是否需要验证码
    public static String MSDK_LOGIN_UI_ISNEEDVERIFY= "isNeedVerify";

    /**
     * Key for extra data passed as a JSON string.
     */
    public static String MSDK_LOGIN_UI_EXTRAJSON= "extraJson";

    // 账号类型
    public static String MSDK_LOGIN_UI_ACCOUNT_TYPE= "accountType";

    // 语言类型
    public static String MSDK_LOGIN_UI_LANGUAGE_TYPE= "langType";


    // 是否接收邮件
    public static String MSDK_LOGIN_UI_IS_RECEIVE_EMAIL= "isReceiveEmail";

}
