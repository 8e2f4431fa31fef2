package com.pelronix.entrylite;

/**
 * Stand-in for the PixUI EntryLite module's listener: the result of each page it opens, as JSON
 * {"code": n} (0 when the page is shown).
 */
public interface IPxEntryLiteListener {
    void OnResult(int requestId, String json);
}
