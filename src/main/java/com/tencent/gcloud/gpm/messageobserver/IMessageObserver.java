/*
 * Receiver of one string per call; GeneralObserver is one implementation.
 */
package com.tencent.gcloud.gpm.messageobserver;

public interface IMessageObserver {
    void onMessage(String message);
}
