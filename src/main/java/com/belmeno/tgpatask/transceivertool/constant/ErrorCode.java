/*
 * Result codes shared across the tool, each with a numeric key grouped by range: negative values
 * and zero for general outcomes, the 100s for parameters and config, the 200s for HTTP, the 300s
 * for access and file rights, the 400s for status, the 500s for data parsing, the 600s for local
 * processes and the network stack, the 700s for tasks, the 800s for storage and reporting, and the
 * 900s for detection. Callers move between enum and number with getKey, getKeyStr and getByCode.
 */
package com.belmeno.tgpatask.transceivertool.constant;

public enum ErrorCode {
    NO_CALLBACK(-2),                //没有回调
    FAILED(-1),                     //未知错误
    SUCCESS(0),                     //成功

    ERROR_PARAM_TASK_INVALID(101),  //无效的任务参数
    ERROR_PARAM_REQ_INVALID(102),   //无效的请求参数

    ERROR_CONFIG_FUNC_CLOSE(103),   //功能未打开
    ERROR_CONFIG_PARAM_INVALID(104),//无效的配置参数

    ERROR_HTTP_TIMEOUT(201),        //HTTP请求超时
    ERROR_HTTP_CONNECT_TIMEOUT(202),//HTTP连接超时
    ERROR_HTTP_READ_TIMEOUT(204),   //HTTP读取数据超时
    ERROR_HTTP_UPLOAD_TIMEOUT(205), //HTTP上传文件超时

    ERROR_HTTP_RESP_NULL(206),      //HTTP结果为NULL
    ERROR_HTTP_RESP_INVALID(207),   //HTTP结果解析失败
    ERROR_HTTP_RESP_ERROR(208),     //HTTP结果错误

    ERROR_AUTH_CC(301),                 //CC 接口错误
    ERROR_AUTH_COS(302),            //COS 接口错误
    ERROR_AUTH_EXTERNAL_STORAGE(303),       //没有读取权限
    ERROR_AUTH_READ_FILE(304),      //读取文件失败
    ERROR_AUTH_WRITE_FILE(305),     //保存文件失败
    ERROR_PRIVATE_FILE(306),        //私有文件禁止访问
    ERROR_AUTH_DECRYPT(307),        //解密返回内容失败

    ERROR_STATUS_UNSUPPORT(401),    //不支持的状态码

    ERROR_DATA_DNS_PARSE(501),      //DNS 解析失败
    ERROR_DATA_INIT_PARSE(502),     //解析初始化数据失败
    ERROR_DATA_UPLOAD_PARSE(503),   //解析上传文件失败
    ERROR_DATA_INIT_INVALID(504),   //初始化数据失效

    ERROR_PROCESS_NO_CMD(600),             //本地进程命令不存在
    ERROR_PROCESS_EXECUTE_TIMEOUT(601),//本地进程执行超时
    ERROR_PROCESS_EXECUTE_READ(602),   //读取本地执行结果失败
    ERROR_PROCESS_EXECUTE_PARSE(603),  //本地执行结果解析失败
    ERROR_NETSTACK_UNSUPPORT(604),    // 本地网络协议栈不支持
    ERROR_NETENV_UNSUPPORT(605),    // 本地网络环境不支持

    ERROR_TASK_OVER_MAXIMUM(700),      //任务超过最大数量
    ERROR_TASK_FAIL_UNKNOWN(701),      //执行任务失败（未知错误）

    ERROR_SYSTEM_STORAGE(800),          //存储空间不足
    ERROR_SYSTEM_NO_FILE(801),      //文件不存在
    ERROR_SYSTEM_FILE_SIZE(802),    //文件大小超过限制
    ERROR_SYSTEM_IO(803),           //文件操作异常
    ERROR_SYSTEM_FILELIST_EMPTY(804),// 根据配置不存在需要上报的磁盘文件
    ERROR_SYSTEM_COMPRESS(805),     // 压缩失败
    ERROR_OSVERSION_UNSUPPORT(806),    // 操作系统版本不支持
    ERROR_REPORTER_UNAVAIL(807),    // 查询的上报工具包不可用
    ERROR_REPORTER_EXE_FAIL(808),   // 上报工具包执行失败
    ERROR_REPORTER_METHOD_UNSUPPORT(809), // 启用上报工具包不支持

    ERROR_DETECT_TIMEOUT(901),     // 探测超时
    ERROR_NETWORK_EXCEPTION(902),       //探测阶段网络异常或者因为配置不符合预期导致网络探测未进行
    ERROR_IP_NOT_IN_WHITELIST(903); //IP不在白名单
    /**
     * Set once by the constructor and not reassigned anywhere in this enum.
     */
    private int key;

    private ErrorCode(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    /**
     * Decimal text of the key, e.g. ERROR_HTTP_TIMEOUT gives "201".
     */
    public String getKeyStr() {
        return String.valueOf(key);
    }

    /**
     * Linear scan over values(), which builds a new array on each call. An unknown key falls back
     * to FAILED, so getByCode(999) and getByCode(-1) both return FAILED, and callers cannot tell
     * an unknown code from a real failure.
     */
    public static ErrorCode getByCode(int key) {
        for (ErrorCode value : values()) {
            if (value.getKey() == key) {
                return value;
            }
        }
        return FAILED;
    }
}
