package com.bellarix.dangdutevie;

/**
 * Listener for deleting a merged cache file; keeps the service and the deleted path.
 */
final class DeleteCompletionListener implements FileDeleter.DeleteResultListener {

    final String path;
    final AudioCacheService service;

    DeleteCompletionListener(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    // the merged cache file is removed silently; the result is ignored
    @Override
    public void onFinished(boolean success) {
    }
}
