package com.minomex.callback;

/**
 * Receives the result of a TDM bridge request: the request key, its code (0 ok) and its value or
 * error text.
 */
public interface TDMBridgeCallback {
    void OnResult(String key, int code, String value);
}
