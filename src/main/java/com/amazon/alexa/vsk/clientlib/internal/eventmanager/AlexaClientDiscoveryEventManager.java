/*
 * Tracks whether the discovery event has been sent, both in a static in-memory flag and in storage
 * kept through DataStorageHelper (post time, capabilities hash, application instance id).
 * setDiscoveryEventSentToAlexa records all of these, and clearDiscoveryEventSendToAlexa resets
 * them. getDiscoveryEventStatusFromSharedPreference reads only the stored values, so it can report
 * a past send even after the in-memory flag has been lost.
 */
package com.amazon.alexa.vsk.clientlib.internal.eventmanager;

import com.amazon.alexa.vsk.clientlib.AlexaClientManager;
import com.amazon.alexa.vsk.clientlib.internal.util.DataStorageHelper;
import com.amazon.alexa.vsk.clientlib.internal.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class AlexaClientDiscoveryEventManager {
  private static final String TAG = AlexaClientDiscoveryEventManager.class.getSimpleName();

  private static final DataStorageHelper sharedPrefs = DataStorageHelper.getInstance();

  private static final String DISCOVERY_EVENT_POST_TIME = "DiscoveryEventPostTime";
  private static final String DISCOVERY_EVENT_CAPABILITIES_HASH =
      "DiscoveryEventCapabilitiesHash";
  private static final String LAST_APPLICATION_INSTANCE_ID = "LastApplicationInstanceId";

  /**
   * Static, so every instance of the manager shares one flag for the life of the process. It is
   * never loaded from storage, and only the testing skip, set and clear change it.
   */
  private static AtomicBoolean sIsDiscoverySendToAlexa = new AtomicBoolean(false);

  /**
   * Skips the sending of the Discovery Event for testing.
   * @return true if the call is skipped for testing.
   */
  public boolean isSkipDiscoveryEventForTesting() {
    if (AlexaClientManager.isPreferenceSet(
            "skipDiscoveryEventForTesting")){
      Log.i(TAG, "Skipping Discovery event for testing.");
      // The flag is marked as sent while nothing is written to storage, so
      // isDiscoveryEventSentToAlexa returns true for this process only.
      sIsDiscoverySendToAlexa.set(true);
      return true;
    } else {
      return false;
    }
  }

  boolean isDiscoveryEventSentToAlexa(){
    return sIsDiscoverySendToAlexa.get();
  }

  boolean getDiscoveryEventStatusFromSharedPreference() {
    final long currentTime = System.currentTimeMillis();
    long cachedLastDiscoveryPostedTime =
            sharedPrefs.getLong(DISCOVERY_EVENT_POST_TIME,0);
    Log.i(TAG, "CachedLastDiscoveryPostedTime:" + cachedLastDiscoveryPostedTime +
            " diff: " + (currentTime - cachedLastDiscoveryPostedTime));

    // Valid cache of Discovery Event must have posted time.
    if (cachedLastDiscoveryPostedTime != 0 &&
            currentTime >= cachedLastDiscoveryPostedTime) {
      String cachedLastDiscoveryCapabilities = sharedPrefs.getStringUnencrypted(
              DISCOVERY_EVENT_CAPABILITIES_HASH,"");
      Log.i(TAG, "CachedLastDiscoveryCapabilitiesHash:" +
              cachedLastDiscoveryCapabilities +
              " vs " + AlexaClientManager.getCapabilitiesHashValue());

      // Cache is valid only if the capabilities hash is unchanged.
      if (!cachedLastDiscoveryCapabilities.equals(
              AlexaClientManager.getCapabilitiesHashValue())){
        return false; // stop here, need to create Discovery event
      }
    } else {
      return false;
    }

    // Final check: a changed application instance id invalidates the record even when the time and
    // hash checks pass.
    String lastApplicationInstanceId = sharedPrefs.getString(LAST_APPLICATION_INSTANCE_ID, "");
    return AlexaClientManager.getSharedInstance().getApplicationInstanceId()
            .equals(lastApplicationInstanceId);
  }

  public void setDiscoveryEventSentToAlexa() {
    sIsDiscoverySendToAlexa.set(true);
    sharedPrefs.putLong(DISCOVERY_EVENT_POST_TIME, System.currentTimeMillis());
    sharedPrefs.putStringUnencrypted(DISCOVERY_EVENT_CAPABILITIES_HASH,
            AlexaClientManager.getCapabilitiesHashValue());
    sharedPrefs.putString(
        LAST_APPLICATION_INSTANCE_ID,
        AlexaClientManager.getSharedInstance().getApplicationInstanceId()
    );
  }

  void clearDiscoveryEventSendToAlexa() {
    sIsDiscoverySendToAlexa.set(false);
    // Writes 0 rather than removing the key; the status check reads 0 as no stored send.
    sharedPrefs.putLong(DISCOVERY_EVENT_POST_TIME, 0);
    sharedPrefs.putStringUnencrypted(DISCOVERY_EVENT_CAPABILITIES_HASH,"");
    sharedPrefs.putString(LAST_APPLICATION_INSTANCE_ID, "");
  }
}
