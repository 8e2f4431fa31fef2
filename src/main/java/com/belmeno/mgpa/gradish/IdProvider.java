package com.belmeno.mgpa.gradish;

/**
 * The device ids mgpa reports: the TDM uid (by reflection, "" without TDM) and the xid, which
 * this build does not assign ("").
 */
class IdProvider {
    static String getUid() {
        try {
            Class<?> tdmClass = Class.forName("com.minomex.tdm.MinoMex");
            Object tdm = tdmClass.getMethod("getInstance").invoke(null);
            return String.valueOf(tdmClass.getMethod("getTDMUID").invoke(tdm));
        } catch (Throwable t) {
            return "";
        }
    }

    static String getXid() {
        return "";
    }
}
