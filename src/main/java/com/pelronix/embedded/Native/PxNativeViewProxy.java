/*
 * Holds a page event listener and a draw listener, both set once by the constructor and returned
 * unchanged by the two getters, so the pair can be passed around as one object.
 */
package com.pelronix.embedded.Native;

import com.pelronix.embedded.IPxViewListener;
import com.pelronix.embedded.SubView.IPxViewDrawListener;

public class PxNativeViewProxy {

    private IPxViewListener mIPxViewListener;
    private IPxViewDrawListener mIPxViewDrawListener;

    public PxNativeViewProxy(IPxViewListener l, IPxViewDrawListener dl)
    {
        mIPxViewListener = l;
        mIPxViewDrawListener = dl;
    }

    public IPxViewListener getViewListener()
    {
        return this.mIPxViewListener;
    }

    public IPxViewDrawListener getDrawListener()
    {
        return this.mIPxViewDrawListener;
    }
}
