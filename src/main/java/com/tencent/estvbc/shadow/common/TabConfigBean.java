package com.tencent.estvbc.shadow.common;

import java.util.List;

/**
 * Payload of the tab list reply.
 */
public class TabConfigBean {
    public List<EntryTab> product_tab_list;

    public static class EntryTab {
        public String product_id;
        public int product_type;
        public int h5_switch;

        @Override
        public String toString() {
            return "EntryTab{product_id=" + product_id + ", product_type=" + product_type + ", h5_switch=" + h5_switch + "}";
        }
    }

    @Override
    public String toString() {
        return "TabConfigBean{product_tab_list=" + product_tab_list + "}";
    }
}
