/*
 * Shared string constants: the camp router scheme prefix, a redirect page URL, and the keys and
 * separators used when building query parameters.
 */
package com.tencent.gamehelper.open;

public interface Constant {

    /**
     * checkParameters requires an openCamp schema to start with this prefix and to be longer than
     * it.
     */
    String CAMP_ROUTER_PREFIX = "smobagamehelper://";
    String MIDDLE_PAGE_URL = "https://camp.qq.com/h5/webdist/redirect-app/index.html";
    String THUMB = "thumb";
    String TITLE = "title";
    String SCENE = "scene";
    String DESCRIPTION = "description";
    String TYPE = "type";
    String AVAILABLE_STORAGE = "available_storage";
    String TOTAL_STORAGE = "total_storage";
    String GAME_DISK_SIZE = "game_disk_size";
    String GAME_DISK_SIZE_JSON = "gameDiskSize";
    String EXT = "ext";
    String SIGN = "sign";
    String OA_ID = "oaid";
    String UID = "uid";
    String CA_CHANNEL = "ca_channel";
    String CA_DATA = "ca_data";
    String CA_SCENE = "ca_scene";
    String CA_APP_ID = "ca_appId";
    String CA_SUB1 = "ca_sub1";
    String CA_SUB2 = "ca_sub2";
    String CA_SUB3 = "ca_sub3";
    String CA_TIME = "ca_time";
    String CA_SCHEMA = "ca_schema";
    String PATH = "path";
    String EXTRA = "extra";
    String IMAGE_DATA = "imageData";
    String THUMB_DATA = "thumbData";
    /**
     * Separators for assembling a query string, as in ?key=value&key=value.
     */
    String QUESTION_MARK = "?";
    String AND = "&";
    String EQUAL = "=";
    String INSTALL_CAMP = "install_camp";
}
