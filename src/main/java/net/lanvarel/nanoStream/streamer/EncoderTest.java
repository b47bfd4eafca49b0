package net.lanvarel.nanoStream.streamer;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * Finds the encoder quirks of this device. A grey test frame with known chroma goes through the
 * H.264 encoder and back through the decoder. If the chroma comes back reversed, the planes must
 * be swapped (flag 1); if it only comes back when the chroma planes start on 2048-byte
 * boundaries, they must be aligned (flag 2).
 */
class EncoderTest {
    private static final String TAG = "EncoderTest";
    private static final String VIDEO_MIME_TYPE = "video/avc";

    private static final int TEST_Y = 128, TEST_U = 64, TEST_V = 192;
    private static final int TOLERANCE = 24;
    private static final long TIMEOUT_US = 10000;
    private static final int MAX_FRAMES = 30;
    private static final int MAX_LOOPS = 500;

    private static final int RESULT_FAILED = -1;     // no frame came through at all
    private static final int RESULT_OK = 0;          // chroma came back as written
    private static final int RESULT_SWAPPED = 1;     // U and V came back exchanged
    private static final int RESULT_BROKEN = 2;      // chroma came back as neither

    /**
     * Same order as VideoEncoder, so the test runs with the format the encoder will use.
     */
    private static final int[] PREFERRED_COLOR_FORMATS = { MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar, MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar };

    private boolean testIsValid = false;
    private DeviceProperties deviceProperties = null;

    /**
     * Runs the test at the given size. Afterwards getTestIsValid tells whether a result was found.
     */
    public void start(int width, int height) {
        testIsValid = false;
        deviceProperties = null;

        int flags = 0;
        int result = roundTrip(width, height, false);
        if (result == RESULT_BROKEN) {
            result = roundTrip(width, height, true);
            flags |= 2;
        }
        if (result == RESULT_SWAPPED) {
            flags |= 1;
        } else if (result != RESULT_OK) {
            Logging.log(Logging.LogLevel.ERROR, TAG, "Encoder test gave no result");
            return;
        }

        deviceProperties = new DeviceProperties(flags);
        testIsValid = true;
        Logging.log(Logging.LogLevel.INFO, TAG, "Encoder test flags: " + flags);
    }

    public boolean getTestIsValid() {
        return testIsValid;
    }

    public DeviceProperties getDeviceProperties() {
        return deviceProperties;
    }

    private int roundTrip(int width, int height, boolean alignPlanes) {
        MediaCodec encoder = null;
        MediaCodec decoder = null;
        try {
            // The encoder is chosen as VideoEncoder chooses it: the first video/avc encoder other
            // than OMX.google.h264.encoder, with the first preferred color format it lists.
            String encoderName = null;
            int colorFormat = 0;
            for (int i = 0; i < MediaCodecList.getCodecCount() && encoderName == null; i++) {
                MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
                if (!codecInfo.isEncoder() || codecInfo.getName().equals("OMX.google.h264.encoder"))
                    continue;
                for (String type : codecInfo.getSupportedTypes()) {
                    if (!type.equals(VIDEO_MIME_TYPE))
                        continue;
                    encoderName = codecInfo.getName();
                    int[] formats = codecInfo.getCapabilitiesForType(VIDEO_MIME_TYPE).colorFormats;
                    for (int preferred : PREFERRED_COLOR_FORMATS) {
                        for (int format : formats) {
                            if (format == preferred && colorFormat == 0)
                                colorFormat = format;
                        }
                    }
                    break;
                }
            }
            if (colorFormat == 0)
                colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;

            MediaFormat format = MediaFormat.createVideoFormat(VIDEO_MIME_TYPE, width, height);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 1000000);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);

            encoder = encoderName != null ? MediaCodec.createByCodecName(encoderName) : MediaCodec.createEncoderByType(VIDEO_MIME_TYPE);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            decoder = MediaCodec.createDecoderByType(VIDEO_MIME_TYPE);
            boolean decoderStarted = false;

            byte[] frame = testFrame(width, height, colorFormat, alignPlanes);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            MediaCodec.BufferInfo decodedInfo = new MediaCodec.BufferInfo();
            int framesQueued = 0;

