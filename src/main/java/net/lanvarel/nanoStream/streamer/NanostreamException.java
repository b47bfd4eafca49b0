package net.lanvarel.nanoStream.streamer;

/**
 * Thrown when the stream cannot be created, set up or started. The code is one of the
 * {@link nanoResults} constants and the message its description.
 */
public class NanostreamException extends Exception {
    private int m_code;

    public NanostreamException(int code, String message) {
        super(message);
        this.m_code = code;
    }

    public int getCode() {
        return m_code;
    }
}
