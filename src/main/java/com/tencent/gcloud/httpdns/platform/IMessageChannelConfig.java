package com.tencent.gcloud.httpdns.platform;

/**
 * Where Platform delivers messages: the class whose static String methods receive them, and the
 * Unity game object that does under Unity.
 */
public interface IMessageChannelConfig {
    Class<?> getJniClass();

    String getUnityGameObjectName();
}
