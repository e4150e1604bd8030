/*
 * Connects a Bitmovin player to MMSmartStreaming reporting through one static `shared` instance,
 * whose listener fields are attached to the player held in a static weak reference. Registration
 * (setPlayerRegistrationInformation, updateAssetInfo or initializeAssetForPlayer) stores the
 * player and attaches listeners. A source load builds asset info from JsonFromClient and the
 * source config, and initializeSession then starts the MMSmartStreaming session. Play, time,
 * stall, seek, quality and error events are forwarded as states, positions, buffer lengths and
 * chunk reports, using track maps that updatePresentationInfo builds once per session.
 * VideoAdaptationListenerAltaVex may replace the player's suggested representation with a QBR
 * pick, and an SSAI plugin is set up when the loaded URL differs from the recorded stream URL.
 * cleanUp reports STOPPED, resets per-session state and detaches the listeners.
 */
package com.altavex.smartstreaming;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.bitmovin.player.api.Player;
import com.bitmovin.player.api.buffer.BufferType;
import com.bitmovin.player.api.event.EventListener;
import com.bitmovin.player.api.event.PlayerEvent;
import com.bitmovin.player.api.event.SourceEvent;
import com.bitmovin.player.api.media.MediaType;
import com.bitmovin.player.api.media.video.quality.VideoAdaptation;
import com.bitmovin.player.api.media.video.quality.VideoAdaptationData;
import com.bitmovin.player.api.media.video.quality.VideoQuality;
import com.bitmovin.player.api.source.SourceConfig;
import com.bitmovin.player.api.source.SourceType;
import com.altavex.qubit.ep.ContentMetadata;
import com.altavex.qubit.ep.SDKExperienceProbe;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DeviceInfoHelper;
import unnamed.DownloadRateAggregator;

/**
 * Passed as the observer to MMSmartStreaming.initializeSession. Most per-session state is static
 * or reached through `shared`, so listeners run against the singleton whichever instance field
 * they were read from.
 */
