/*
 * Shared audio types for sources: an encoding enum wrapping Android's AudioFormat constant, a
 * mutable format holder for encoding, sample rate and channel count, and two callback interfaces
 * through which a source hands out audio buffers with size and timestamp, and level readings in
 * dB.
 */
package net.lanvarel.nanoStream.streamer;

import android.media.AudioFormat;

import java.nio.ByteBuffer;

public abstract class NanostreamAudioSource {
    public enum AudioEncoding {
        /**
         * Only 16-bit PCM is defined; its value is the AudioFormat constant itself, so toInt can
         * be passed straight to Android audio APIs.
         */
        ENCODING_PCM_16BIT(AudioFormat.ENCODING_PCM_16BIT);                                              //encoding is PCM 16 bit int

        private int value;

        AudioEncoding(int val) {
            value = val;
        }

        public int toInt() {
            return value;
        }

        @Override
        public String toString() {
            String str;
            switch (value) {
                case AudioFormat.ENCODING_PCM_16BIT:
                    str = "PCM 16 bit";
                    break;
                default:
                    str = "unknown";
            }
            return str;
        }

    }

    /**
     * Non-static inner class, so an instance needs an enclosing NanostreamAudioSource, e.g.
     * source.new nanoAudioFormat(...).
     */
    public class nanoAudioFormat {
        private AudioEncoding mEncoding;
        private int mChannels, mSamplerate;

        public nanoAudioFormat(AudioEncoding encoding, int samplerate, int channels) {
            this.mEncoding = encoding;
            this.mSamplerate = samplerate;
            this.mChannels = channels;
        }

        public AudioEncoding getEncoding() {
            return mEncoding;
        }

        public void setEncoding(AudioEncoding encoding) {
            this.mEncoding = encoding;
        }

        public int getSamplerate() {
            return mSamplerate;
        }

        public void setSamplerate(int samplerate) {
            this.mSamplerate = samplerate;
        }

        public int getChannelCount() {
            return mChannels;
        }

        public void setChannelCount(int channels) {
            this.mChannels = channels;
        }

        @Override
        public String toString() {
            // Throws NullPointerException if the encoding was set to null.
            return "Samplerate: " + mSamplerate + " Channle count: " + mChannels + " Encoding: " + mEncoding.toString();
        }
    }

    public interface AudioBufferCallback {
        void onAudioBuffer(ByteBuffer data, int size, long timestamp);
    }

    public interface AudioLevelCallback {
        void onAudioLevel(double levelInDb);
    }
}
