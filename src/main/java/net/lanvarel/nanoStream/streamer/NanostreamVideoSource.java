/*
 * Base for video producers: subclasses start and stop capture, report supported frame rates,
 * resolutions and the current format, and push each frame to registered VideoFrameCallback
 * listeners as a buffer with size and timestamp. The raw encodings are NV21 and YV12, and a frame
 * without a valid time carries NO_TIME.
 */
package net.lanvarel.nanoStream.streamer;

import java.nio.ByteBuffer;
import java.util.List;

public abstract class NanostreamVideoSource {
    /**
     * Equal to Long.MIN_VALUE, far outside the range of normal timestamps, so it can mark a
     * missing time.
     */
    public static final long NO_TIME = -9223372036854775808L;             //Video frame has no valid timestamp


    public interface VideoFrameCallback {
        void onVideoFrame(ByteBuffer image, int size, long timestamp);
    }

    public enum VideoEncoding {
        VIDEO_ENCODING_RAW_NV21(0),   //encoding is NV21
        VIDEO_ENCODING_RAW_YV12(1);   //encoding is YV12

        private int value;

        VideoEncoding(int val) {
            value = val;
        }

        public int toInt() {
            return value;
        }

        @Override
        public String toString() {
            String str;
            // Switches on the stored code, not the constant: 0 gives "NV21" and 1 gives "YV12";
            // "unknown" is not reached by either of the two constants.
            switch (value) {
                case 0:
                    str = "NV21";
                    break;
                case 1:
                    str = "YV12";
                    break;
                default:
                    str = "unknown";
            }
            return str;
        }
    }

    /**
     * Non-static inner class, so creating one needs an enclosing source instance; every field
     * stays mutable through its setter.
     */
    public class VideoFormat {
        private VideoEncoding encoding;
        private int width;
        private int height;
        private float framerate;

        public VideoFormat(VideoEncoding encoding, int width, int height, float framerate) {
            this.encoding = encoding;
            this.width = width;
            this.height = height;
            this.framerate = framerate;
        }

        public VideoEncoding getEncoding() {
            return encoding;
        }

        public void setEncoding(VideoEncoding encoding) {
            this.encoding = encoding;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public float getFramerate() {
            return framerate;
        }

        public void setFramerate(float framerate) {
            this.framerate = framerate;
        }

        @Override
        public String toString() {
            // Example: NV21 at 640 by 480 and 30 fps prints "Resolution: 640x480 framerate: 30.0
            // encoding: NV21"; a null encoding throws NullPointerException.
            return "Resolution: " + width + "x" + height + " framerate: " + framerate + " encoding: " + encoding.toString();
        }
    }

    public abstract void startVideoSource();

    public abstract void stopVideoSource();

    public abstract void release();

    public abstract List<Integer> getSupportedFramerates();

    public abstract Resolution[] getSupportedResolutions();

    public abstract VideoFormat getVideoFormat();

    public abstract void addVideoFrameCallback(VideoFrameCallback frameCallback);

    public abstract void removeVideoFrameCallback(VideoFrameCallback frameCallback);
}
