package com.belmeno.tgpatask.transceivertool.constant;

/**
 * Where the game was when the SDK was initialised; sent with the task request and reported as the
 * init method.
 */
public enum SceneID {
    START("start"),
    MAIN_UI("main_ui");

    private final String sceneID;

    SceneID(String sceneID) {
        this.sceneID = sceneID;
    }

    public String getSceneID() {
        return sceneID;
    }
}