public class MMSmartStreamingBitmovinAdaptor
    implements MMSmartStreamingObserver {

  /**
   * Set by updateAssetInfo. When non-null, initializeSession uses the overload that takes this
   * metadata object instead of separate asset ID, name and video ID.
   */
  public static JSONObject contentMetadataFromUser=null;
  /**
   * Read only by initializeSession, which passes it unchanged as the live flag of the new session.
   */
  public static boolean isLive = false;
  /**
   * These three maps are rebuilt together by updatePresentationInfo. A track ID is the index of a
   * quality in the player's available-quality list, and only qualities with a positive bitrate and
   * a non-null ID get an entry.
   */
  private Map<String, Integer> representationIDToTrackIDMap; // {rep id : trackID}
  private Map<Integer, Integer> trackIDToBitrateMap; // {trackID : bitrate}
  private Map<Integer, String> trackIDToRepresentationIDMap; // {trackID : rep id}
  private MMAVAssetInformation assetInfo;
  /**
   * Keeps updatePresentationInfo from rebuilding and resending once the presentation has been
   * sent; reset clears it for the next session.
   */
  private boolean presentationInfoSet = false;
  /**
   * Set by initializeSession. It gates the STOPPED report in cleanupCurrItem and any
   * presentation-info work.
   */
  private boolean initializationDone = false;
  /**
   * Makes reportUserInitiatedPlayback forward only its first call in each session.
   */
  private boolean userPlaybackIntentReported = false;
  private boolean isLatencySet = false;
  /**
   * True after reset and false after initializeSession. onSourceLoadedListener reads it to choose
   * between deferring the new asset into gaplessSessionInfo and applying it at once.
   */
  private static boolean prevSessionTerminated = true;
  /**
   * reset sets -1 to mean no start time. reportUserInitiatedPlayback records the first positive
   * timestamp it receives.
   */
  private long latencyStartTime = 0;
  /**
   * True from the Seek event to the Seeked event; while set, isQubitisationDisabled returns true.
   */
  private boolean isSeekInProgress = false;
  /**
   * Starts empty and is replaced when a player is registered. The add and remove methods test
   * get() for null; the event handlers call it directly.
   */
  private static WeakReference<Player> bitmovinPlayer = new WeakReference<Player>(null);
  /**
   * Receives (size, milliseconds) for every media/video download and for replayed gapless download
   * records. The adaptation callback reads its rate; reset replaces it, so the history starts
   * fresh each session.
   */
  private DownloadRateAggregator dlRateAggregator;
  private WeakReference<Context> ctx;
  /**
   * Holds an asset that loaded while the previous session was still active.
   * setGaplessSessionActiveForPlayback applies and clears it after the old session is cleaned up.
   */
  private GaplessSessionInfo gaplessSessionInfo;

  /**
   * Last playback position in milliseconds, taken from TimeChanged or Seeked. onErrorListener
   * falls back to it when the player reports no positive time.
   */
  private long lastPbTime = 0;
  /**
   * Target level of the forward video buffer, with the fraction dropped by the cast to long.
   */
  private static long bufferLen = 0;
  /**
   * Player current time cast to long, so fractional seconds are dropped.
   */
  private static long playbackPos = 0;
  private boolean isStopSent = false;
  /**
   * Last bitrate chosen from trackIDToBitrateMap. Each TimeChanged tick reports it as the download
   * rate while it is above zero.
   */
  private Integer currentBitrate = 0;

  /**
   * These marks are filled in by onSourceLoadedListener for non-live sources only. For a 200-unit
   * duration they become 20, 50, 100, 150, 190 and 198.
   */
  public int duration_of_video = 0;
  public int progressmark = 0;
  public int FirstQuartileTime = 0;
  public int MidpointTime = 0;
  public int ThirdQuartileTime = 0;
  public int CompleteQuartileTime = 0;
  public int EndedQuartileTime = 0;

  /**
   * segDuration, trackId and segIndex all start at 0, since each copies the value above it. While
   * segDuration is zero or less, the adaptation callback returns the player's suggestion.
   */
  private static Integer segDuration = 0;
  private static Integer trackId = segDuration;
  private static Integer segIndex = trackId;
  /**
   * prevSegmentNumber holds the sequence number last computed by the adaptation callback, so the
   * same number is never asked for twice in a row.
   */
  private static long prevSegmentNumber = -1;
  /**
   * Incremented on each media/video download and used only in a debug log line.
   */
  private static long currentSegmentNumber = -1;
  /**
   * Estimated next segment sequence, sent with the QBR chunk request.
   */
  private static Integer nextSequenceId = -1;
  /**
   * Set by onPlayListener. Both QBR selection and the one AD_REQUEST report wait for it.
   */
  private static boolean isOnloadSent = false;
  /**
   * Set by getAssetInformation to the protocol of the last parsed source.
   */
  private static String contentType = "unknown";
  private static String TAG = "MMSmartStreamingIntgr";
  private static String TAG1 = "MMMM";
  /**
   * Gates only the verbose log in setContext; logDebugStatement ignores it.
   */
  private static boolean enableLogging = true;
  /**
   * Static flag that allows a single initial chunk report per session, whether it comes from
   * TimeChanged, a quality change or a gapless replay.
   */
  private static boolean firstChunkInfoSent = false;
  /**
   * The singleton is created during class initialization through the private constructor, so reset
   * has already built the maps and the rate aggregator before any listener runs.
   */
  public static MMSmartStreamingBitmovinAdaptor shared = new
      MMSmartStreamingBitmovinAdaptor();
  /**
   * Seeded by setURL and overwritten by any redirect location seen in DownloadFinished. A parsable
   * value replaces assetURL in changeAssetForPlayer and updateAssetInfo, and initNewStream
   * compares it with the loaded source URL.
   */
  private static String streamURL = null;
  /**
   * Derived from streamURL in initNewStream and passed to the SSAI plugin.
   */
  private static String vastURL = null;
  /**
   * Built once from the variant playlist URL path segments in onDownloadFinishedListener.
   */
  private static String master = null;
  /**
   * URL of the most recently loaded source config.
   */
  private static String sourceUrl = null;
  /**
   * Set only by setURL. initializeSession uses it as the asset URL when assetInfo has none.
   */
  private static String unResolvedUrl = null;
  private static boolean logStackTrace = false;
  private static String StackTraceLogTag = "MMSmartStreamingIntgr";
  /**
   * Appended as the api-key query parameter when master is built.
   */
  public static String apikey = "";



  /**
   * Used only to build `shared`. Calling reset here gives the maps and aggregator non-null values
   * from the start.
   */
  private MMSmartStreamingBitmovinAdaptor () {
    reset();
  }

  /**
   * Leaves every instance field at its default; it neither calls reset nor stores the context.
   */
  public MMSmartStreamingBitmovinAdaptor (Context context){

  }

  /**
   * Plugin shared across instances. It is set by getSSAIAdManager or helper, and preferred
   * whenever the instance field still has to be filled.
   */
  public static MMSmartStreamingNowtilusSSAIPlugin staticO = null;
  /**
   * Created lazily by initNewStream, getSSAIAdManager or setNowtilusAdClient. The time handler and
   * the destroy handler use it only when non-null.
   */
  private MMSmartStreamingNowtilusSSAIPlugin mmSmartStreamingNowtilusSSAIPlugin = null;
  /**
   * Set by the ad start, progress and quartile callbacks and cleared on complete, destroy and
   * inactive. While set, updatePlayerState reports ad pause and resume instead of player state.
   */
  private boolean isSSAIAdPlaying = false;
  /**
   * Allows one AD_REQUEST per session, sent from onAdImpression.
   */
  private boolean isAdRequestSent = false;

  /**
   * Running total sent by the public reportFrameLoss; the dropped-frames listener reports
   * per-event counts directly instead.
   */
  private int cumulativeFramesDropped = 0;
  private boolean isBuffering = false;

  /**
   * mmPreviousPlayerState and mmPreviousAdState record the last state sent from updatePlayerState
   * and the ad callbacks, so repeated calls do not send the same state twice.
   */
  private MMPlayerState mmPreviousPlayerState = null;
  private MMAdState mmPreviousAdState = null;


  /**
   * a_player is not read. Listeners go to whatever player the static reference holds, so callers
   * must store the player there before calling this.
   */
  private void createSession(Player a_player) {

    addPlayerListener();

  }

  /**
   * cleanupCurrItem runs before the listeners detach, so the STOPPED report and reset happen while
   * the player is still attached.
   */
  private void cleanupSession() {
    cleanupCurrItem();
    removePlayerListener();
  }

  /**
   * Replays a deferred gapless item as the active session. changeAssetForPlayer initializes the
   * session before its download records and chunks are replayed, and presentation info is sent
   * last.
   */
  private void setGaplessSessionActiveForPlayback() {
    // Becoming active session
    if (gaplessSessionInfo != null) {
      // A null player makes changeAssetForPlayer keep the current player and listeners.
      changeAssetForPlayer(
          GaplessSessionInfo.getAssetInfo(gaplessSessionInfo),
          null);
      // Each record is replayed as (size, downloadTime in ms) so the new session's download rate
      // includes downloads made before it became active.
      Iterator<GaplessSessionInfo.DownloadRecord>
          downLoadsRecIterator =
          GaplessSessionInfo.getDownloads(
              gaplessSessionInfo)
              .iterator();
      GaplessSessionInfo.DownloadRecord
          downloadRec;
      while (downLoadsRecIterator.hasNext()) {
        downloadRec = downLoadsRecIterator.next();
        dlRateAggregator
            .addDownload(downloadRec.size,
                downloadRec.downloadTime); // millisec
      }

      Iterator<MMChunkInformation> chunkInfoIterator =
          GaplessSessionInfo.getChunks(
              gaplessSessionInfo)
              .iterator();
      MMChunkInformation chunkInfo;
      while (chunkInfoIterator.hasNext()) {
        chunkInfo = chunkInfoIterator.next();
        MMSmartStreaming.getInstance()
            .reportChunkRequest(chunkInfo);
        firstChunkInfoSent =
            true; // Keeps the time-changed handler from reporting the chunk info again.
      }

      // The maps and presentation are rebuilt for the new item because reset has just cleared
      // them.
      updatePresentationInfo();
      // Cleared so the deferred item is replayed only once.
      gaplessSessionInfo = null;
    }
  }

  private void cleanupCurrItem() {
    // STOPPED goes out only for a session that was initialized and not yet stopped, so a second
    // cleanup in a row sends nothing.
    if (!isStopSent && initializationDone) {
      MMSmartStreaming.getInstance().reportPlayerState(MMPlayerState.STOPPED);
      isStopSent = true;
    }
    // reset sets prevSessionTerminated to true before the gapless item is applied, so a source
    // loading after this is applied at once instead of deferred.
    reset();
    this.setGaplessSessionActiveForPlayback();
  }

  /**
   * Each listener field passed to on() here is the same field that removePlayerListener later
   * passes to off().
   */
  private void addPlayerListener() {
    if (bitmovinPlayer.get() != null){
      bitmovinPlayer.get().on(PlayerEvent.Ready.class, onPlayerReadyListener);
      bitmovinPlayer.get().on(SourceEvent.Loaded.class, onSourceLoadedListener);
      bitmovinPlayer.get().on(PlayerEvent.Play.class, onPlayListener);
      bitmovinPlayer.get().on(SourceEvent.DownloadFinished.class, onDownloadFinishedListener);
      bitmovinPlayer.get().on(PlayerEvent.Playing.class, onPlayingListener);
      bitmovinPlayer.get().on(PlayerEvent.TimeChanged.class, OnTimeChangedListener);
      bitmovinPlayer.get().on(PlayerEvent.DroppedVideoFrames.class, onDroppedVideoFramesListener);
      bitmovinPlayer.get().on(PlayerEvent.Paused.class, onPausedListener);
      bitmovinPlayer.get().on(PlayerEvent.StallStarted.class, onStallStartedListener);
      bitmovinPlayer.get().on(PlayerEvent.StallEnded.class, onStallEndedListener);
      bitmovinPlayer.get().on(PlayerEvent.VideoPlaybackQualityChanged.class, onVideoPlaybackQualityChangedListener);
      bitmovinPlayer.get().on(PlayerEvent.Seek.class, onSeekListener);
      bitmovinPlayer.get().on(PlayerEvent.Seeked.class, onSeekedListener);
      bitmovinPlayer.get().on(PlayerEvent.Error.class, onErrorListener);
      bitmovinPlayer.get().on(PlayerEvent.PlaybackFinished.class, onPlaybackFinishedListener);
      bitmovinPlayer.get().on(PlayerEvent.Destroy.class, onDestroyListener);
      bitmovinPlayer.get().on(PlayerEvent.Inactive.class, onInactiveListener);
    }
  }

  private void removePlayerListener() {
    if (bitmovinPlayer.get() != null){
      bitmovinPlayer.get().off(PlayerEvent.Ready.class, onPlayerReadyListener);
      bitmovinPlayer.get().off(PlayerEvent.RenderFirstFrame.class,
          onRenderFirstFrameListener);
      bitmovinPlayer.get().off(SourceEvent.Loaded.class, onSourceLoadedListener);
      bitmovinPlayer.get().off(PlayerEvent.Play.class, onPlayListener);
      bitmovinPlayer.get().off(SourceEvent.DownloadFinished.class, onDownloadFinishedListener);
      bitmovinPlayer.get().off(PlayerEvent.Playing.class, onPlayingListener);
      bitmovinPlayer.get().off(PlayerEvent.TimeChanged.class, OnTimeChangedListener);
      bitmovinPlayer.get().off(PlayerEvent.DroppedVideoFrames.class, onDroppedVideoFramesListener);
      bitmovinPlayer.get().off(PlayerEvent.Paused.class, onPausedListener);
      bitmovinPlayer.get().off(PlayerEvent.StallStarted.class, onStallStartedListener);
      bitmovinPlayer.get().off(PlayerEvent.StallEnded.class, onStallEndedListener);
      bitmovinPlayer.get().off(PlayerEvent.VideoPlaybackQualityChanged.class, onVideoPlaybackQualityChangedListener);
      bitmovinPlayer.get().off(PlayerEvent.Seek.class, onSeekListener);
      bitmovinPlayer.get().off(PlayerEvent.Seeked.class, onSeekedListener);
      bitmovinPlayer.get().off(PlayerEvent.Error.class, onErrorListener);
      bitmovinPlayer.get().off(PlayerEvent.PlaybackFinished.class, onPlaybackFinishedListener);
      bitmovinPlayer.get().off(PlayerEvent.Destroy.class, onDestroyListener);
      bitmovinPlayer.get().off(PlayerEvent.Inactive.class, onInactiveListener);
    }

  }

  // Mark -: EventListener


  public EventListener<SourceEvent.DownloadFinished> onDownloadFinishedListener = downloadFinished -> {
    Log.i("Listeners","onDownload");

    downloadFinished.getHttpStatus();

    // DOWNLOAD TYPE
     String type = downloadFinished.getDownloadType().toString();
     if (type.equals("manifest/hls/master")){
       downloadFinished.getLastRedirectLocation();
     }

    // URL
    Log.i("onDownloadFinished",
        downloadFinished.getDownloadType().toString() + " for URL " +
        downloadFinished.getUrl());

    // REDIRECT URL
    String rd = downloadFinished.getLastRedirectLocation();
    // A redirect overwrites streamURL. When the next Loaded event compares it with the source URL
    // in initNewStream, a difference starts SSAI setup.
    if (rd != null){
      streamURL = rd;
    }

    if (type.contains("manifest/hls/variant")){
      if (!adSetup){
        // This needs the variant URL to have at least six path segments, with indexes 4 and 5 used
        // below. A shorter URL is skipped. adSetup makes this run only once per process.
        String[] b = downloadFinished.getUrl().split("/");
        if (b.length > 5) {
          master = "https://live.serverside.ai/hls/"+ b[4]+ "/master.m3u8?"+
              "sid="+b[5] + "&api-key=" + apikey;
          adSetup = true;
        }
      }
    }

    // Only media/video downloads count toward the rate. The download time is scaled by 1000 to the
    // milliseconds addDownload takes, so 0.25 becomes 250.
    if (downloadFinished.getDownloadType().toString().equals("media/video")) {
      dlRateAggregator.addDownload(downloadFinished.getSize(),
          (int) (downloadFinished.getDownloadTime() * 1000));
      currentSegmentNumber++;

    }


  };

  /**
   * Builds asset info from JsonFromClient and the loaded source config, then either applies it or
   * defers it as a gapless item, and finally checks for SSAI.
   */
  public EventListener<SourceEvent.Loaded> onSourceLoadedListener = loaded -> {
    Log.i("Listeners","onSourceDownload");
    sourceUrl = loaded.getSource().getConfig().getUrl();

    // Dereferences the registered player without a null check. The quartile marks are computed
    // only for non-live sources.
    if (!bitmovinPlayer.get().isLive()){
      duration_of_video = (int) bitmovinPlayer.get().getDuration();
      // Example: a duration of 120 gives progressmark 12, FirstQuartileTime 30 and
      // EndedQuartileTime 118, the last because 118.8 is truncated.
      progressmark = (int) ((int) duration_of_video*0.1);
      FirstQuartileTime = (int) (duration_of_video*0.25);
      MidpointTime = (int) (duration_of_video*0.5);
      ThirdQuartileTime = (int) (duration_of_video*0.75);
      CompleteQuartileTime = (int) (duration_of_video*0.95);
      EndedQuartileTime = (int) (duration_of_video*0.99);

    }
    MMAVAssetInformation assetInfo = getAssetInformation(
        loaded.getSource().getConfig(), JsonFromClient);

    // A session that was initialized and never reset is still running, so the new asset waits
    // until cleanupCurrItem activates it.
    if (!prevSessionTerminated) {

      gaplessSessionInfo = new GaplessSessionInfo(assetInfo);
    } else {
      gaplessSessionInfo = null;
      // Nothing is running, so the asset is applied and a session initialized now. The null player
      // leaves the registered player in place.
      changeAssetForPlayer(assetInfo, null);
    }

    // The type string is matched against "Hls" in initNewStream.
    initNewStream(sourceUrl, loaded.getSource().getConfig().getType().toString());

  };

  /**
   * Ensures a session exists before updatePresentationInfo, which does nothing until
   * initializationDone is set, and then records the user's intent to play.
   */
  public EventListener<PlayerEvent.Play> onPlayListener = onPlay -> {
    logDebugStatement("onPlay");
    Log.i("Listeners","onPlay");
    if (!initializationDone)
      shared.initializeSession();

    shared.updatePresentationInfo();

    // Player time is in seconds, so 12.5 becomes a 12500 ms timestamp. reportUserInitiatedPlayback
    // forwards only its first call per session.
    double playbackTime = onPlay.getTime() * 1000;
    shared.reportUserInitiatedPlayback((long)playbackTime);
    // From here on, QBR selection in the adaptation callback and the AD_REQUEST report are both
    // allowed.
    isOnloadSent=true;
    Log.d("AD_EVENT", "update called by onPLay");
    updatePlayerState();

  };

  public EventListener<PlayerEvent.Playing> onPlayingListener = onPlaying -> {
    logDebugStatement("onPlaying");
    Log.i("Listeners","onPlaying");
    // isLatencySet flips once per session, and only after reportUserInitiatedPlayback has recorded
    // a positive start time.
    if (!isLatencySet && latencyStartTime > 0) {
      SystemClock.elapsedRealtime();
      isLatencySet = true;


    }

    // This report goes straight to MMSmartStreaming and leaves mmPreviousPlayerState unchanged.
    MMSmartStreaming.getInstance().reportPlayerState(MMPlayerState.PLAYING);


  };

  /**
   * Runs on every time tick. It repeats the current bitrate, retries presentation info, sends one
   * initial chunk once 5 s is reached, then reports buffer length and position.
   */
  public EventListener<PlayerEvent.TimeChanged> OnTimeChangedListener = onTimeChanged ->{
    logDebugStatement("onTimeChanged");
    Log.i("Listeners","onTimelineChange");
    if (currentBitrate > 0)
      MMSmartStreaming.getInstance().reportDownloadRate((long) currentBitrate.intValue());

    shared.updatePresentationInfo();

    // The initial chunk is sent only while isQubitisationDisabled is true and no chunk has been
    // sent yet. trackIndex below holds the bitrate found through the representation's track ID.
    if (onTimeChanged.getTime() >= 5.0 && !firstChunkInfoSent) {
      VideoQuality videoQuality = bitmovinPlayer.get().getPlaybackVideoData();
      if (videoQuality != null && isQubitisationDisabled()) {
        String currentId = videoQuality.getId();
        videoQuality.getBitrate();
        Integer trackIndex = trackIDToBitrateMap.get(representationIDToTrackIDMap.get(currentId));

        if (currentId != null && trackIndex != null) {
          Integer trackId = representationIDToTrackIDMap.get(currentId);
          MMChunkInformation chunk = new MMChunkInformation();
          chunk.trackIdx = trackId;
          chunk.bitrate = trackIndex;
          currentBitrate = trackIndex;
          MMSmartStreaming.getInstance().reportDownloadRate((long) trackIndex.intValue());
          MMSmartStreaming.getInstance().reportChunkRequest(chunk);
          firstChunkInfoSent = true;
        }
      }
    }

    // Target level of the forward video buffer, reported on every tick.
    bufferLen = (long) bitmovinPlayer.get().getBuffer().getLevel(BufferType.ForwardDuration, MediaType.Video).getTargetLevel();

    MMSmartStreaming.getInstance().reportBufferLength(bufferLen);

    // Seconds to milliseconds: 3.2 becomes 3200. The same value goes to MMSmartStreaming and to
    // the SSAI plugin.
    lastPbTime = (long) (onTimeChanged.getTime() * 1000);

    MMSmartStreaming.getInstance().reportPlaybackPosition(lastPbTime);

    if (!(mmSmartStreamingNowtilusSSAIPlugin == null))
      mmSmartStreamingNowtilusSSAIPlugin.reportPlaybackPosition(lastPbTime);

  };

  /**
   * Sends each event's dropped-frame count as it arrives, without adding it to
   * cumulativeFramesDropped.
   */
  public EventListener<PlayerEvent.DroppedVideoFrames> onDroppedVideoFramesListener = onVideoFramesDropped -> {
    logDebugStatement("onDroppedVideoFrames");
    MMSmartStreaming.getInstance().reportFrameLoss(onVideoFramesDropped.getDroppedFrames());

  };

  public EventListener<PlayerEvent.Paused> onPausedListener = onPaused -> {
    logDebugStatement("onPaused");
    // The direct PAUSED report does not touch mmPreviousPlayerState; updatePlayerState works from
    // that field and the player's flags.
    MMSmartStreaming.getInstance().reportPlayerState(MMPlayerState.PAUSED);

    updatePlayerState();


  };

  /**
   * Player stalls map one-to-one onto buffering start and completion; isBuffering is not changed
   * here.
   */
  public EventListener<PlayerEvent.StallStarted> onStallStartedListener = onStallStarted -> {
    logDebugStatement("onStallStarted");
    MMSmartStreaming.getInstance().reportBufferingStarted();

  };

  public EventListener<PlayerEvent.StallEnded> onStallEndedListener = onStallEnded -> {
    logDebugStatement("onStallEnded");
    MMSmartStreaming.getInstance().reportBufferingCompleted();

  };

  public EventListener<PlayerEvent.VideoPlaybackQualityChanged> onVideoPlaybackQualityChangedListener = onVideoPlaybackQChanged -> {
    logDebugStatement("onVideoPlaybackQualityChanged");
    // Switches are only reported here while the player's own ABR is in control
    if (!isQubitisationDisabled()) return;

    String currentId = onVideoPlaybackQChanged.getNewVideoQuality().getId();
    // Found via the representation's track ID; null for unmapped IDs.
    Integer bitrate = trackIDToBitrateMap.get(representationIDToTrackIDMap.get(currentId));

    // An ABR switch is reported only when an old quality exists; the chunk report below does not
    // need one.
    if (bitrate != null && onVideoPlaybackQChanged.getOldVideoQuality() != null) {
      String oldId = onVideoPlaybackQChanged.getOldVideoQuality().getId();
      Integer newTrackId = representationIDToTrackIDMap.get(currentId);
      // An unknown or null old ID falls back to the new track, so the switch reports equal values.
      Integer oldTrackId = (oldId != null) ? representationIDToTrackIDMap.get(oldId) : null;
      MMSmartStreaming.getInstance().reportABRSwitch(
          oldTrackId != null ? oldTrackId : newTrackId, newTrackId);
    }

    // Updating currentBitrate makes every later TimeChanged tick repeat this bitrate as the
    // download rate.
    if (currentId != null && bitrate != null) {
      Integer trackId = representationIDToTrackIDMap.get(currentId);
      MMChunkInformation chunk = new MMChunkInformation();
      chunk.trackIdx = trackId;
      chunk.bitrate = bitrate;
      currentBitrate = bitrate;
      MMSmartStreaming.getInstance().reportDownloadRate((long) bitrate.intValue());
      MMSmartStreaming.getInstance().reportChunkRequest(chunk);
      firstChunkInfoSent = true;
    }
  };

  /**
   * Suspends QBR selection and makes quality changes reportable until Seeked arrives.
   */
  public EventListener<PlayerEvent.Seek> onSeekListener = onSeek -> {
    logDebugStatement("onSeek");
    shared.isSeekInProgress = true;
  };

  public EventListener<PlayerEvent.Seeked> onSeekedListener = onSeeked -> {
    logDebugStatement("onSeeked");
    // Position after the seek in milliseconds, also kept as the fallback position for errors.
    lastPbTime = (long) (bitmovinPlayer.get().getCurrentTime() * 1000);

    MMSmartStreaming.getInstance().reportPlayerSeekCompleted((long) (bitmovinPlayer.get().getCurrentTime() * 1000));

    shared.isSeekInProgress = false;

    Log.d("AD_EVENT", "update called by seeked");
    updatePlayerState();

  };

  /**
   * Joins the error as "code: message" and reports it at the best known position.
   */
  public EventListener<PlayerEvent.Error> onErrorListener = onError -> {
    logDebugStatement("onError");
    String errorCode = onError.getCode() + ": " + onError.getMessage();

    // A zero timestamp registers playback intent, if not yet reported, without recording a latency
    // start, since only positive timestamps are stored.
    shared.reportUserInitiatedPlayback((long) 0);

    double playbackTime = bitmovinPlayer.get().getCurrentTime();
    // A current time of 0 with lastPbTime 8000 reports the error at 8000 ms; a current time of 4.5
    // reports 4500.
    if (playbackTime > 0) {
      playbackTime = playbackTime * 1000;
    } else {
      playbackTime = lastPbTime;
    }
    MMSmartStreaming.getInstance().reportError(errorCode, (long) playbackTime);

  };

  public EventListener<PlayerEvent.PlaybackFinished> onPlaybackFinishedListener = onPlaybackFinished -> {
    logDebugStatement("onPlaybackFinished");

    // Sends STOPPED, resets the session and activates any deferred gapless item, while the
    // listeners stay attached.
    cleanupCurrItem();

  };

  public EventListener<PlayerEvent.Destroy> onDestroyListener = onDestroy -> {
    logDebugStatement("onDestroy");


    Log.d("AD_EVENT", "update called by ended/destroy");

    // An ad still running is closed with AD_ENDED before the plugin is shut down and the session
    // torn down.
    if (isSSAIAdPlaying){
      MMSmartStreaming.getInstance().reportAdState(MMAdState.AD_ENDED);
      Log.d("AD_EVENT", "AD ENDED FIRED");
      this.mmPreviousAdState = MMAdState.AD_ENDED;
      isSSAIAdPlaying = false;
    }

    if (mmSmartStreamingNowtilusSSAIPlugin != null) {
      Log.i("NNNN", "Not NUll");
      mmSmartStreamingNowtilusSSAIPlugin.closeSSAIAdManager();
    }

    // cleanUp detaches the listeners, so no further player events reach this adaptor after a
    // destroy.
    cleanUp();
    updatePlayerState();

  };

  public EventListener<PlayerEvent.Inactive> onInactiveListener = onInactive -> {
    logDebugStatement("onInactive");

    Log.d("AD_EVENT", "update called by inactive");

    // Ends a running ad like the destroy handler, but keeps the session, plugin and listeners.
    if (isSSAIAdPlaying){
      MMSmartStreaming.getInstance().reportAdState(MMAdState.AD_ENDED);
      Log.d("AD_EVENT", "AD ENDED FIRED");
      this.mmPreviousAdState = MMAdState.AD_ENDED;
      isSSAIAdPlaying = false;
    }

    updatePlayerState();

  };

  public EventListener<PlayerEvent.RenderFirstFrame> onRenderFirstFrameListener = onRenderFirstFrame -> {
    logDebugStatement("onRenderFirstFrame");
    // One more chance to send presentation info once frames are rendering.
    shared.updatePresentationInfo();

  };

  public EventListener<PlayerEvent.Ready> onPlayerReadyListener = open -> {
    logDebugStatement("onReady");
  };

  /**
   * Clears per-session flags and tracking. SSAI flags, mmPrevious states, the frame total,
   * assetInfo and gaplessSessionInfo are left as they are.
   */
  private void reset() {


    // Marks the session ended, so the next source load applies its asset at once.
    prevSessionTerminated = true;
    presentationInfoSet = false;
    initializationDone = false;
    userPlaybackIntentReported = false;
    isLatencySet = false;

    lastPbTime = 0;
    currentBitrate = 0;
    // -1 means no start recorded; reportUserInitiatedPlayback fills it only from this value.
    latencyStartTime = -1;
    isSeekInProgress = false;
    nextSequenceId = -1;
    firstChunkInfoSent = false;
    isStopSent = false;
    isOnloadSent = false;

    dlRateAggregator = null;
    // Old maps are emptied before fresh ones are built, so anything still holding the old maps
    // sees no entries.
    if (this.representationIDToTrackIDMap != null) {
      this.representationIDToTrackIDMap.clear();
    }
    if (this.trackIDToRepresentationIDMap != null) {
      this.trackIDToRepresentationIDMap.clear();
    }
    if (this.trackIDToBitrateMap != null) {
      this.trackIDToBitrateMap.clear();
    }

    this.representationIDToTrackIDMap = new HashMap<String, Integer>();
    this.trackIDToRepresentationIDMap = new HashMap<Integer, String>();
    this.trackIDToBitrateMap = new HashMap<Integer, Integer>();
    dlRateAggregator = new DownloadRateAggregator();

    logDebugStatement("Reset the session ...");
  }

  /**
   * Clears the SSAI and buffering flags and the frame total, which reset leaves untouched.
   */
  private void resetNewSession(){
    isSSAIAdPlaying = false;
    isAdRequestSent = false;
    isOnloadSent = false;
    isBuffering = false;
    cumulativeFramesDropped = 0;
  }

  /**
   * Static teardown for the shared instance. cleanupCurrItem runs here and again inside
   * cleanupSession, after which the listeners are detached.
   */
  public static void cleanUp() {
    logDebugStatement("================cleanUp=============");
    shared.cleanupCurrItem();
    shared.cleanupSession();

  }

  /**
   * Registers with MMSmartStreaming, stores the player and context, drops any pending gapless
   * item, then applies the asset.
   */
  private static void initializeAssetForPlayer(
      MMAVAssetInformation a_assetInfo, MMRegistrationInformation a_regInfo,
      Player a_player, Context a_ctx) {

    logDebugStatement("================initializeAssetForPlayer =============");
    setPlayerRegistrationInformation(a_regInfo, a_player, a_ctx);

    shared.gaplessSessionInfo = null;
    changeAssetForPlayer(a_assetInfo, a_player);
  }

  /**
   * Applies an asset as the current one and initializes a session for it. A player is swapped only
   * when a different one is already registered; with no registered player, the argument is not
   * stored.
   */
  private static void changeAssetForPlayer(
      MMAVAssetInformation assetInfo, Player player) {

    // A streamURL that fails to parse leaves assetURL as it was.
    if (streamURL != null){
      try {
        assetInfo.assetURL = new URL(streamURL);
      } catch (MalformedURLException e) {
        e.printStackTrace();
      }
    }

    // Both assetInfo and its assetURL must be non-null here, because this log line dereferences
    // them.
    logDebugStatement(
        "================changeAssetForPlayer =============" +
            assetInfo.assetURL.toString());

    shared.assetInfo = assetInfo;
    if (player != null) {
      if (bitmovinPlayer != null &&
          bitmovinPlayer.get() != null &&
          player != bitmovinPlayer.get()) {
        shared.cleanupSession();
        bitmovinPlayer = new WeakReference<Player>(player);
        shared.createSession(player);
      }
    }

    // Does nothing if a session is already initialized, since initializeSession checks
    // initializationDone.
    shared.initializeSession();


    // A registered player is required here. With autoplay on, intent is reported at once using the
    // current uptime in ms as the timestamp.
    if (bitmovinPlayer.get().getConfig().getPlaybackConfig().isAutoplayEnabled()) {
      shared.reportUserInitiatedPlayback(
          android.os.SystemClock.elapsedRealtime());
    }

  }

  /**
   * Public entry that applies the asset and content metadata, then starts the session and reports
   * intent and PLAYING. Unlike changeAssetForPlayer, any non-null player replaces the registered
   * one.
   */
  public static void updateAssetInfo(
      MMAVAssetInformation assetInfo, Player player, String season, String genre,
      String episodeNumber, String contentType, String videoType,
      String drmProtection, String seriesTitle) {

    if (streamURL != null){
      try {
        assetInfo.assetURL = new URL(streamURL);
      } catch (MalformedURLException e) {
        e.printStackTrace();
      }
    }

    logDebugStatement(
        "================changeAssetForPlayer =============" +
            assetInfo.assetURL.toString());

    shared.assetInfo = assetInfo;
    if (player != null) {
      // Listeners come off the old player before the reference changes and go onto the new one
      // after.
      shared.cleanupSession();
      bitmovinPlayer = new WeakReference<Player>(player);
      shared.createSession(player);
    }

    ContentMetadata metadata = new ContentMetadata();
    metadata.videoId = assetInfo.videoId;
    metadata.seriesTitle = seriesTitle;
    metadata.season = season;
    metadata.genre = genre;
    metadata.episodeNumber = episodeNumber;
    metadata.drmProtection = drmProtection;
    // The contentType parameter shadows the static field, so the static protocol value is not
    // changed here.
    metadata.contentType = contentType;
    metadata.assetName = assetInfo.assetName;
    metadata.assetId = assetInfo.assetID;
    metadata.videoType = videoType;
    // Storing the JSON makes initializeSession use the metadata overload.
    contentMetadataFromUser = metadata.getJSONObject();

    shared.initializeSession();
    // The probe is told PLAYING directly, right after intent is reported.
    shared.reportUserInitiatedPlayback(SystemClock.elapsedRealtime());
    SDKExperienceProbe.getInstance().onPlayerStateChanged(MMPlayerState.PLAYING);
  }

  /**
   * Starts the MMSmartStreaming session once per session. With no asset yet, it builds one from
   * JsonFromClient.
   */
  private void initializeSession() {
    String metafileURL = null;
    if (assetInfo == null) {
      JSONObject json;
      try {
        // A string that does not parse leaves json null, and the asset is then built from that
        // null object.
        json = new JSONObject(JsonFromClient);
      } catch (JSONException e) {
        e.printStackTrace();
        json = null;
      }
      shared.assetInfo = new MMAVAssetInformation(json);
    }

    if (!initializationDone && assetInfo != null) {
      if (assetInfo.metafileURL != null) {
        metafileURL = assetInfo.metafileURL.toString();
      }

      // The unresolved URL from setURL is used when the asset has no URL.
      String assetURL = assetInfo.assetURL == null ? unResolvedUrl : assetInfo.assetURL.toString();
      if (contentMetadataFromUser != null) {
        MMSmartStreaming.getInstance().initializeSession(
            assetInfo.qbrMode, assetURL, metafileURL,
            contentMetadataFromUser, this, isLive);
      } else {
        MMSmartStreaming.getInstance().initializeSession(
            assetInfo.qbrMode, assetURL, metafileURL,
            assetInfo.assetID, assetInfo.assetName, assetInfo.videoId, this, isLive);
      }

      // Custom pairs are forwarded one by one; a pair with a null or empty key or value is logged
      // and skipped.
      if (assetInfo.customKVPs != null && assetInfo.customKVPs.size() > 0) {
        for (Map.Entry<String, String> entry : assetInfo.customKVPs.entrySet()) {
          String key = entry.getKey();
          String value = entry.getValue();
          if (key != null && value != null && key.length() > 0 && value.length() > 0) {
            MMSmartStreaming.getInstance().reportCustomMetadata(key, value);
          } else {
            logDebugStatement("Ignoring the Custom Metadata (" + key + ":" + value + ")");
          }
          System.out.println();
        }
      }

      // prevSessionTerminated becoming false makes the next source load defer into a gapless item.
      initializationDone = true;
      prevSessionTerminated = false;
    }
  }

  public static void reportPlayerInfo(
      String a_playerName, String a_playerBrand, String a_playerVersion) {
    MMSmartStreaming.reportPlayerInfo(
        a_playerName, a_playerBrand, a_playerVersion);
  }

  /**
   * Registers with MMSmartStreaming when info is given, moves the listeners from any current
   * player to a_player, and reports device info from the context.
   */
  public static void setPlayerRegistrationInformation(
      MMRegistrationInformation a_registrationInfo, Player a_player,
      Context a_context) {
    if (a_registrationInfo != null) {

      logDebugStatement("setPlayerRegistrationInformation");
      MMSmartStreaming.registerMMSmartStreaming(
          a_registrationInfo.playerName,
          a_registrationInfo.customerID,
          a_registrationInfo.component,
          a_registrationInfo.subscriberID,
          a_registrationInfo.domainName,
          a_registrationInfo.subscriberType,
          a_registrationInfo.subscriberTag);
      // Passes brand, model and version into reportPlayerInfo's name, brand and version
      // parameters, in that order.
      reportPlayerInfo(
          a_registrationInfo.playerBrand,
          a_registrationInfo.playerModel,
          a_registrationInfo.playerVersion);
    }

    if (bitmovinPlayer != null && bitmovinPlayer.get() != null) {
      // Cleanup runs against the old player before the reference is replaced, so its listeners are
      // detached first.
      shared.cleanupSession();
    }
    if (a_player != null) {
      bitmovinPlayer = new WeakReference<Player>(a_player);
      shared.createSession(a_player);
    }

    if (a_context != null) {
      shared.setContext(a_context);
    }

  }

  public static void updateSubscriber(
      String a_subscriberId, String a_domainName, String a_subscriberTag) {
    MMSmartStreaming.updateSubscriber(
        a_subscriberId, a_domainName, a_subscriberTag);
  }

  public void updateSubscriberID(String a_subscriberId) {
    MMSmartStreaming.updateSubscriberID(a_subscriberId);
  }

  public static String getVersion() {
    return MMSmartStreaming.getVersion();
  }

  public ArrayList<String> getMissingPermissions(Context a_context) {
    ArrayList<String> missingPermissions =
        DeviceInfoHelper.getMissingPermissions(a_context);
    return missingPermissions;
  }

  public static void disableManifestsFetch(Boolean a_flag) {
    MMSmartStreaming.disableManifestsFetch(a_flag);
  }

  /**
   * Same call for a primitive flag, with any exception caught and printed.
   */
  public static void disableManifestsFetch(boolean a_flag) {
    try {
      MMSmartStreaming.disableManifestsFetch(a_flag);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * a_value must be non-null, since it is unboxed into enableLogging.
   */
  public static void enableLogTrace(Boolean a_value) {
    enableLogging = a_value;
    MMSmartStreaming.enableLogTrace(a_value);
  }

  // ===========================
  // MARK: Protocol implementation
  // ===========================

  @Override
  public void sessionInitializationCompleted(
      Integer a_sessionId, MMSmartStreamingInitializationStatus a_status,
      String a_message) {
  }

  /**
   * Both URLs start out equal. Redirects later change streamURL, while unResolvedUrl keeps the
   * value given here.
   */
  public void setURL(String url){
    unResolvedUrl = url;
    streamURL = url;
  }

  /**
   * Keeps the context weakly and reports brand, model, OS, release, carrier and screen size in
   * pixels. The carrier stays null when no telephony service is returned.
   */
  private void setContext(Context a_context) {
    if (enableLogging) Log.v(TAG, "setContext" + a_context);

    ctx = new WeakReference<Context>(a_context);
    Resources resources = ctx.get().getResources();
    DisplayMetrics metrics = resources.getDisplayMetrics();
    Integer hPixels = metrics.heightPixels;
    Integer wPixels = metrics.widthPixels;

    String carrierName = null;
    TelephonyManager manager =
        (TelephonyManager) ctx.get().getSystemService(
            Context.TELEPHONY_SERVICE);
    if (manager != null) {
      // get the cellular carrier name
      carrierName = manager.getNetworkOperatorName();
    }

    MMSmartStreaming.reportDeviceInfo(
        Build.BRAND, Build.MODEL, "Android", Build.VERSION.RELEASE, carrierName,
        wPixels, hPixels);
    // The same context is handed to DeviceInfoHelper.
    DeviceInfoHelper.getInstance()
        .setContext(
            ctx.get());

  }

  public void reportWifiSSID(String a_ssid) {
    MMSmartStreaming.getInstance().reportWifiSSID(a_ssid);
  }

  public void reportWifiDataRate(Integer a_dataRate) {
    MMSmartStreaming.getInstance().reportWifiDataRate(a_dataRate);
  }

  public void reportWifiSignalStrengthPercentage(Double a_signalStrength) {
    MMSmartStreaming.getInstance().reportWifiSignalStrengthPercentage(
        a_signalStrength);
  }

  /**
   * Builds the track maps and sends presentation info once per session. It runs only after
   * initialization with a live player reference, and a failed attempt is left for the next caller
   * to retry.
   */
  private void updatePresentationInfo() {

    MMPresentationInfo result = null;

    try {
      if (presentationInfoSet == false &&
          bitmovinPlayer != null &&
          bitmovinPlayer.get()!= null &&
          initializationDone) {
        logDebugStatement("updatePresentationInfo");

        // clear all maps
        trackIDToBitrateMap.clear();
        trackIDToRepresentationIDMap.clear();
        representationIDToTrackIDMap.clear();

        List<VideoQuality> availableQuals = bitmovinPlayer.get().getAvailableVideoQualities();


        // Live streams report -1; for others the duration in seconds becomes milliseconds, so 95.5
        // gives 95500.
        Double duration = bitmovinPlayer.get().isLive() == true ? -1 :
            (bitmovinPlayer.get().getDuration() * 1000);
        result = new MMPresentationInfo();

        result.isLive = bitmovinPlayer.get().isLive();
        result.duration = duration.longValue();

        logDebugStatement("Quality Levels " + availableQuals.size());
        for (int i = 0; i < availableQuals.size(); i++) {
          logDebugStatement(
              " id : " + availableQuals.get(i).getId() + " Quality: " +
                  availableQuals.get(i).getBitrate() + " " +
                  availableQuals.get(i).getWidth() + " x " +
                  availableQuals.get(i).getHeight());

          // Qualities [0 bps, 800000, 1500000] map only tracks 1 and 2, so track IDs can have
          // gaps.
          if (availableQuals.get(i).getBitrate() > 0 &&
              availableQuals.get(i).getId() != null) {
            result.representations.add(
                new MMRepresentation(
                    i, availableQuals.get(i).getBitrate(),
                    availableQuals.get(i).getWidth(),
                    availableQuals.get(i).getHeight(),
                    availableQuals.get(i).getCodec()));

            // build ad hoc maps used for reporting
            trackIDToBitrateMap.put(
                i, availableQuals.get(i).getBitrate());
            trackIDToRepresentationIDMap.put(
                i, availableQuals.get(i).getId());
            representationIDToTrackIDMap.put(
                availableQuals.get(i).getId(), i);
          }
        }

        boolean isProgressive = false;

        if (bitmovinPlayer != null &&
            bitmovinPlayer.get() != null &&
            bitmovinPlayer.get().getSource() != null &&
            bitmovinPlayer.get().getSource().getConfig() != null &&
            bitmovinPlayer.get().getSource().getConfig().getType() ==
                SourceType.Progressive) {
          isProgressive = true;
        }

        // for progressive atleast send duration, if its available.
        if (result.duration != 0 || result.isLive == true) {
          if (isProgressive || result.representations.size() > 0) {
            MMSmartStreaming.getInstance().setPresentationInformation(result);
            presentationInfoSet = true;
          }
        }
      }
    } catch (NullPointerException ex) {
      ex.printStackTrace();
    }

  }

  // ===========================
  // MARK: Internal Methods
  // ===========================

  private void initNewStream(String mURL, String type){

    if (streamURL == null || streamURL.equals(mURL)){
      streamURL = mURL;
    }else{
      if (mmSmartStreamingNowtilusSSAIPlugin == null){
        Log.i("LOL", "NULL 472");
        mmSmartStreamingNowtilusSSAIPlugin =
            (staticO == null) ? new MMSmartStreamingNowtilusSSAIPlugin(): staticO;
      }

      try {
        // HLS cuts at the last "/master" and adds "/vast.xml", so ".../x/master.m3u8" gives
        // ".../x/vast.xml". The DASH branch tests only the URL text and cuts at "/manifest".
        if (type.contains("Hls") && streamURL.contains(".m3u8")){
          vastURL = streamURL.substring(0, streamURL.lastIndexOf("/master")) + "/vast.xml";
        }else if (streamURL.contains("dash") && streamURL.contains(".mpd")){
          vastURL =  streamURL.substring(0, streamURL.lastIndexOf("/manifest")) + "/vast";
        }

      }catch (IndexOutOfBoundsException e){
        e.printStackTrace();
      }

      MMSmartStreamingBitmovinAdaptor.shared.setupNowtilusAdManager(streamURL, vastURL, true);
    }
  }

  /**
   * Always logs at debug level under TAG1, whatever enableLogging says.
   */
  private static void logDebugStatement(String msg) {
    Log.d(TAG1, msg);
  }

  /**
   * This never throws. An unknown source type leaves assetURL as the JSON gave it. An empty, null
   * or unparsable JSON gives an asset built from nulls. The matching contentType is
   * recorded as a side effect.
   */
  private static MMAVAssetInformation getAssetInformation(
      SourceConfig a_configInfo, String json) {

    MMAVAssetInformation result = null;
    try {
      if (json == null || json.length() == 0) {
        result = new MMAVAssetInformation(null, null, null);
      } else {
        logDebugStatement(json);
        try {
          JSONObject js = new JSONObject(json);
          result = new MMAVAssetInformation(js);
        } catch (Exception e) {
          logDebugStatement("Exception parsing the asset info ..." + e.toString());
          result = new MMAVAssetInformation(null, null, null);
        }
      }

      // A malformed URL jumps to the catch below, leaving assetURL from the JSON and contentType
      // unchanged.
      if (a_configInfo.getType() == SourceType.Hls) {
        result.assetURL = new URL(a_configInfo.getHlsSource().getUrl());
        contentType = "hls";
      } else if (a_configInfo.getType() == SourceType.Dash) {
        result.assetURL = new URL(a_configInfo.getDashSource().getUrl());
        contentType = "dash";
      } else if (a_configInfo.getType() == SourceType.Progressive) {
        result.assetURL = new URL(a_configInfo.getUrl());
        contentType = "progressive";
      } else if (a_configInfo.getType() == SourceType.Smooth) {
        result.assetURL = new URL(a_configInfo.getSmoothSource().getUrl());
        contentType = "mss";
      }
    } catch (Exception e) {
      logDebugStatement(
          "Exception parsing the asset info ..." + e.toString());
    }
    return result;
  }

  /**
   * When this creates a plugin, it also stores that plugin as staticO.
   */
  public MMSmartStreamingNowtilusSSAIPlugin getSSAIAdManager(){
    if (mmSmartStreamingNowtilusSSAIPlugin == null ){
      Log.i("LOL", "NULL 1038");
      mmSmartStreamingNowtilusSSAIPlugin =  new MMSmartStreamingNowtilusSSAIPlugin();
      staticO = this.mmSmartStreamingNowtilusSSAIPlugin;
    }
    // This returns the shared static plugin, or the instance field when none is set. It matches
    // the instance field unless helper() replaced it.
    return (staticO == null) ? mmSmartStreamingNowtilusSSAIPlugin : staticO;
  }

  /**
   * Sets the plugin that later lookups prefer; an instance field that is already filled keeps its
   * value.
   */
  public void helper(MMSmartStreamingNowtilusSSAIPlugin object){
    staticO = object;
  }

  /**
   * Ensures a plugin exists, then registers a listener that turns ad callbacks into
   * MMSmartStreaming ad states and playback times.
   */
  private void setNowtilusAdClient(){
    Log.i("CALLED", "setNowtilusAdClient");
    if (mmSmartStreamingNowtilusSSAIPlugin == null){
      Log.i("LOL", "NULL 1057");
      mmSmartStreamingNowtilusSSAIPlugin = (staticO == null) ? new MMSmartStreamingNowtilusSSAIPlugin(): staticO;
    }
    MMSSAIEventsListeners listeners = new MMSSAIEventsListeners() {
      @Override
      public void onAdComplete(mmAd a_ad) {
        Log.i("LOL", "onAdComplete");
        if ((a_ad != null) && a_ad.adDuration > 0)
          MMSmartStreaming.getInstance().reportAdPlaybackTime(a_ad.adDuration * 1000L);

        MMSmartStreaming.getInstance().reportAdState(MMAdState.AD_COMPLETED);
        isSSAIAdPlaying = false;

        mmPreviousAdState = MMAdState.AD_COMPLETED;

        if (mmPreviousPlayerState == MMPlayerState.PAUSED){
          mmPreviousPlayerState = MMPlayerState.PLAYING;
          MMSmartStreaming.getInstance().reportPlayerState(mmPreviousPlayerState);
        }
        Log.d("AD_EVENT", "update called by ad complete");



        updatePlayerState();

      }

      @Override
      public void onAdFirstQuartile(mmAd a_ad) {
        // The ad flag is set before updatePlayerState, so it takes the ad pause and resume path.
        isSSAIAdPlaying = true;
        updatePlayerState();
        MMSmartStreaming.getInstance().reportAdState(MMAdState.AD_FIRST_QUARTILE);

      }

      @Override
      public void onAdImpression(mmAd a_ad) {
        Log.i("LOL", "onAdImpression");

        // AD_REQUEST is sent once per session, and only after onPlay with a non-null ad;
        // impression info and AD_IMPRESSION follow every time.
        if (a_ad != null && !isAdRequestSent && isOnloadSent){
          MMSmartStreaming.getInstance().reportAdState(MMAdState.AD_REQUEST);
          isAdRequestSent = true;
        }

        reportAdInfo(a_ad);
        MMSmartStreaming.getInstance().reportAdState(MMAdState.AD_IMPRESSION);

      }

      @Override
      public void onAdMidpoint(mmAd a_ad) {
        isSSAIAdPlaying = true;
        updatePlayerState();
        MMSmartStreaming.getInstance().reportAdState(MMAdState.AD_MIDPOINT);
      }

      @Override
      public void onAdProgress(mmAd a_ad) {
        isSSAIAdPlaying = true;
        // Ad time in seconds goes out as ms, so 7 gives 7000; negative values are not sent.
        if (a_ad != null){
          long curTime = a_ad.getAdCurrentPlaybackTimeInSec();
          if (curTime >= 0)
            MMSmartStreaming.getInstance().reportAdPlaybackTime(curTime * 1000);
        }
        updatePlayerState();
      }

      @Override
      public void onAdStarted(mmAd a_ad) {
        // Content is reported PAUSED once for the ad, and the ad state becomes AD_PLAYING so that
        // later pauses can be reported.
        if (mmPreviousPlayerState != MMPlayerState.PAUSED) {
          mmPreviousPlayerState = MMPlayerState.PAUSED;
          MMSmartStreaming.getInstance().reportPlayerState(mmPreviousPlayerState);
        }
        mmPreviousAdState = MMAdState.AD_PLAYING;
        isSSAIAdPlaying = true;
        updatePlayerState();
        reportAdInfo(a_ad);
        MMSmartStreaming.getInstance().reportAdState(MMAdState.AD_STARTED);
      }

      @Override
      public void onAdThirdQuartile(mmAd a_ad) {
        // Unlike the other quartile callbacks, this one leaves isSSAIAdPlaying unchanged.
        updatePlayerState();
        MMSmartStreaming.getInstance().reportAdState(MMAdState.AD_THIRD_QUARTILE);

      }

      // Sends linear SSAI ad info with the duration in ms. getPosition must be non-null; "PRE"
      // maps to pre, "POST" to post and anything else to mid.
      public void reportAdInfo(mmAd ad){
        if (ad != null) {
          MMAdInfo info = new MMAdInfo();
          info.adClient = "mmAds-Nowtilus";
          info.adType = MMAdType.AD_LINEAR;
          info.adID = ad.getAdId();
          info.adDuration = ad.getAdDuration() * 1000L;
          info.adCreativeType = ad.getStreamType();
          info.adServer = ad.getAdServer();
          info.setSSAI(true);
          String PositionString = ad.getPosition();
          String position = "mid";
          if (PositionString.equals("PRE")){
            position = "pre";
          }else if (PositionString.equals("POST")){
            position = "post";
          }
          info.adPosition = position;
          MMSmartStreaming.getInstance().reportAdInfo(info);
        }
      }

    };

    if(mmSmartStreamingNowtilusSSAIPlugin != null) {
      Log.i("CALLED", "Ad listeners added");
      // No listener is attached if the plugin is null.
      mmSmartStreamingNowtilusSSAIPlugin.addListener(listeners);
    }
  }

  // Reports play/pause transitions, or ad pause/resume while an SSAI ad is playing
  private void updatePlayerState(){
    // The branch is entered when the player says it is playing or PLAYING was the last state
    // recorded; the first matching branch wins. For example, a recorded PAUSED with the player
    // playing and no ad reports PLAYING once, and later calls return early.
    if (bitmovinPlayer.get().isPlaying() == true || mmPreviousPlayerState == MMPlayerState.PLAYING){
      // During an ad, only AD_RESUMED is sent, and only from AD_PAUSED; content state stays as it
      // is.
      if (isSSAIAdPlaying){
        if (mmPreviousAdState == MMAdState.AD_PAUSED){
          MMSmartStreaming.getInstance().reportAdState(MMAdState.AD_RESUMED);
          mmPreviousAdState = MMAdState.AD_PLAYING;
        }
        return;
      }
      if  (mmPreviousPlayerState == MMPlayerState.PLAYING)
        return;

      mmPreviousPlayerState = MMPlayerState.PLAYING;
      MMSmartStreaming.getInstance().reportPlayerState(mmPreviousPlayerState);
      Log.d("getPlayerStateLog", mmPreviousPlayerState.toString());
      return;

    }else if (bitmovinPlayer.get().isPaused() == true ||  mmPreviousPlayerState == MMPlayerState.PAUSED){
      if (isSSAIAdPlaying){

        if (mmPreviousAdState == MMAdState.AD_PLAYING){
          MMSmartStreaming.getInstance().reportAdState(MMAdState.AD_PAUSED);
          mmPreviousAdState = MMAdState.AD_PAUSED;
        }
        return;
      }
      if  (mmPreviousPlayerState == MMPlayerState.PAUSED)
        return;

      mmPreviousPlayerState = MMPlayerState.PAUSED;
      MMSmartStreaming.getInstance().reportPlayerState(mmPreviousPlayerState);
      Log.d("getPlayerStateLog", mmPreviousPlayerState.toString());
      return;
    }


  }

  /**
   * Sets up the Nowtilus SSAI ad manager for the given stream and VAST URLs.
   */
  public void setupNowtilusAdManager(String a_adURL, String a_vastURL, boolean a_enableAds){
     Log.i("CALLED", "setupNowtilusAdManager");
    // This call also creates the plugin, so the init below has one to use.
    setNowtilusAdClient();

    if(mmSmartStreamingNowtilusSSAIPlugin != null) {
      mmSmartStreamingNowtilusSSAIPlugin.mmSSAIClientInit(a_adURL, a_vastURL, a_enableAds, true, null);
    }
  }

  /**
   * True when the asset disables QBR, a seek is in progress or the track maps are empty; in those
   * cases the player's ABR keeps control. assetInfo must be non-null here.
   */
  private boolean isQubitisationDisabled() {
    if (assetInfo.qbrMode == MMQBRMode.QBRModeDisabled ||
        isSeekInProgress == true ||
        representationIDToTrackIDMap.isEmpty()) {
      return true;
    }
    return false;
  }

  /* Reporting Method below */

  public void setContentProviderDetails(String a_name) {
    MMSmartStreaming.getInstance().setContentProviderDetails(a_name);
  }

  public void reportAdState(MMAdState a_state) {
    MMSmartStreaming.getInstance().reportAdState(a_state);
  }

  public void reportAdPlaybackTime(Long a_position) {
    MMSmartStreaming.getInstance().reportAdPlaybackTime(a_position);
  }

  public void reportAdError(String a_description, Long a_adPosition) {
    MMSmartStreaming.getInstance().reportAdError(a_description, a_adPosition);
  }

  public void reportCustomMetadata(String a_name, String a_value) {
    // Pairs with a null name or value are dropped without being sent.
    if (a_name != null && a_value != null) {
      MMSmartStreaming.getInstance().reportCustomMetadata(a_name, a_value);
    }
  }

  public void reportMetricValue(MMOverridableMetric a_type, String a_value) {
    // Reports with a null type or value are dropped without being sent.
    if (a_type != null && a_value != null) {
      MMSmartStreaming.getInstance().reportMetricValue(a_type, a_value);
    }
  }

  public void reportPlaybackPosition(Long a_seconds) {
    MMSmartStreaming.getInstance().reportPlaybackPosition(a_seconds);
  }

  public void reportError(String a_description, Long a_positionInSeconds) {
    // Intent goes out with timestamp 0 before the error, the same way onErrorListener does it.
    shared.reportUserInitiatedPlayback((long)0);
    MMSmartStreaming.getInstance().reportError(
        a_description, a_positionInSeconds);
  }

  public void reportDownloadRate(Long a_value) {
    MMSmartStreaming.getInstance().reportDownloadRate(a_value);
  }

  /**
   * a_value must be non-null. Counts 3 then 2 send 3, then 5.
   */
  public void reportFrameLoss(Integer a_value) {
    if (logStackTrace)
      Log.v(StackTraceLogTag, "reportFrameLossLog - " + a_value);
    cumulativeFramesDropped += a_value;
    MMSmartStreaming.getInstance().reportFrameLoss(cumulativeFramesDropped);
  }

  public void reportABRSwitch(Integer a_prevTrackIdx, Integer a_curTrackIdx) {
    MMSmartStreaming.getInstance().reportABRSwitch(a_prevTrackIdx, a_curTrackIdx);
  }

  public void reportChunkRequest(MMChunkInformation a_info) {
    MMSmartStreaming.getInstance().reportChunkRequest(a_info);
  }

  /**
   * Sends intent once per session. The first positive timestamp becomes latencyStartTime when none
   * is recorded, and zero sends intent without setting it.
   */
  public void reportUserInitiatedPlayback(Long a_timestamp) {

    if (userPlaybackIntentReported == false) {
      if (latencyStartTime == -1 && a_timestamp > 0)
        latencyStartTime = a_timestamp;
      MMSmartStreaming.getInstance().reportUserInitiatedPlayback();
      userPlaybackIntentReported = true;
    }

  }

  // Holds the asset, chunk and download info of a gapless playback item
  // until it becomes the active session.

  public class GaplessSessionInfo {

    /**
     * Replayed into the rate aggregator as size and downloadTime in milliseconds.
     */
    public class DownloadRecord {
      public long size;
      public int downloadTime;
    }

    public MMAVAssetInformation assetInfo;
    /**
     * Replayed as chunk requests when the item becomes active.
     */
    public ArrayList<MMChunkInformation> chunks;
    public ArrayList<DownloadRecord> downloads;

    public GaplessSessionInfo(MMAVAssetInformation a_assetInfo) {
      this.assetInfo = a_assetInfo;
      this.chunks = new ArrayList<MMChunkInformation>();
      this.downloads = new ArrayList<DownloadRecord>();
    }

    public static MMAVAssetInformation getAssetInfo(GaplessSessionInfo a_info) {
      return a_info.assetInfo;
    }

    public static ArrayList<DownloadRecord> getDownloads(GaplessSessionInfo a_info) {
      return a_info.downloads;
    }

    public static ArrayList<MMChunkInformation> getChunks(GaplessSessionInfo a_info) {
      return a_info.chunks;
    }
  }

  public void updateSubscriber(String a_subscriberId, String a_domainId) {
    MMSmartStreaming.updateSubscriber(a_subscriberId, a_domainId);
  }

  /**
   * Set once the master URL is built and never cleared by reset, so it holds for the life of the
   * process.
   */
  private static boolean adSetup = false;

  /**
   * Asset JSON read on every source load, and by initializeSession when no asset exists.
   */
  public static String JsonFromClient = "";

  /**
   * Adaptation callback that returns the representation ID to play, either the player's suggestion
   * or a QBR replacement.
   */
  public static VideoAdaptation VideoAdaptationListenerAltaVex = new VideoAdaptation() {

    @Override
    public String onVideoAdaptation(VideoAdaptationData data) {

      String currentId = data.getSuggested();
      // Retried first so the track maps exist before isQubitisationDisabled checks them.
      shared.updatePresentationInfo();

      if (shared.isQubitisationDisabled()) {
        return currentId;
      }

      // Fresh buffer target and position feed the segment estimate below.
      bufferLen = (long) bitmovinPlayer.get().getBuffer().getLevel(BufferType.ForwardDuration, MediaType.Video).getTargetLevel();
      playbackPos = (long) bitmovinPlayer.get().getCurrentTime();

      try{
        int check = segDuration;
      }catch (NullPointerException ex){
        logDebugStatement("Exception getting segment duration...retrying"+ ex.toString());
      }

      // A segment duration of zero or less keeps the player's suggestion.
      if (segDuration <= 0){
        return currentId;
      }

      // Approximate the next segment number from buffer length and playback position
      if (bufferLen >= 0){
        // With a buffer of 12, a position of 30 and a segDuration of 6000: (12 + 30) / 6 gives 7.
        int i = (int)  (Math.ceil(bufferLen) + Math.ceil(playbackPos)) / (segDuration/1000);
        nextSequenceId = i;
        // If the estimate repeats the last one, it moves one ahead: a previous 7 and a computed 7
        // give 8.
        if (prevSegmentNumber == nextSequenceId){
          nextSequenceId++;
        }
        prevSegmentNumber = nextSequenceId;
        logDebugStatement("QBRAnalyze Approx nxt SegNum:" + nextSequenceId + " cur:"+currentSegmentNumber + " buf: "+ bufferLen + " pos:"+ playbackPos);
      }

      long rate = shared.dlRateAggregator.getDownloadRate();
      // Returns null for a representation ID that was not mapped, which keeps the suggestion
      // below.
      Integer trackIndex = shared.representationIDToTrackIDMap.get(currentId); // get TrackID using Representation ID

      if (trackIndex == null) {
        logDebugStatement("Unknown suggestion for adaptation ..." + currentId);
        return currentId;
      }


      // defaultStreamIndex keeps the suggested track ID, while trackIndex is reused for that
      // track's bitrate.
      Integer defaultStreamIndex = trackIndex;

      trackIndex = shared.trackIDToBitrateMap.get(trackIndex); // using TrackID get The Bitrate

      // QBR selection waits for the first onPlay.
      if (isOnloadSent){

        // When the download rate is below the bandwidth MMSmartStreaming gives for the suggested
        // track, the loop's first pass repeats that check and, if it holds, steps down one track
        // index, so 3 becomes 2; track 0 stays.
        if ( rate < MMSmartStreaming.getInstance().getQBRBandwidth(defaultStreamIndex, trackIndex, (long) bitmovinPlayer.get().getBuffer().getLevel(BufferType.ForwardDuration, MediaType.Video).getTargetLevel(), (long) (bitmovinPlayer.get().getCurrentTime()*1000))){
          for (int i = defaultStreamIndex - 1; i >= 0; i--){
            if ( rate < MMSmartStreaming.getInstance().getQBRBandwidth(defaultStreamIndex, trackIndex, (long) bitmovinPlayer.get().getBuffer().getLevel(BufferType.ForwardDuration, MediaType.Video).getTargetLevel(), (long) (bitmovinPlayer.get().getCurrentTime()*1000))) {
              defaultStreamIndex = i;
              break;
            }
          }
        }


        // MMSmartStreaming gets the candidate track and the estimated sequence. A null reply, or
        // one without a track, keeps the player's suggestion.
        MMChunkInformation qbrInfo = new MMChunkInformation();
        qbrInfo.trackIdx = defaultStreamIndex;
        qbrInfo.sequence = nextSequenceId;
        MMChunkInformation qbrNewInfo = MMSmartStreaming.getInstance().getQBRChunk(qbrInfo);

        if (qbrNewInfo == null || qbrNewInfo.trackIdx == null) {
          return currentId;
        }
        // Maps the returned track ID back to the representation ID the player expects.
        currentId = shared.trackIDToRepresentationIDMap.get(qbrNewInfo.trackIdx);
      }

      return currentId;

    }
  };

}
