package com.belmeno.mgpa.gradish;

/**
 * The VMP module's number. This build has no VMP module, so init finds none and the number stays "".
 */
class VmpHelper {
    private static volatile String vmpNumber = "";

    static void init() {
        LogBridge.debug("vmp module: none, number \"" + vmpNumber + "\"");
    }

    static String getVmpNumber() {
        return vmpNumber;
    }
}
