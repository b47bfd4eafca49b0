package net.lanvarel.nanoStream.streamer;

/**
 * Receives a snapshot of the streamed video as a Base64 JPEG, on a background thread.
 */
public interface SnapshotCallback {
    void onSuccess(String base64Image);
}
