package net.lanvarel.nanoStream.streamer;

/**
 * Thrown when camera capabilities are loaded while a camera is already open.
 */
public class CameraAlreadyInUseException extends Exception {
    public CameraAlreadyInUseException(String message) {
        super(message);
    }
}
