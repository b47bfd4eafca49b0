/*
 * Turns periodic RTMP statistics events into video bitrate, audio bitrate and frame rate
 * recommendations for a stream encoder. GetRecommendedBitrate keeps running averages of
 * output-buffer fill and measured output bitrate across calls. On every fifth sample, or sooner on
 * a fill spike, it raises or lowers the last recommended video bitrate within the settings' limits
 * and may ask for a buffer flush. GetRecommendedFramerate scales the desired frame rate from a
 * bitrate recommendation, and Reset clears the averaging state; a return of 0 means no
 * recommendation.
 */
package net.lanvarel.nanoStream.streamer;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class AdaptiveBitrateControl {

    /**
     * Average buffer fill fraction (5%) below which the video bitrate may be raised.
     */
    private final double LIMIT_BITRATE_INC = 0.05;
    private final double LIMIT_BITRATE_DEC = 0.1;
    /**
     * Both branches steer toward this target: a raise adds current*(0.075 - average) and a cut
     * subtracts current*(average - 0.075).
     */
    private final double DESIRED_BUFFER_FILLNESS = 0.075; // desired buffer fillness as a fraction of the buffer size
    private final int NUM_SAMPLES_USED = 5; // for smooth buffer fillness reporting

    /**
     * Frame rate scaling starts below min(configured video bitrate, 500000); at or above that
     * point the desired rate is kept.
     */
    private final int FRAME_RATE_SCALE_MAX_BITRATE = 500000;

    private AdaptiveBitrateControlSettings m_settings;

    /**
     * Position 1..5 within the current evaluation window; it wraps back to 1 on the call after it
     * reaches NUM_SAMPLES_USED.
     */
    private int m_SampleCount;
    /**
     * Despite the name, this and m_OutputBitrateSum are running averages that move 1/8 of the way
     * toward each new sample.
     */
    private double m_BufferFillnessSum;
    private double m_OutputBitrateSum;

    /**
     * Highest video output bitrate seen; it starts at the configured video bitrate and damps
     * raises once the recommendation goes above it.
     */
    private int m_MaxAchievedOutputBitrate;
    private int m_VideoBitrate;
    private int m_AudioBitrate;
    private int m_desiredFramerate;
    private int m_framerateLast;
    /**
     * Last recommended video bitrate; each evaluation starts from this, not from the configured
     * m_VideoBitrate.
     */
    private int m_VideoBitrateLast;
    private long m_AccumulatedBitrate;
    private int m_InvokeCount;
    /**
     * Set by a large cut in GetRecommendedBitrate and cleared at the start of every call, so it
     * reflects only the latest call.
     */
    private boolean m_FlushBuffer;
    private double m_sampleFillness;

    public AdaptiveBitrateControl(AdaptiveBitrateControlSettings settings, int videoBitrate,
                                  int audioBitrate, int desiredFramerate) {
        Reset(settings, videoBitrate, audioBitrate, desiredFramerate);
    }

    /**
     * Replaces the settings and restarts the averaging from the base bitrates and frame rate
     * stored by the last full Reset, so the next recommendation starts again from the configured
     * video bitrate.
     */
    public void Reset(AdaptiveBitrateControlSettings settings) {
        m_settings = settings;

        m_SampleCount = 0;
        m_BufferFillnessSum = 0.0;
        m_OutputBitrateSum = 0.0;

        m_MaxAchievedOutputBitrate = m_VideoBitrate;
        m_VideoBitrateLast = m_VideoBitrate;
        m_AccumulatedBitrate = 0;
        m_InvokeCount = 0;
        m_FlushBuffer = false;
        m_sampleFillness = 0.0;
        m_framerateLast = m_desiredFramerate;
    }

    /**
     * Full reset used by the constructor: stores new base bitrates and frame rate, then clears
     * every running average and counter.
     */
    public void Reset(AdaptiveBitrateControlSettings settings, int videoBitrate, int audioBitrate,
                      int desiredFramerate) {
        m_settings = settings;

        m_SampleCount = 0;
        m_BufferFillnessSum = 0.0;
        m_OutputBitrateSum = 0.0;

        m_MaxAchievedOutputBitrate = videoBitrate;
        m_VideoBitrateLast = videoBitrate;
        m_VideoBitrate = videoBitrate;
        m_AudioBitrate = audioBitrate;
        m_AccumulatedBitrate = 0;
        m_InvokeCount = 0;
        m_FlushBuffer = false;
        m_sampleFillness = 0.0;
        m_desiredFramerate = desiredFramerate;
        m_framerateLast = m_desiredFramerate;
    }

    /**
     * Read this after GetRecommendedBitrate for the same event, because the next call clears it.
     */
    public boolean GetFlushBuffer() {
        return m_FlushBuffer;
    }

    /**
     * Returns 32000 when the event's measured output bitrate (param 3) is below 300000, otherwise
     * 64000. It returns 0 when settings or event is null, the event is not RTMP statistics, or the
     * mode is none of the three listed.
     */
    public int GetRecommendedAudioBitrate(NanostreamEvent event) {
        int recommended_audio_bitrate = 0;

        if (m_settings != null && event != null) {

            if (event.GetType() == NanostreamEvent.TYPE_RTMP_STATISTICS) {

                if (event.GetCode() == NanostreamEvent.CODE_RTMP_STATISTICS) {

                    if (m_settings.GetMode() == AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.QUALITY_DEGRADE ||
                            m_settings.GetMode() == AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.QUALITY_DEGRADE_AND_FRAME_DROP ||
                            m_settings.GetMode() == AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.FRAME_DROP) {

                        final long BITRATE_LOW_THRESHOLD = 300000;
                        final long SAMPLE_BITRATE = event.GetParam3();

                        if (SAMPLE_BITRATE < BITRATE_LOW_THRESHOLD) {
                            recommended_audio_bitrate = 32000;
                        } else {
                            recommended_audio_bitrate = 64000;
                        }
                    }
                }
            }
        }

        return recommended_audio_bitrate;
    }

    /**
     * Feeds one statistics sample into the averages and returns a new video bitrate on evaluation
     * samples. It returns 0 on other samples, when neither the raise nor the cut branch applies,
     * or when the event or mode does not qualify.
     */
    public int GetRecommendedBitrate(NanostreamEvent event) {
        int recommended_bitrate = 0;

        m_FlushBuffer = false;

        m_sampleFillness = 0.0;

        if (m_settings != null && event != null) {

            if (event.GetType() == NanostreamEvent.TYPE_RTMP_STATISTICS) {

                if (event.GetCode() == NanostreamEvent.CODE_RTMP_STATISTICS) {

                    if (m_settings.GetMode() == AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.QUALITY_DEGRADE ||
                            m_settings.GetMode() == AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.QUALITY_DEGRADE_AND_FRAME_DROP ||
                            m_settings.GetMode() == AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.FRAME_DROP) {

                        // The event params are read as buffer size, current buffer fill and
                        // measured output bitrate.
                        long output_buffer_size = event.GetParam1();
                        long output_buffer_fillness = event.GetParam2();
                        long output_bitrate = event.GetParam3();

                        // smooth buffer fillness with a couple of samples
                        if (this.m_SampleCount == NUM_SAMPLES_USED) {
                            this.m_SampleCount = 0;
                        }

                        // The wrap happens before the increment, so the evaluation check below
                        // sees 5 exactly once per window.
                        this.m_SampleCount++;

                        // current sample fillness
                        if (output_buffer_size < 1) {
                            // A buffer size below 1 counts as 0% fill, which avoids dividing by
                            // zero.
                            m_sampleFillness = 0.0;
                        } else {
                            m_sampleFillness = (double) output_buffer_fillness / output_buffer_size;
                        }

                        // smooth fillness and output bitrate as running averages

                        m_sampleFillness = m_sampleFillness - m_BufferFillnessSum;
                        // m_sampleFillness now holds this sample's deviation from the old average,
                        // and the later 0.20 and 0.05 checks compare that deviation, not the raw
                        // fill. Example: average 0.04 and sample 0.12 give a deviation of 0.08 and
                        // a new average of 0.04 + 0.01 = 0.05.
                        m_BufferFillnessSum += (m_sampleFillness / 8);

                        double diff = output_bitrate - m_OutputBitrateSum;

                        m_AccumulatedBitrate += output_bitrate;
                        // Same 1/8-weight average for output bitrate: an average of 800000 and a
                        // sample of 880000 move the average to 810000.
                        m_OutputBitrateSum += (diff / 8);

                        m_InvokeCount++;

                        // evaluate every NUM_SAMPLES_USED samples, or at once if the buffer is over 20% full
                        if (this.m_SampleCount == NUM_SAMPLES_USED || m_sampleFillness > 0.20) {

                            // Evaluation is reached on the fifth sample of a window, or earlier
                            // when a sample sits more than 0.20 above the average fill.
                            double percent_filled = m_BufferFillnessSum;
                            // Audio is subtracted to estimate the video share of the output,
                            // floored at 0.
                            double output_bitrate_video = m_OutputBitrateSum - m_AudioBitrate;

                            if (output_bitrate_video < 0.0) {
                                output_bitrate_video = 0.0;
                            }

                            int current_bitrate = this.m_VideoBitrateLast;

                            // Raise only when the average fill is under 5%, the last
                            // recommendation is below the maximum, and the latest sample is no
                            // more than 0.05 above the average.
                            if ((percent_filled < LIMIT_BITRATE_INC && current_bitrate < m_settings.GetMaximumBitrate()) && m_sampleFillness < 0.05) {

                                // choose linear factor based on max achieved bitrate
                                int bitrate_add = (int) (current_bitrate * (DESIRED_BUFFER_FILLNESS - percent_filled));
                                int new_bitrate = current_bitrate;

                                if (output_bitrate_video > m_MaxAchievedOutputBitrate) {
                                    m_MaxAchievedOutputBitrate = (int) output_bitrate_video;
                                }

                                // Damping factor (current/maxAchieved)^10, clamped so that it
                                // never boosts a raise. Example: 1100000 over a max of 1000000
                                // gives 1.1^10 ≈ 2.59, so the raise is multiplied by about 0.39;
                                // at or below the max the factor is 1.
                                double factor = Math.pow((double) current_bitrate / m_MaxAchievedOutputBitrate, 10.0);

                                if (factor < 1.0) {
                                    factor = 1.0;
                                } else {
                                    factor = 1.0 / factor;
                                }

                                // Example: current 1000000 with an average fill of 0.02 gives
                                // bitrate_add = 55000, which is then scaled by the factor;
                                // additions under 50 are applied unscaled.
                                if (bitrate_add < 50) {
                                    new_bitrate += bitrate_add;
                                } else {
                                    new_bitrate += (int) (bitrate_add * factor);
                                }

                                if (new_bitrate > m_settings.GetMaximumBitrate()) {
                                    new_bitrate = m_settings.GetMaximumBitrate();
                                }

                                recommended_bitrate = new_bitrate;
                                m_VideoBitrateLast = new_bitrate;
                            } else if (percent_filled > 0.10) {

                                // Cut in proportion to how far the average is above the 0.075
                                // target: current 1000000 at an average of 0.15 gives 925000.
                                int new_bitrate = (int) (current_bitrate - (current_bitrate * (percent_filled - DESIRED_BUFFER_FILLNESS)));

                                // A higher measured output raises the max. If the max still equals
                                // the configured bitrate and the output is lower, the max drops to
                                // the measured output, so later raises are damped against it.
                                if (output_bitrate_video > m_MaxAchievedOutputBitrate) {
                                    m_MaxAchievedOutputBitrate = (int) output_bitrate_video;

                                } else if (m_MaxAchievedOutputBitrate == m_VideoBitrate && output_bitrate_video < m_VideoBitrate) {
                                    m_MaxAchievedOutputBitrate = (int) output_bitrate_video;
                                }

                                // move towards the output bitrate if it is less than our recommendation
                                if (new_bitrate > output_bitrate_video) {
                                    // Continuing the example, a video output of 600000 turns
                                    // 925000 into (925000 + 600000) / 2 = 762500.
                                    new_bitrate = (int) ((new_bitrate + output_bitrate_video) / 2);
                                }

                                // The minimum clamp comes after the averaging, so the result never
                                // falls below GetMinimumBitrate().
                                if (new_bitrate < m_settings.GetMinimumBitrate()) {
                                    new_bitrate = m_settings.GetMinimumBitrate();
                                }

                                recommended_bitrate = new_bitrate;
                                m_VideoBitrateLast = new_bitrate;

                                Log.d("ABCBITRATE", "2 : " + recommended_bitrate);

                                // Truncated percent of the previous recommendation that remains:
                                // 762500 of 1000000 gives 76, so a flush threshold above 76 sets
                                // m_FlushBuffer. No flush is requested when the result sits at the
                                // minimum.
                                int bitrateChangePercent = (int) (new_bitrate * 100.0 / current_bitrate);
                                if (new_bitrate > m_settings.GetMinimumBitrate() && bitrateChangePercent < m_settings.GetFlushBufferThreshold()) {
                                    m_FlushBuffer = true;
                                }
                            }

                            // With debug logging on, each evaluation appends the average fill, the
                            // raw sample fill as percentages, and the old and new bitrate to
                            // adaptiveBitrate.log under the log path; an IOException is only
                            // printed.
                            int debug_mode = nanoStream.getLogSettings().getDebugMode();

                            if (debug_mode > 0) {
                                String path = nanoStream.getLogSettings().getLogPath() + "/adaptiveBitrate.log";

                                Writer writer = null;

                                try {
                                    writer = new BufferedWriter(new OutputStreamWriter(
                                            new FileOutputStream(path, true), "utf-8"));

                                    writer.write("avgbuf: " + String.format("%.2f", percent_filled * 100) + ", samplbuf: " + String.format("%.2f", ((double) output_buffer_fillness/ (double) output_buffer_size*100)) + ", bitrate: " + current_bitrate + ", new bitrate: " + m_VideoBitrateLast + "\n");

                                } catch (IOException e) {

                                    e.printStackTrace();

                                } finally {
                                    try {
                                        writer.close();
                                    } catch (Exception ex) {
                                    }
                                }

                            }
                        }
                    }
                }
            }
        }

        return recommended_bitrate;
    }

    /**
     * Scales the desired frame rate linearly with the recommended bitrate below min(configured
     * bitrate, 500000), and returns 0 when the argument or either stored value is not positive.
     */
    public int GetRecommendedFramerate(int recommendedBitrate) {
        int recommended_framerate = 0;

        if(recommendedBitrate > 0 && m_VideoBitrate > 0 && m_desiredFramerate > 0) {
            final int scaleBitrate = Math.min(m_VideoBitrate, FRAME_RATE_SCALE_MAX_BITRATE);

            if(recommendedBitrate >= scaleBitrate) {
                recommended_framerate = m_desiredFramerate;
            } else if(recommendedBitrate < scaleBitrate) {
                // Integer division truncates: desired 30 with a scale of 500000 gives 15 at 250000
                // and 28 at 480000.
                recommended_framerate = m_desiredFramerate * recommendedBitrate / scaleBitrate;

                // A result exactly one below the desired rate is rounded up: 490000 gives 29,
                // which becomes 30.
                if(1 == m_desiredFramerate - recommended_framerate) {
                    recommended_framerate = m_desiredFramerate;
                }

                // Floor of 5 frames per second, with the desired rate as the ceiling.
                if(5 > recommended_framerate) {
                    recommended_framerate = 5;
                } else if(m_desiredFramerate < recommended_framerate) {
                    recommended_framerate = m_desiredFramerate;
                }

                // Only this scaled path is logged; it appends the chosen and desired rates.
                int debug_mode = nanoStream.getLogSettings().getDebugMode();

                if(debug_mode > 0) {
                    String path = nanoStream.getLogSettings().getLogPath() + "/adaptiveBitrate.log";

                    Writer writer = null;

                    try {
                        writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path, true), "utf-8"));

                        writer.write("recommendedFramerate: " + recommended_framerate + ", desiredFramerate: " + m_desiredFramerate + "\n");
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            writer.close();
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        }

        return recommended_framerate;
    }
}
