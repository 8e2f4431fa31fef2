package com.belmeno.mgpa.gradish;

/**
 * The advertising id (OAID) needs the MSA SDK, which this build does not have: it is "".
 */
class OaidHelper {
    static String getOaid() {
        return "";
    }
}
