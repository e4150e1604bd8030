/*
 * Tracks the state of one scheduled ad item: its source list and current source index, its load
 * status, the IMA ads manager driving it, and the current ad break and ad. Status changes are
 * pushed to the registered status listeners. Ad errors from the attached ads manager, and player
 * errors handed to the exposed error listener, are fanned out to their own listener sets. Setting
 * a new ads manager moves the internal event and error listeners from the old manager to the new
 * one and clears the started and finished flags. The item's position string is resolved to seconds
 * through TimeParser and cached per input position.
 */
package com.bitmovin.player.ads;

import android.view.ViewGroup;

import com.bitmovin.player.api.advertising.Ad;
import com.bitmovin.player.api.advertising.AdBreak;
import com.bitmovin.player.api.advertising.AdConfig;
import com.bitmovin.player.api.advertising.AdItem;
import com.bitmovin.player.api.advertising.AdTag;
import com.bitmovin.player.api.advertising.AdTagType;
import com.bitmovin.player.api.deficiency.PlayerWarningCode;
import com.bitmovin.player.api.event.EventListener;
import com.bitmovin.player.api.event.PlayerEvent;
import com.bitmovin.player.api.source.SourceConfig;
import com.bitmovin.player.deficiency.WarningCallback;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsManager;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdSession {

  static final Logger LOG = LoggerFactory.getLogger(AdSession.class);
  /**
   * The single listener handed out by getPlayerErrorListener; it forwards each player error to
   * every listener added through addPlayerErrorListener.
   */
  private final EventListener<PlayerEvent.Error> playerEventListeners = new EventListener<PlayerEvent.Error>() {
    @Override
    public void onEvent(PlayerEvent.Error error) {
      for (EventListener l : playerErrorListeners) {
        l.onEvent(error);
      }
    }
  };
  /**
   * Created once and bound to this session, so that the same instance can later be removed from an
   * old ads manager in setAdsManager.
   */
  private final AdEvent.AdEventListener adEventListener = new AdEventHandler(this);
  /**
   * Relays each ad error from the attached ads manager to every registered ad error listener. Its
   * identity stays fixed so that setAdsManager can remove it again.
   */
  private final AdErrorEvent.AdErrorListener adErrorListener = new AdErrorEvent.AdErrorListener() {

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
      for (AdErrorEvent.AdErrorListener l : adErrorListeners) {
        l.onAdError(adErrorEvent);
      }
    }
  };
  final WarningCallback warningReporter;
  private final AdItem adItem;
  private final Set<AdItemStatusListener> listeners;
  private final Set<AdErrorEvent.AdErrorListener> adErrorListeners;
  private final Set<EventListener<PlayerEvent.Error>> playerErrorListeners;
  final Set<AdEvent.AdEventListener> adEventListeners;
  /**
   * Package-visible flags, cleared whenever a new ads manager is set and by the matching reset
   * methods.
   */
  boolean adsManagerStarted;
  boolean adsFinished;
  private AdBreak adBreak;
  private AdConfig adConfig;
  private Ad ad;
  private boolean adsActive;
  private AdItemStatus adState;
  /**
   * Index into the ad item's sources; it starts at 0 and is moved forward only by advanceSource.
   */
  private int currentSourceIndex;
  /**
   * The position for which adPosition was last computed; it holds Double.MIN_VALUE until the first
   * computation.
   */
  private double lastPosition;
  private double adPosition;
  private SourceConfig sourceConfig;
  private AdsManager adsManager;

  public AdSession(AdItem adItem, WarningCallback warningReporter) {
    this.adItem = adItem;
    this.warningReporter = warningReporter;
    this.currentSourceIndex = 0;
    this.lastPosition = Double.MIN_VALUE;
    this.adState = AdItemStatus.NOT_LOADED;
    this.listeners = new HashSet<>();
    this.adEventListeners = new HashSet<>();
    this.adErrorListeners = new HashSet<>();
    this.playerErrorListeners = new HashSet<>();
    this.adBreak = null;
    this.adConfig = null;
    this.ad = null;
    this.adsActive = false;
  }

  /**
   * Called only from setAdState, after the status has actually changed.
   */
  private void notifyStateChanged() {
    for (AdItemStatusListener listener : listeners) {
      listener.onAdItemStatusChanged(this, adState);
    }
  }

  public AdConfig getAdConfig() {
    return adConfig;
  }

  public AdItem getAdItem() {
    return adItem;
  }

  public AdItemStatus getAdState() {
    return adState;
  }

  public AdsManager getAdsManager() {
    return this.adsManager;
  }

  public SourceConfig getSourceConfig() {
    return sourceConfig;
  }

  public EventListener<PlayerEvent.Error> getPlayerErrorListener() {
    return playerEventListeners;
  }

  public int getCurrentSourceIndex() {
    return currentSourceIndex;
  }

  public int getSourceCount() {
    return adItem.getSources().length;
  }

  /**
   * Moves to the next source while one remains. With 3 sources, indices 0 and 1 advance and return
   * true, while index 2 returns false and leaves the index unchanged.
   */
  public boolean advanceSource() {
    if (this.getCurrentSourceIndex() < this.getSourceCount() - 1) {
      this.currentSourceIndex++;
      return true;
    }
    return false;
  }

  public boolean isAdsActive() {
    return adsActive;
  }

  /**
   * Returns false when no ads manager is attached, so a missing manager is not reported as an
   * empty cue-point list.
   */
  public boolean hasNoCuePoints() {
    if (this.getAdsManager() == null) {
      return false;
    }
    return this.getAdsManager().getAdCuePoints().size() == 0;
  }

  public boolean isAdsFinishedFlag() {
    return adsFinished;
  }

  public boolean isAdsManagerStarted() {
    return adsManagerStarted;
  }

  public void resetAdsFinished() {
    adsFinished = false;
  }

  public void resetAdsManagerStarted() {
    adsManagerStarted = false;
  }

  public Ad getAd() {
    return ad;
  }

  public AdBreak getAdBreak() {
    return adBreak;
  }

  public void removeListener(AdItemStatusListener listener) {
    this.listeners.remove(listener);
  }

  public void clearPlayerErrorListeners() {
    playerErrorListeners.clear();
  }

  public void addListener(AdItemStatusListener listener) {
    listeners.add(listener);
  }

  public void addAdEventListener(AdEvent.AdEventListener listener) {
    adEventListeners.add(listener);
  }

  public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
    adErrorListeners.add(listener);
  }

  public void addPlayerErrorListener(EventListener<PlayerEvent.Error> listener) {
    playerErrorListeners.add(listener);
  }

  public void setAdBreak(AdBreak adBreak) {
    this.adBreak = adBreak;
  }

  /**
   * Also appends the ad to the current break's ad list unless the list already contains it, so
   * repeated calls with the same ad do not duplicate it. A null ad or a missing break only stores
   * the field.
   */
  public void setAd(Ad ad) {
    this.ad = ad;

    if (ad != null && this.adBreak != null) {
      List<Ad> ads = adBreak.getAds();
      if (!ads.contains(ad)) {
        ads.add(ad);
      }
    }
  }

  public void setAdConfig(AdConfig adConfig) {
    this.adConfig = adConfig;
  }

  public void setSourceConfig(SourceConfig sourceConfig) {
    this.sourceConfig = sourceConfig;
  }

  public void setAdsActive(boolean adsActive) {
    this.adsActive = adsActive;
  }

  /**
   * Listeners must be detached from the previous manager before the field is overwritten, because
   * afterwards this class holds no reference to it. Passing null detaches from the old manager and
   * leaves no manager attached.
   */
  public void setAdsManager(AdsManager adsManager) {
    if (this.adsManager != null) {
      this.adsManager.removeAdEventListener(adEventListener);
      this.adsManager.removeAdErrorListener(adErrorListener);
    }

    this.adsManager = adsManager;
    this.adsManagerStarted = false;
    this.adsFinished = false;

    if (this.adsManager != null) {
      this.adsManager.addAdEventListener(adEventListener);
      this.adsManager.addAdErrorListener(adErrorListener);
    }
  }

  /**
   * Recomputes only when pos differs from the previous call. For example, an item position of
   * "50%" with pos 120 yields 60; a second call with 120 returns the cached 60 without parsing
   * again.
   */
  public double getAdPositionAt(double pos) {
    if (lastPosition != pos) {
      lastPosition = pos;
      adPosition = TimeParser.parseOffset(adItem.getPosition(), pos);
    }
    return adPosition;
  }

  /**
   * Listeners fire only on an actual transition; setting the same status again notifies no one.
   */
  public void setAdState(AdItemStatus state) {
    if (adState != state) {
      adState = state;
      notifyStateChanged();
    }
  }

  /**
   * True when the active flag agrees with whether a container was given: active with a container,
   * or inactive with none.
   */
  public boolean canPlayAd(ViewGroup adContainer) {
    return (isAdsActive() && adContainer != null) || (!isAdsActive() && adContainer == null);
  }

  /**
   * Builds a fresh ad break from the adBreakTime metadata value. The time defaults to 0 when the
   * key is absent, null or not a number, and an unparsable value also raises an advertising
   * warning.
   */
  private void loadAdBreakTime(Map<String, String> metadata) {
    double adBreakTime = 0.0d;
    if (metadata != null && metadata.containsKey("adBreakTime")) {
      final String time = metadata.get("adBreakTime");

      if (time != null) {
        try {
          adBreakTime = Double.parseDouble(time);
        } catch (NumberFormatException e) {
          String message = "Couldn't convert adBreakTime string to double. Value: " + time;
          warningReporter.warn(PlayerWarningCode.AdvertisingGeneral, message);
          LOG.debug(message);
        }
      }
    }

    String offsetOrBreakTime;
    // A time of 0 means pre-roll and -1 means post-roll, and the post-roll break takes
    // lastPosition as its time. Any other value is kept as it is and formatted as the offset
    // string.
    if (adBreakTime == 0.0) {
      offsetOrBreakTime = "pre";
    } else if (adBreakTime == -1.0) {
      adBreakTime = lastPosition;
      offsetOrBreakTime = "post";
    } else {
      // Locale.ROOT keeps a dot as the decimal separator; for example, 12.5 becomes "12.500000".
      offsetOrBreakTime = String.format(Locale.ROOT, "%f", adBreakTime);
    }

    // Each call creates a new break with a random UUID id and an empty VAST tag, replacing any
    // current break.
    setAdBreak(
      new SourceAdBreak(UUID.randomUUID().toString(), adBreakTime, offsetOrBreakTime, new AdTag("", AdTagType.Vast)));
  }

}
