/*
 * Integer codes for CampMessage.type, numbered 1 through 11, one for each kind of shared content
 * or card.
 */
package com.tencent.gamehelper.open;

public interface CampMessageType {

    int TYPE_TEXT = 1;
    int TYPE_IMAGE = 2;
    int TYPE_VIDEO = 3;
    int TYPE_LINK = 4;
    int TYPE_EQUIP = 5;

    int CampMessageShareType_WedoTeam = 6;

    int TYPE_WZ_GAME_SHARE = 7;
    int TYPE_WZ_CARD_SHARE = 8;
    int TYPE_OS_TEAM = 9;
    int TYPE_OS_CARD = 10;
    int TYPE_NGR_TEAM = 11;
}
