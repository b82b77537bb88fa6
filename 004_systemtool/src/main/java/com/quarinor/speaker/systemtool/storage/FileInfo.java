/*
 * Pairs a file or folder with a size measured earlier; both values are fixed at construction and
 * are only read back.
 */
package com.quarinor.speaker.systemtool.storage;

import java.io.File;

/**
 * A file or folder with the size it was measured at.
 */
public class FileInfo {
    private final File mFile;
    private final long mSize;

    public FileInfo(File file, long size) {
        mFile = file;
        mSize = size;
    }

    public File getFile() {
        return mFile;
    }

    public long getSize() {
        return mSize;
    }
}
