/*
 * Carries one media sample for the native methods that take it, such as RTMPSource.GetData and
 * GetTrackFormat: a direct ByteBuffer plus a byte count, timestamps, duration, flags, and frame
 * and track enums. reset returns every field to its empty value. init resets and then allocates a
 * fresh buffer. setValues fills in the metadata but leaves the buffer alone. Raw integer frame and
 * track codes that match no known enum value fall back to FRAME_NONE and TRACK_UNDEF.
 */
package net.dortavo.rtmp.jni;

import java.nio.ByteBuffer;

import net.lanvarel.nanoStream.streamer.FrameType;
import net.lanvarel.nanoStream.streamer.TrackType;

public class MediaData {
    public ByteBuffer buffer;
    /**
     * Number of valid bytes in buffer, kept apart from the buffer's capacity, which getBufferSize
     * reports.
     */
    public int datasize;
    public long pts, dts;
    public long duration;
    public boolean config;
    public boolean preroll;
    public FrameType frameType;
    public TrackType trackType;

    public MediaData() {
    	reset();
    }

    public void reset() {
    	buffer = null;
    	datasize = 0;
    	pts = 0;
    	dts = 0;
    	duration = 0;
    	config = false;
    	preroll = false;
    	frameType = FrameType.FRAME_NONE;
        trackType = TrackType.TRACK_UNDEF;
    }

    // allocate buffer with new size
    public void init(int buffersize) {
        reset();
    	// A direct buffer lets native code reach its memory without a copy; reset has already
    	// dropped the previous buffer reference.
    	buffer = ByteBuffer.allocateDirect(buffersize);
    }
    
    // returns buffer capacity, 0 if no buffer is allocated
    public int getBufferSize() {
        int buffersize = 0;
        if(buffer != null)
            buffersize = buffer.capacity();
        return buffersize;
    }

    public void close() {
    	reset();
    }

    // sets all fields, mapping raw frame/track type values to their enums
    public void setValues(int datasize, long pts, long dts, long duration, boolean config, boolean preroll, int frame_type, int track_type) {
    	this.datasize = datasize;
    	this.pts = pts;
    	this.dts = dts;
    	this.duration = duration;
    	this.config = config;
    	this.preroll = preroll;

        // used frame types
        if(frame_type == FrameType.FRAME_I.value())
            this.frameType = FrameType.FRAME_I;
        else if(frame_type == FrameType.FRAME_P.value())
            this.frameType = FrameType.FRAME_P; 
        else if(frame_type == FrameType.FRAME_B.value())
            this.frameType = FrameType.FRAME_B;
        else
            this.frameType = FrameType.FRAME_NONE;

        // used track types
        if(track_type == TrackType.TRACK_AUDIO.value())
            this.trackType = TrackType.TRACK_AUDIO;
        else if(track_type == TrackType.TRACK_VIDEO.value())
            this.trackType = TrackType.TRACK_VIDEO;
        else if(track_type == TrackType.TRACK_DATA.value())
            this.trackType = TrackType.TRACK_DATA;
        else 
            this.trackType = TrackType.TRACK_UNDEF;
    }
}
