/*
 * Serves as a FileDeleteTask completion callback that keeps the service and path it was built
 * with, and ignores the result.
 */
package com.mivorio.dev476632.app636535;

final class MergeDeleteCallback implements FileDeleteTask.FileDeleteCallback {
    final AudioCacheService service;
    /**
     * AudioCacheService passes an absolute file path here, not a bare file name.
     */
    final String filename;

    MergeDeleteCallback(AudioCacheService service, String filename) {
        this.service = service;
        this.filename = filename;
    }

    @Override
    public void onComplete(boolean result) {

    }
}
