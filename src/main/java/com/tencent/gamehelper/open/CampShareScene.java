/*
 * Share scene codes, each a distinct power of two from 1 to 16.
 */
package com.tencent.gamehelper.open;

public interface CampShareScene {
    int SCENE_MOMENT = 1;
    int SCENE_BBS = 2;
    int SCENE_CHAT = 4;
    int SCENE_GROUP = 8;

    int SCENE_X_GROUP = 16;
}
