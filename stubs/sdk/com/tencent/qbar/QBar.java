package com.tencent.qbar;

/**
 * Stand-in for the QBar code scanner library: only the result type that the scan screen reads.
 */
public class QBar {

    /** One decoded code: its text. */
    public static class QBarResult {
        public String data;

        public QBarResult(String data) {
            this.data = data;
        }
    }
}