            // The same frame is fed until the decoder hands back its first picture.
            for (int loop = 0; loop < MAX_LOOPS; loop++) {
                if (framesQueued < MAX_FRAMES) {
                    int inputId = encoder.dequeueInputBuffer(TIMEOUT_US);
                    if (inputId >= 0) {
                        ByteBuffer input = encoder.getInputBuffer(inputId);
                        input.clear();
                        input.put(frame, 0, Math.min(frame.length, input.capacity()));
                        encoder.queueInputBuffer(inputId, 0, input.position(), framesQueued * 1000000L / 15, 0);
                        framesQueued++;
                    }
                }

                int outputId = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outputId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED && !decoderStarted) {
                    // The new format carries the parameter sets, so the decoder needs no config
                    // buffers of its own.
                    decoder.configure(encoder.getOutputFormat(), null, null, 0);
                    decoder.start();
                    decoderStarted = true;
                } else if (outputId >= 0) {
                    boolean isConfig = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                    if (decoderStarted && !isConfig && info.size > 0) {
                        int decoderInputId = decoder.dequeueInputBuffer(TIMEOUT_US * 10);
                        if (decoderInputId >= 0) {
                            ByteBuffer encoded = encoder.getOutputBuffer(outputId);
                            encoded.position(info.offset);
                            encoded.limit(info.offset + info.size);
                            ByteBuffer decoderInput = decoder.getInputBuffer(decoderInputId);
                            decoderInput.clear();
                            decoderInput.put(encoded);
                            decoder.queueInputBuffer(decoderInputId, 0, info.size, info.presentationTimeUs, 0);
                        }
                    }
                    encoder.releaseOutputBuffer(outputId, false);
                }

                if (decoderStarted) {
                    int decodedId = decoder.dequeueOutputBuffer(decodedInfo, TIMEOUT_US);
                    if (decodedId >= 0) {
                        int result = judge(decoder.getOutputImage(decodedId), width, height);
                        decoder.releaseOutputBuffer(decodedId, false);
                        return result;
                    }
                }
            }
            return RESULT_FAILED;
        } catch (Exception e) {
            Logging.log(Logging.LogLevel.ERROR, TAG, "Encoder test failed", e);
            return RESULT_FAILED;
        } finally {
            if (encoder != null) {
                try {
                    encoder.stop();
                } catch (Exception e) {
                }
                encoder.release();
            }
            if (decoder != null) {
                try {
                    decoder.stop();
                } catch (Exception e) {
                }
                decoder.release();
            }
        }
    }

    /**
     * A flat frame in the encoder's own layout: U before V, as the format defines. With
     * alignPlanes each chroma plane starts on a 2048-byte boundary, as VideoEncoder writes it for
     * flag 2.
     */
    private byte[] testFrame(int width, int height, int colorFormat, boolean alignPlanes) {
        int sizeY = width * height;
        int sizeU = sizeY / 4;
        int paddingUV = alignPlanes ? (2048 - (sizeY % 2048)) & (2048 - 1) : 0;
        int paddingUV_YUV = alignPlanes ? (2048 - ((sizeY + paddingUV + sizeU) % 2048)) & (2048 - 1) : 0;

        byte[] frame = new byte[sizeY + paddingUV + sizeU + paddingUV_YUV + sizeU];
        for (int i = 0; i < sizeY; i++)
            frame[i] = (byte) TEST_Y;

        int posU = sizeY + paddingUV;
        boolean isPlanar = colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar || colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar;
        if (isPlanar) {
            int posV = posU + sizeU + paddingUV_YUV;
            for (int i = 0; i < sizeU; i++) {
                frame[posU + i] = (byte) TEST_U;
                frame[posV + i] = (byte) TEST_V;
            }
        } else {
            for (int i = 0; i < sizeU; i++) {
                frame[posU + 2 * i] = (byte) TEST_U;
                frame[posU + 2 * i + 1] = (byte) TEST_V;
            }
        }
        return frame;
    }

    /**
     * Reads one chroma sample from the middle of the decoded picture. Image planes are always Y,
     * U, V, whatever the decoder's own layout.
     */
    private int judge(Image image, int width, int height) {
        if (image == null)
            return RESULT_FAILED;
        Image.Plane[] planes = image.getPlanes();
        int u = sample(planes[1], width / 4, height / 4);
        int v = sample(planes[2], width / 4, height / 4);
        image.close();
        Logging.log(Logging.LogLevel.DEBUG, TAG, "Decoded chroma U: " + u + " V: " + v);

        if (Math.abs(u - TEST_U) < TOLERANCE && Math.abs(v - TEST_V) < TOLERANCE)
            return RESULT_OK;
        if (Math.abs(u - TEST_V) < TOLERANCE && Math.abs(v - TEST_U) < TOLERANCE)
            return RESULT_SWAPPED;
        return RESULT_BROKEN;
    }

    private int sample(Image.Plane plane, int x, int y) {
        ByteBuffer buffer = plane.getBuffer();
        return buffer.get(y * plane.getRowStride() + x * plane.getPixelStride()) & 0xff;
    }
}
