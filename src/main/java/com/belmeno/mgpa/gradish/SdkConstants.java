/*
 * Holds the tag string "MGPA" shared within this package.
 */
package com.belmeno.mgpa.gradish;

class SdkConstants {
    static final String TAG = "MGPA";
}
