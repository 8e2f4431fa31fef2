/*
 * Holds one tab's display data in public mutable fields, all set by the single constructor.
 * isRedPotVisible is a boxed Boolean, so unlike the int tab_type it can hold null.
 */
package com.tencent.estvbc.shadow.common;

public class TabBean {
    public String name;
    public String id;
    public String tabid;
    public String url;
    public String icon;
    public String act_icon;
    public int tab_type;
    public Boolean isRedPotVisible;

    public TabBean(String name, String id, String tabid, String url, String icon, String act_icon, int tab_type, Boolean isRedPotVisible) {
        this.name = name;
        this.id = id;
        this.tabid = tabid;
        this.url = url;
        this.icon = icon;
        this.act_icon = act_icon;
        this.tab_type = tab_type;
        this.isRedPotVisible = isRedPotVisible;
    }
}
