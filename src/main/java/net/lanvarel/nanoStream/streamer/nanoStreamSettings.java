/*
 * Bundles every setting a streaming session needs: whether video and audio are on and their
 * settings, the preview surface, and the license. It also holds the stream URL and name, RTMP
 * credentials, an event listener, adaptive bitrate and logging settings, and whether to send RTMP
 * or record MP4 and where. The fields are package-private, so classes in this package can read
 * them directly as well as through the getters. Constructors and setters keep the references they
 * are given, so a VideoSettings or AudioSettings passed in, or fetched through a getter and then
 * changed, alters this object's configuration too.
 */
package net.lanvarel.nanoStream.streamer;

import android.view.SurfaceHolder;

public class nanoStreamSettings {
  boolean haveVideo;
  VideoSettings vSettings;
  boolean haveAudio;
  AudioSettings aSettings;
  SurfaceHolder previewHolder;
  String license;
  String streamUrl;
  String streamName;
  String authUser;
  String authPassword;
  NanostreamEventListener eventListener;
  AdaptiveBitrateControlSettings abcSettings;
  Logging.LogSettings logSettings;
  boolean sendRtmp;
  boolean recordMp4;
  String mp4Path;

  /* create an instance of nanoStreamSettings with standard configuration */
  public nanoStreamSettings(){
   // The defaults send an RTMP stream with both audio and video and no MP4 file. Strings start
   // empty rather than null, while previewHolder and eventListener start null.
   this.haveVideo = true;
   this.vSettings = new VideoSettings();
   this.haveAudio = true;
   this.aSettings = new AudioSettings();
   this.previewHolder = null;
   this.license = "";
   this.streamUrl = "";
   this.streamName = "";
   this.authUser = "";
   this.authPassword = "";
   this.eventListener = null;
   this.abcSettings = new AdaptiveBitrateControlSettings(AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.DISABLED);
   this.logSettings = new Logging.LogSettings();
   this.sendRtmp = true;
   this.recordMp4 = false;
   this.mp4Path = "";
  }

  public nanoStreamSettings(
   boolean haveVideo,
   VideoSettings vSettings,
   boolean haveAudio,
   AudioSettings aSettings,
   SurfaceHolder previewHolder,
   String license,
   String streamUrl,
   String streamName,
   String user,
   String password,
   NanostreamEventListener eventListener,
   AdaptiveBitrateControlSettings abcSettings,
   Logging.LogSettings logSettings,
   boolean sendRtmp,
   boolean recordMp4,
   String mp4Path
   ) {

    // Takes every field as given with no null or consistency checks; for example, recordMp4 true
    // with an empty mp4Path is accepted.
    this.haveVideo = haveVideo;
    this.vSettings = vSettings;
    this.haveAudio = haveAudio;
    this.aSettings = aSettings;
    this.previewHolder = previewHolder;
    this.license = license;
    this.streamUrl = streamUrl;
    this.streamName = streamName;
    // The user and password parameters are stored as authUser and authPassword, the names the
    // getters use.
    this.authUser = user;
    this.authPassword = password;
    this.eventListener = eventListener;
    this.abcSettings = abcSettings;
    this.logSettings = logSettings;
    this.sendRtmp = sendRtmp;
    this.recordMp4 = recordMp4;
    this.mp4Path = mp4Path;

  }

  public nanoStreamSettings(
   boolean haveVideo,
   VideoSettings vSettings,
   boolean haveAudio,
   AudioSettings aSettings,
   SurfaceHolder previewHolder,
   String license,
   String streamUrl,
   String streamName,
   String user,
   String password,
   NanostreamEventListener eventListener,
   AdaptiveBitrateControlSettings abcSettings,
   Logging.LogSettings logSettings
   ) {

    this.haveVideo = haveVideo;
    this.vSettings = vSettings;
    this.haveAudio = haveAudio;
    this.aSettings = aSettings;
    this.previewHolder = previewHolder;
    this.license = license;
    this.streamUrl = streamUrl;
    this.streamName = streamName;
    this.authUser = user;
    this.authPassword = password;
    this.eventListener = eventListener;
    this.abcSettings = abcSettings;
    this.logSettings = logSettings;
    // This shorter form omits the three output fields and sets them as the no-argument constructor
    // does: RTMP on, MP4 recording off, and an empty MP4 path.
    this.sendRtmp = true;
    this.recordMp4 = false;
    this.mp4Path = "";

  }

  public boolean isHaveVideo() {
    return haveVideo;
  }

  public void setHaveVideo(boolean haveVideo) {
    this.haveVideo = haveVideo;
  }

  /**
   * Returns the stored reference, not a copy, so changes made to the returned object apply to
   * these settings directly.
   */
  public VideoSettings getVideoSettings() {
    return vSettings;
  }

  public void setVideoSettings(VideoSettings vSettings) {
    this.vSettings = vSettings;
  }

  public boolean isHaveAudio()
  {
    return haveAudio;
  }

  public void setHaveAudio(boolean haveAudio) {
    this.haveAudio = haveAudio;
  }

  public AudioSettings getAudioSettings() {
    return aSettings;
  }

  public void setAudioSettings(AudioSettings aSettings) {
    this.aSettings = aSettings;
  }

  public SurfaceHolder getPreviewHolder() {
    return previewHolder;
  }

  public void setPreviewHolder(SurfaceHolder previewHolder) {
    this.previewHolder = previewHolder;
  }

  public String getLicense() {
    return license;
  }

  public void setLicense(String license)
  {
    this.license = license;
  }

  public String getStreamUrl() {
    return streamUrl;
  }

  public void setStreamUrl(String streamUrl) {
    this.streamUrl = streamUrl;
  }

  public String getStreamName() {
    return streamName;
  }

  public void setStreamName(String streamName) {
    this.streamName = streamName;
  }

  public String getAuthUser() {
    return authUser;
  }

  public void setAuthUser(String authUser) {
    this.authUser = authUser;
  }

  public String getAuthPassword() {
    return authPassword;
  }

  public void setAuthPassword(String authPassword) {
    this.authPassword = authPassword;
  }

  public NanostreamEventListener getEventListener() {
    return eventListener;
  }

  public void setEventListener(NanostreamEventListener eventListener) {
    this.eventListener = eventListener;
  }

  public AdaptiveBitrateControlSettings getAbcSettings() {
    return abcSettings;
  }

  public void setAbcSettings(AdaptiveBitrateControlSettings abcSettings) {
    this.abcSettings = abcSettings;
  }

  public Logging.LogSettings getLogSettings() {
    return logSettings;
  }

  public void setLogSettings(Logging.LogSettings logSettings) {
    this.logSettings = logSettings;
  }

  /**
   * sendRtmp and recordMp4 are independent flags: both may be true or both false, since neither
   * setter checks the other.
   */
  public boolean isSendRtmp() {
    return sendRtmp;
  }

  public void setSendRtmp(boolean sendRtmp) {
    this.sendRtmp = sendRtmp;
  }

  public boolean isRecordMp4() {
    return recordMp4;
  }

  public void setRecordMp4(boolean recordMp4) {
    this.recordMp4 = recordMp4;
  }

  public String getMp4Path() {
    return mp4Path;
  }

  public void setMp4Path(String mp4Path) {
    this.mp4Path = mp4Path;
  }
}
