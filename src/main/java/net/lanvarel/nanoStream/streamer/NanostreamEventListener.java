package net.lanvarel.nanoStream.streamer;

/**
 * Receives status, statistics and quality events from the stream and the player.
 */
public interface NanostreamEventListener {
    void onNanostreamEvent(NanostreamEvent event);
}
