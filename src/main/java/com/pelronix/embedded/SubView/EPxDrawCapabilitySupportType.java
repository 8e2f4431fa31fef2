package com.pelronix.embedded.SubView;

/**
 * Optional drawing capabilities native asks about, by ordinal: slots and canvases, which the
 * Android canvas does not draw (PxCanvas.EPxDrawCMD_DrawSlot and EPxDrawCMD_DrawCanvas).
 */
public enum EPxDrawCapabilitySupportType {
    EPxDrawCapabilitySupportTypeSlot,
    EPxDrawCapabilitySupportTypeCanvas
}
