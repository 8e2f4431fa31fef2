package com.pelronix.embedded;

/**
 * Log groups. The ordinal is sent to native and used as a bit in PxLog's group mask, and native
 * sends 0/1/2 for Core/Script/Jni, so the order is fixed.
 */
public enum EPxLogGroupType {
    EPxLogGroupCore,
    EPxLogGroupScript,
    EPxLogGroupJni,
    EPxLogGroupJava
}
