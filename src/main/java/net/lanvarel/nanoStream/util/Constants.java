package net.lanvarel.nanoStream.util;

/**
 * <h1>nanoStream::Constants</h1>
 *
 * Constants <br>
 * <br>
 * Static constants <br>
 */
public class Constants {
	/**
	 * AUDIO_BITRATE_FACTOR
	 *
	 * Factor applied to audio bitrate values.
	 */
	public static final int AUDIO_BITRATE_FACTOR = 1000;
}
