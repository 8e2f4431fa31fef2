/*
 * Subclasses the support FileProvider unchanged, giving the SDK its own provider class.
 */
package com.tencent.gamehelper.open;

import android.support.v4.content.FileProvider;

public class CampFileProvider extends FileProvider {
}
