package com.tencent.estvbc.shadow.common;

/**
 * Delivers a JSON message to the game's script.
 */
public interface IGameCaller {
    void call(String message);
}
