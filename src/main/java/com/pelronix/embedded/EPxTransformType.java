package com.pelronix.embedded;

/**
 * Kind of a page's transform event, by the ordinal native sends with its x and y.
 */
public enum EPxTransformType {
    EPxTransformTypeMove,
    EPxTransformTypeResize
}
