package com.syrotro.gcloud.msdk.popup.network.bean;

/**
 * A popup server reply, read from and written as JSON.
 */
public interface IJsonHandler {
    void parse(String jsonString);

    String stringify();
}
