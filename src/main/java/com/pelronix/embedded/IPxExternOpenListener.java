package com.pelronix.embedded;

/**
 * Told by whoever handled an external open request whether the new page or VM opened, and its id.
 */
public interface IPxExternOpenListener {
    void OnOpened(int nPxId, int nNewId, boolean bSuccess);
}
