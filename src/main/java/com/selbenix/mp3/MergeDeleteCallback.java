/*
 * Completion callback for deleting a merged cache file; it keeps the service and path but ignores
 * the result.
 */
package com.selbenix.mp3;

final class MergeDeleteCallback implements FileDeleteTask.DeleteCallback {
    final AudioCacheService service;
    final String path;

    MergeDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onComplete(boolean result) {
    }
}
