/*
 * Holds a file's handle, last-modified time in ms and length, read once at construction. Its
 * natural order is oldest first, while TransferFileV2Task sorts newest first with its own
 * comparator.
 */
package com.belmeno.tgpatask.transceivertool.command.transferfile;

import java.io.File;
import java.util.ArrayList;

class UploadFileInfo implements Comparable<UploadFileInfo> {
    public File fileHandle;
    public long modifyTime; ///< 文件更改时间
    public long fileSize;

    UploadFileInfo(File fileHandle) {
        this.fileHandle = fileHandle;
        this.modifyTime = fileHandle.lastModified();    //ms
        this.fileSize = fileHandle.length();
    }

    @Override
    public int compareTo(UploadFileInfo o) {
        return Long.compare(this.modifyTime, o.modifyTime);
    }

    /**
     * Joins file names, each followed by ";", for logging. An empty list gives "".
     */
    public static String getAllFileName(ArrayList<UploadFileInfo> fileList) {
        StringBuilder fileNameBuilder = new StringBuilder();
        for (UploadFileInfo item : fileList) {
            fileNameBuilder.append(item.fileHandle.getName());
            fileNameBuilder.append(";");
        }

        return fileNameBuilder.toString();
    }
}
