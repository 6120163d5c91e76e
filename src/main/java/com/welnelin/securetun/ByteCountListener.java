package com.welnelin.securetun;

/** Told of the bytes a session sends and receives. */
public interface ByteCountListener {
    /**
     * Upload counts bytes the session sends; download counts bytes it receives.
     */
    void onUpload(long bytes);

    void onDownload(long bytes);
}
