package com.pelronix.embedded;

/**
 * Log levels. Native sends 0..3 for Log/Warn/Error/Debug, and the ordinal is sent back to native
 * and used as a bit in PxLog's level mask, so the order is fixed.
 */
public enum EPxLogLevelType {
    EPxLogLevelLog,
    EPxLogLevelWarn,
    EPxLogLevelError,
    EPxLogLevelDebug
}
