package com.jalriro.download.api;

import java.io.File;

/**
 * The outcome of a merge: on success the merged file in app storage, which the caller copies to
 * the task's folder.
 */
public final class MergeResult {
    public boolean success;
    /**
     * Lies in app storage, not in the task's folder.
     */
    public File targetFile;
    public String message;

    public MergeResult(boolean success, File targetFile, String message) {
        this.success = success;
        this.targetFile = targetFile;
        this.message = message;
    }
}
