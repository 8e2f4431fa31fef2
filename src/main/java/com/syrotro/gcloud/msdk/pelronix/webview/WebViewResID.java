/*
 * Looks up, by name, the ids of the browser screen's layout, views, dimensions, animations,
 * colours and string in the app package, and keeps them in static fields. init must run before any
 * field is read. Until then each field is 0, the same value getIdentifier gives for a missing
 * name, so a missing resource only shows up when its id is used.
 */
package com.syrotro.gcloud.msdk.pelronix.webview;

import android.content.Context;

/**
 * The resource ids of the in-app browser screen, found by name in the app package (0 when absent).
 */
public class WebViewResID {
    public static int layout_webview_activity;
    /**
     * Several field names differ from their resource names; for example, playout holds
     * msdk_webview_parent and backUnclickable holds msdk_webview_back_disabled.
     */
    public static int webview, playout, webTitle, titleBar, toolbar, back, backUnclickable, forward,
            forwardUnclickable, refresh, stop, return_app, more, land_more, openByBrowser;
    /**
     * These and the anim, color and string fields hold resource ids, not values; callers resolve
     * them through Resources.
     */
    public static int dimen_fling_limit_x, dimen_fling_limit_y, dimen_titlebar_height;
    public static int anim_toolbar_hide, anim_toolbar_show, anim_titlebar_hide, anim_titlebar_show;
    public static int color_toolbar_visible, color_toolbar_invisible;
    public static int str_upload_file_title;

    /**
     * Each call looks every name up again and overwrites all fields. The names are fixed, so
     * repeated calls against the same package give the same ids.
     */
    public static void init(Context context) {
        layout_webview_activity = id(context, "msdk_webview_activity", "layout");
        webview = id(context, "msdk_webview", "id");
        playout = id(context, "msdk_webview_parent", "id");
        webTitle = id(context, "msdk_webview_title", "id");
        titleBar = id(context, "msdk_webview_title_bar", "id");
        toolbar = id(context, "msdk_webview_tool_bar", "id");
        back = id(context, "msdk_webview_back", "id");
        backUnclickable = id(context, "msdk_webview_back_disabled", "id");
        forward = id(context, "msdk_webview_forward", "id");
        forwardUnclickable = id(context, "msdk_webview_forward_disabled", "id");
        refresh = id(context, "msdk_webview_refresh", "id");
        stop = id(context, "msdk_webview_stop", "id");
        return_app = id(context, "msdk_webview_return_app", "id");
        more = id(context, "msdk_webview_more", "id");
        land_more = id(context, "msdk_webview_land_more", "id");
        openByBrowser = id(context, "msdk_webview_open_browser", "id");
        dimen_fling_limit_x = id(context, "msdk_webview_fling_limit_x", "dimen");
        dimen_fling_limit_y = id(context, "msdk_webview_fling_limit_y", "dimen");
        dimen_titlebar_height = id(context, "msdk_webview_titlebar_height", "dimen");
        anim_toolbar_hide = id(context, "msdk_webview_toolbar_hide", "anim");
        anim_toolbar_show = id(context, "msdk_webview_toolbar_show", "anim");
        anim_titlebar_hide = id(context, "msdk_webview_titlebar_hide", "anim");
        anim_titlebar_show = id(context, "msdk_webview_titlebar_show", "anim");
        color_toolbar_visible = id(context, "msdk_webview_toolbar_visible", "color");
        color_toolbar_invisible = id(context, "msdk_webview_toolbar_invisible", "color");
        str_upload_file_title = id(context, "msdk_webview_upload_file_title", "string");
    }

    /**
     * getIdentifier searches by name and type, which is slower than a generated R field; that is
     * why init caches the results.
     */
    private static int id(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
