package net.lanvarel.nanoStream.streamer;

/**
 * Thrown when the stream cannot be created, set up or started. The message is the description
 * of the {@link nanoResults} code.
 */
public class NanostreamException extends Exception {
    public NanostreamException(int code, String message) {
        super(message);
    }
}
