/*
 * Holds the video capture and encoding parameters as one mutable value object: resolution,
 * bitrate, frame rate, key-frame interval, video source, auto-focus and torch flags, and aspect
 * ratio. Three constructors fill it with fixed defaults, from another instance, or from explicit
 * arguments. Plain getters and setters then change single fields without any range or null checks.
 */
package net.lanvarel.nanoStream.streamer;

public class VideoSettings
{
    private Resolution resolution;      /* Video resolution to use */
    private int        bitrate;         /* The streaming bitrate (in bps) */
    private int        frameRate;       /* Framerate to use */
    private int        keyFrameInterval;/* Interval to use for key frames */

    public nanoStream.VideoSourceType getVideoSourceType() {
        return videoSourceType;
    }

    public void setVideoSourceType(nanoStream.VideoSourceType videoSourceType) {
        this.videoSourceType = videoSourceType;
    }

    private nanoStream.VideoSourceType videoSourceType;/* The video source to use */

    private boolean    useAutoFocus;    /* Use auto focus functionality (if available) */

    public boolean isUseTorch() {
        return useTorch;
    }

    public void setUseTorch(boolean useTorch) {
        this.useTorch = useTorch;
    }

    private boolean    useTorch;        /* Use the torch (if available) */


    private AspectRatio aspectRatio;    /* Which aspect ratio to use */

    public AspectRatio getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(AspectRatio aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    /* create an instance of VideoSettings with standard configuration */
    public VideoSettings() {
        // At the default 500000 bps and 15 fps each frame gets on average about 33333 bits (500000
        // / 15), roughly 4 KB.
        resolution = new Resolution(640, 480);
        bitrate = 500000;
        frameRate = 15;
        keyFrameInterval = 5;
        videoSourceType = nanoStream.VideoSourceType.INTERNAL_BACK;
        useAutoFocus = true;
        useTorch = false;
        aspectRatio = AspectRatio.RATIO_KEEP_INPUT;
    }

    /* copy constructor */
    public VideoSettings(VideoSettings in) {
        // Copies field by field through the getters. Object fields such as the Resolution and
        // AspectRatio are copied as references, so the new instance shares the same Resolution
        // object with in. A null in throws NullPointerException here.
        resolution = in.getResolution();
        bitrate = in.getBitrate();
        frameRate = in.getFrameRate();
        keyFrameInterval = in.getKeyFrameInterval();
        videoSourceType = in.getVideoSourceType();
        useAutoFocus = in.isUseAutoFocus();
        useTorch = in.isUseTorch();
        aspectRatio = in.getAspectRatio();
    }

    public VideoSettings(Resolution resolution, int bitrate, int frameRate, int keyFrameInterval,
                         nanoStream.VideoSourceType videoSourceType, boolean useAutoFocus, boolean useTorch, AspectRatio aspectRatio) {
        // Stores every argument as given with no validation, so a null resolution, a null source
        // type, or a zero or negative bitrate is accepted.
        this.resolution = resolution;
        this.bitrate = bitrate;
        this.frameRate = frameRate;
        this.keyFrameInterval = keyFrameInterval;
        this.videoSourceType = videoSourceType;
        this.useAutoFocus = useAutoFocus;
        this.useTorch = useTorch;
        this.aspectRatio = aspectRatio;
    }

    public Resolution getResolution() {
        return resolution;
    }

    public void setResolution(Resolution resolution) {
        this.resolution = resolution;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public int getKeyFrameInterval() {
        return keyFrameInterval;
    }

    public void setKeyFrameInterval(int keyFrameInterval) {
        this.keyFrameInterval = keyFrameInterval;
    }

    public boolean isUseAutoFocus() {
        return useAutoFocus;
    }

    public void setUseAutoFocus(boolean useAutoFocus) {
        this.useAutoFocus = useAutoFocus;
    }


}
