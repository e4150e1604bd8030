/*
 * Turns Alexa client status changes, discovery and UI-state updates into event jobs and delivers
 * them from one background worker thread. The three status callbacks update static properties
 * shared by every instance. A discovery event is posted first, and status-changed events follow
 * once all three properties are true. sendMessage wraps each JSON message in a post job and puts
 * it on a static blocking queue. run() drains that queue and checks network, endpoint, blocked
 * events, realm change and discovery delivery before sending. Jobs that must wait go back on the
 * queue after a delay through a shared handler.
 */
package com.amazon.alexa.vsk.clientlib.internal.eventmanager;

import android.content.Context;

import com.amazon.alexa.vsk.clientlib.AlexaClientManager;
import com.amazon.alexa.vsk.clientlib.internal.androidLibHelpers.AlexaClientHandler;
import com.amazon.alexa.vsk.clientlib.internal.androidLibHelpers.AlexaClientStringUtils;
import com.amazon.alexa.vsk.clientlib.internal.androidLibHelpers.ApplicationInfoUtils;
import com.amazon.alexa.vsk.clientlib.internal.androidLibHelpers.NetworkUtils;
import com.amazon.alexa.vsk.clientlib.internal.endpoint.AlexaApiEndpoint;
import com.amazon.alexa.vsk.clientlib.internal.endpoint.AlexaApiEndpointResult;
import com.amazon.alexa.vsk.clientlib.internal.eventbuilder.AlexaClientDiscoveryEvent;
import com.amazon.alexa.vsk.clientlib.internal.eventbuilder.AlexaClientPropertyChangedEvent;
import com.amazon.alexa.vsk.clientlib.internal.eventbuilder.AlexaClientStateChangedEvent;
import com.amazon.alexa.vsk.clientlib.internal.eventbuilder.AlexaClientUIStateChangedEvent;
import com.amazon.alexa.vsk.clientlib.internal.gateway.AlexaClientEventPostJob;
import com.amazon.alexa.vsk.clientlib.internal.property.AlexaClientEventProperty;
import com.amazon.alexa.vsk.clientlib.internal.util.EventType;
import com.amazon.alexa.vsk.clientlib.internal.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;

public final class AlexaClientEventManager
  implements Runnable, EventManager
{
  /**
   * Same 5000 ms step that run() uses as a literal for offline retries and for each backoff
   * increment.
   */
  private static final long DELAYED_EVENT_POST_INTERVAL = 5000L;
  /**
   * Separates the four sanitized parts of an endpoint id: android id, skill id, skill stage and
   * package name.
   */
  private static final String ENDPOINT_ID_SEPARATOR = "##";
  /**
   * Upper bound for the growing backoff delay in run(); the same value appears there as a literal.
   */
  private static final long MAX_DELAYED_EVENT_POST_INTERVAL = 60000L;
  public static final String PREFERENCE_HOOK_EVENT_POSTER = "hookEventPoster";
  public static final String PREFERENCE_SHOW_RECEIVED_PAYLOAD = "showReceivedPayload";
  public static final String PREFERENCE_TEST_ASRLS_ERROR_RESPONSE = "testASRLSErrorResponse";
  public static final String PREFERENCE_TEST_LWA_AUTH_ERROR = "testLWAAuthError";
  public static final String PREFERENCE_TEST_LWA_AUTH_FAILURES = "testLwaAuthFailures";
  public static final String PREFERENCE_USE_MOCKED_LWA_SERVICE = "useMockedLWAService";
  /**
   * Indexes into sPropertiesList; they match the insertion order in the static block: 0 down
   * channel, 1 Alexa enabled, 2 visibility.
   */
  public static final int PROPERTY_ALEXA_ENABLED = 1;
  public static final int PROPERTY_DOWN_CHANNEL_READY = 0;
  public static final int PROPERTY_VISIBILITY = 2;
  static final long TIME_PERIOD_DAY = 86400000L;
  public static final long TIME_PERIOD_HOUR = 3600000L;
  static final long TIME_PERIOD_MIN = 60000L;
  public static final long TIME_PERIOD_SEC = 1000L;
  /**
   * Process-wide cache filled on the first getPackageName call that finds a context;
   * setPackageName overwrites it for all instances.
   */
  private static String packageName;
  /**
   * Shared by all instances; the static block fixes both the order and the size (three), and every
   * index-based lookup relies on that.
   */
  private static final List<AlexaClientEventProperty> sPropertiesList = new ArrayList();
  /**
   * Index of the property that changed most recently; reset sets it back to 1, the Alexa-enabled
   * slot.
   */
  private static int sLastChangedProperty;
  private static final String TAG = "AlexaClientEventManager";
  /**
   * Single queue consumed by run(); DelayedEventPostJob puts retried jobs back at its tail.
   */
  private static final BlockingQueue<AlexaClientEventPostJob> sEventQueue = new LinkedBlockingQueue();
  /**
   * Created by the first constructor call and reused by later instances, so delayed jobs from any
   * instance go through one handler.
   */
  private static AlexaClientHandler sDelayedJobHandler = null;
  /**
   * Ensures onAuthCompleted starts the worker thread at most once per process.
   */
  private static AtomicBoolean sManagerStarted = new AtomicBoolean(false);
  /**
   * Set when discovery is queued or found recorded in preferences; cleared by reset and
   * setToSendDiscoveryAgain. While false, run() drops non-discovery events.
   */
  private static AtomicBoolean sDiscoveryEventPosted = new AtomicBoolean(false);
  /**
   * Before the first status event goes out, all three properties must be true; after that, every
   * change is sent.
   */
  private static AtomicBoolean sStatusChangedEventPosted = new AtomicBoolean(false);
  private AlexaClientDiscoveryEvent alexaClientDiscoveryEvent;
  private AlexaClientDiscoveryEventManager alexaClientDiscoveryEventManager;
  private AlexaClientPropertyChangedEvent alexaClientPropertyChangedEvent;
  private AlexaClientStateChangedEvent alexaClientStateChangedEvent;
  private AlexaClientUIStateChangedEvent alexaClientUIStateChangedEvent;
  private AlexaClientUIStateEventManager alexaClientUIStateEventManager;
  private ApplicationInfoUtils applicationInfoUtils;
  /**
   * Most recently queued discovery and UI-state jobs, read and written under synchronized(this);
   * queuing a newer one cancels the older.
   */
  private AlexaClientEventPostJob pendingDiscoveryJob = null;
  private AlexaClientEventPostJob pendingUIStateEventJob = null;

  /**
   * Every property starts false, so no status event can go out until all three are reported true.
   */
  static
  {
    sLastChangedProperty = 1;
    sPropertiesList.add(new AlexaClientEventProperty("isDownChannelReady", false, EventType.EVENT_TYPE_STATUS_DOWN_CHANNEL_READY));
    sPropertiesList.add(new AlexaClientEventProperty("isAlexaEnabled", false, EventType.EVENT_TYPE_STATUS_ALEXA_ENABLED));
    sPropertiesList.add(new AlexaClientEventProperty("isAppInForeground", false, EventType.EVENT_TYPE_STATUS_VISIBILITY));
    packageName = null;
  }

  /**
   * The state-changed event builder is shared by the property-changed and UI-state builders, so
   * both build on the same instance.
   */
  public AlexaClientEventManager(ApplicationInfoUtils paramApplicationInfoUtils)
  {
    if (sDelayedJobHandler == null)
      sDelayedJobHandler = new AlexaClientHandler();
    this.alexaClientStateChangedEvent = new AlexaClientStateChangedEvent(this);
    this.alexaClientDiscoveryEventManager = new AlexaClientDiscoveryEventManager();
    this.alexaClientDiscoveryEvent = new AlexaClientDiscoveryEvent(this.alexaClientDiscoveryEventManager, this);
    this.alexaClientPropertyChangedEvent = new AlexaClientPropertyChangedEvent(this, this.alexaClientStateChangedEvent);
    this.alexaClientUIStateChangedEvent = new AlexaClientUIStateChangedEvent(this.alexaClientStateChangedEvent);
    this.applicationInfoUtils = paramApplicationInfoUtils;
    this.alexaClientUIStateEventManager = new AlexaClientUIStateEventManager(this.alexaClientUIStateChangedEvent);
  }

  public void postDelayedJob(Runnable paramRunnable, long paramLong)
  {
    sDelayedJobHandler.postDelayed(paramRunnable, paramLong);
  }

  @Override
  public boolean sendMessage(EventType paramEventType, String paramString)
  {
    return sendMessage(paramEventType, true, paramString);
  }

  /**
   * Returns false and drops the job when its status value has changed since it was built, because
   * a newer job carries the current value. Otherwise the job is re-offered to the queue after
   * paramLong ms.
   */
  public boolean enqueueForNextDelivery(AlexaClientEventPostJob paramAlexaClientEventPostJob, long paramLong)
  {
    if (paramAlexaClientEventPostJob.isStatusValueChanged())
    {
      Log.i(TAG, "Associated status value was changed. Ignoring Event:" + paramAlexaClientEventPostJob.getEventType() + ",StatusValue:" + paramAlexaClientEventPostJob.getStatusValue());
      return false;
    }
    postDelayedJob(new DelayedEventPostJob(paramAlexaClientEventPostJob), paramLong);
    return true;
  }

  /**
   * Lists the current values of the properties other than the one named by paramEventType, in the
   * order visibility, Alexa enabled, down channel. For EVENT_TYPE_STATUS_ALEXA_ENABLED this gives
   * [visibility, down channel]; for any non-status type it gives all three.
   */
  public JSONArray getJsonProperties(EventType paramEventType)
    throws JSONException
  {
    JSONArray localJSONArray = new JSONArray();
    if (!EventType.EVENT_TYPE_STATUS_VISIBILITY.equals(paramEventType))
      localJSONArray.put(((AlexaClientEventProperty)sPropertiesList.get(2)).getJsonProperty());
    if (!EventType.EVENT_TYPE_STATUS_ALEXA_ENABLED.equals(paramEventType))
      localJSONArray.put(((AlexaClientEventProperty)sPropertiesList.get(1)).getJsonProperty());
    if (!EventType.EVENT_TYPE_STATUS_DOWN_CHANNEL_READY.equals(paramEventType))
      localJSONArray.put(((AlexaClientEventProperty)sPropertiesList.get(0)).getJsonProperty());
    return localJSONArray;
  }

  public static String generateMessageId()
  {
    return UUID.randomUUID().toString();
  }

  public String getApplicationName()
  {
    AlexaClientManager.getSharedInstance().getApplicationContext();
    return this.applicationInfoUtils.loadApplicationLabel();
  }

  /**
   * When no context is available, "-" is returned without being cached, so a later call tries
   * again. isValidEndpointId rejects ids built from that "-".
   */
  public String getPackageName()
  {
    if (packageName == null)
    {
      Context localContext = AlexaClientManager.getSharedInstance().getApplicationContext();
      if (localContext == null)
        return "-";
      packageName = localContext.getPackageName();
    }
    return packageName;
  }

  public void setPackageName(String paramString)
  {
    packageName = paramString;
  }

  /**
   * getSafeString turns every '#' inside a part into '-', so the last "##" is always the separator
   * before the package part. For example, "a1##skill-x##live##com-app" becomes
   * "a1##skill-x##live".
   */
  public String getEndpointIdWithoutPackageName()
  {
    String str = getEndpointId();
    int i = str.lastIndexOf("##");
    return str.substring(0, i);
  }

  public void setToSendDiscoveryAgain()
  {
    sDiscoveryEventPosted.set(false);
    Log.i(TAG, "Reset to send Discovery event again at next status changed time!");
  }

  /**
   * Each part is passed through getSafeString, which calls toCharArray and so needs a non-null
   * string. Example: android id "a1", skill "amzn1.ask.skill.x", stage "development" and package
   * "com.example.app" give "a1##amzn1-ask-skill-x##development##com-example-app".
   */
  public String getEndpointId()
  {
    AlexaClientManager localAlexaClientManager = AlexaClientManager.getSharedInstance();
    String str1 = getSafeString(localAlexaClientManager.getAndroidId()) + "##" + getSafeString(localAlexaClientManager.getSkillId()) + "##" + getSafeString(localAlexaClientManager.getSkillStage()) + "##";
    String str2 = getSafeString(getPackageName());
    return str1 + str2;
  }

  /**
   * String.split drops trailing empty strings, so an id with an empty last part splits into three
   * pieces and fails the length check.
   */
  public boolean isValidEndpointId(String paramString)
  {
    if (paramString == null)
      return false;
    String[] arrayOfString = paramString.split("##");
    if (arrayOfString.length != 4)
    {
      Log.w(TAG, "EndpointId is missing components");
      return false;
    }
    // "-" is what getEndpointId gets as the package part when getPackageName found no context, for
    // example "a1##s##dev##-".
    if (arrayOfString[3].equals("-"))
    {
      Log.w(TAG, "EndpointId contains null package name");
      return false;
    }
    return true;
  }

  /**
   * Keeps the length of the input and replaces any character that is not an ASCII letter or a
   * digit with '-'. Character.isDigit also accepts non-ASCII digits. Example: "com.foo_bar"
   * becomes "com-foo-bar".
   */
  static String getSafeString(String paramString)
  {
    StringBuilder localStringBuilder = new StringBuilder();
    char[] arrayOfChar = paramString.toCharArray();
    int i = arrayOfChar.length;
    for (int j = 0; j < i; j++)
    {
      char c = arrayOfChar[j];
      if ((Character.isDigit(c)) || ((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z')))
      {
        localStringBuilder.append(c);
      }
      else
      {
        String str = "-";
        localStringBuilder.append(str);
      }
    }
    return localStringBuilder.toString();
  }

  /**
   * If preferences show discovery was already delivered, the in-memory flags are marked and no
   * discovery is resent; the Alexa-enabled status is pushed instead when it is true. Otherwise
   * discovery is sent only when Alexa is enabled.
   */
  private void postDiscoveryEvent()
  {
    if (!isEventCanBePosted(EventType.EVENT_TYPE_DISCOVERY))
      return;
    if (this.alexaClientDiscoveryEventManager.getDiscoveryEventStatusFromSharedPreference())
    {
      this.alexaClientDiscoveryEventManager.setDiscoveryEventSentToAlexa();
      sDiscoveryEventPosted.set(true);
      Log.i(TAG, "Discovery event had already been posted!");
      if (((AlexaClientEventProperty)sPropertiesList.get(1)).getValue())
        postStatusChangedEvent((AlexaClientEventProperty)sPropertiesList.get(1));
    }
    else if ((!sDiscoveryEventPosted.get()) && (((AlexaClientEventProperty)sPropertiesList.get(1)).getValue()))
    {
      // The flag is set before sendEvent, so a nested callback cannot queue a second discovery.
      sDiscoveryEventPosted.set(true);
      this.alexaClientDiscoveryEvent.sendEvent();
    }
  }

  /**
   * Until the first status event has gone out, an event is sent only when all three properties are
   * true. The flag is then set so that every later change is sent individually.
   */
  private void postStatusChangedEvent(AlexaClientEventProperty paramAlexaClientEventProperty)
  {
    if (!isEventCanBePosted(paramAlexaClientEventProperty.eventType))
      return;
    if (!sStatusChangedEventPosted.get())
    {
      if ((((AlexaClientEventProperty)sPropertiesList.get(0)).getValue()) && (((AlexaClientEventProperty)sPropertiesList.get(1)).getValue()) && (((AlexaClientEventProperty)sPropertiesList.get(2)).getValue()))
      {
        sStatusChangedEventPosted.set(true);
        this.alexaClientPropertyChangedEvent.sendEvent(paramAlexaClientEventProperty);
      }
    }
    else
      this.alexaClientPropertyChangedEvent.sendEvent(paramAlexaClientEventProperty);
  }

  /**
   * Valid indexes are 0 to 2, the PROPERTY_ constants; any other value makes List.get throw.
   */
  public AlexaClientEventProperty getEventProperty(int paramInt)
  {
    return (AlexaClientEventProperty)sPropertiesList.get(paramInt);
  }

  /**
   * Returns null for event types that are not one of the three status types.
   */
  public AlexaClientEventProperty getEventProperty(EventType paramEventType)
  {
    if (EventType.EVENT_TYPE_STATUS_DOWN_CHANNEL_READY.equals(paramEventType))
      return (AlexaClientEventProperty)sPropertiesList.get(0);
    if (EventType.EVENT_TYPE_STATUS_ALEXA_ENABLED.equals(paramEventType))
      return (AlexaClientEventProperty)sPropertiesList.get(1);
    if (EventType.EVENT_TYPE_STATUS_VISIBILITY.equals(paramEventType))
      return (AlexaClientEventProperty)sPropertiesList.get(2);
    return null;
  }

  public boolean getEventValue(int paramInt)
  {
    return ((AlexaClientEventProperty)sPropertiesList.get(paramInt)).getValue();
  }

  /**
   * Checks run in order: auth manager present, user active, application instance id set,
   * usage-data collection enabled. A missing auth manager fails without logging.
   */
  boolean isEventCanBePosted(EventType paramEventType)
  {
    AlexaClientManager localAlexaClientManager = AlexaClientManager.getSharedInstance();
    if (localAlexaClientManager.getAuthManager() == null)
      return false;
    if (!localAlexaClientManager.getAuthManager().isUserActive())
    {
      Log.w(TAG, "Can't post event:" + paramEventType + ", LWA access token is not valid yet.");
      return false;
    }
    if (AlexaClientStringUtils.isEmpty(localAlexaClientManager.getApplicationInstanceId()))
    {
      Log.w(TAG, "Can't post event:" + paramEventType + ", applicationInstanceId is not valid yet.");
      return false;
    }
    if (!localAlexaClientManager.isCollectAppUsageDataEnabled())
    {
      Log.w(TAG, "'Collect App Usage Data' is disabled. Event:" + paramEventType + " is dropped.");
      return false;
    }
    return true;
  }

  /**
   * Proceeds only when setValue returns true. Discovery is attempted before the status event, so
   * when both are queued discovery comes first.
   */
  public void onAlexaEnabledChanged(boolean paramBoolean)
  {
    if (((AlexaClientEventProperty)sPropertiesList.get(1)).setValue(paramBoolean))
    {
      sLastChangedProperty = 1;
      if (!sDiscoveryEventPosted.get())
        postDiscoveryEvent();
      postStatusChangedEvent((AlexaClientEventProperty)sPropertiesList.get(1));
    }
  }

  /**
   * The application instance id is one of the checks in isEventCanBePosted, so a discovery blocked
   * by its absence is retried here.
   */
  public void onApplicationInstanceIdSet()
  {
    if (!sDiscoveryEventPosted.get())
    {
      sLastChangedProperty = 0;
      postDiscoveryEvent();
    }
  }

  /**
   * The flag is read before postDiscoveryEvent changes it. The visibility status is therefore
   * pushed only when discovery had not been posted before this call.
   */
  @Override
  public void onAuthCompleted()
  {
    if (!sManagerStarted.getAndSet(true))
      new Thread(this).start();
    boolean bool = sDiscoveryEventPosted.get();
    postDiscoveryEvent();
    if (!bool)
      postStatusChangedEvent((AlexaClientEventProperty)sPropertiesList.get(2));
  }

  /**
   * Same flow as onAlexaEnabledChanged, applied to the down-channel property at index 0.
   */
  public void onDownChannelReadyChanged(boolean paramBoolean)
  {
    if (((AlexaClientEventProperty)sPropertiesList.get(0)).setValue(paramBoolean))
    {
      sLastChangedProperty = 0;
      if (!sDiscoveryEventPosted.get())
        postDiscoveryEvent();
      postStatusChangedEvent((AlexaClientEventProperty)sPropertiesList.get(0));
    }
  }

  /**
   * Gives discovery a chance to be queued ahead of the UI-state event that the UI-state manager
   * produces.
   */
  public void onUIStateSet(Map<String, String> paramMap)
  {
    if (!sDiscoveryEventPosted.get())
      postDiscoveryEvent();
    this.alexaClientUIStateEventManager.queueUIStateEvent(paramMap);
  }

  /**
   * Same flow as onAlexaEnabledChanged, applied to the visibility property at index 2.
   */
  @Override
  public void onVisibilityChanged(boolean paramBoolean)
  {
    if (((AlexaClientEventProperty)sPropertiesList.get(2)).setValue(paramBoolean))
    {
      sLastChangedProperty = 2;
      if (!sDiscoveryEventPosted.get())
        postDiscoveryEvent();
      postStatusChangedEvent((AlexaClientEventProperty)sPropertiesList.get(2));
    }
  }

  /**
   * Clears both the persisted record and the in-memory discovery flag and cancels any queued
   * discovery job. Discovery is then rebuilt on the next status change or, in run(), right after a
   * realm change.
   */
  @Override
  public void reset()
  {
    Log.i(TAG, "Event Manager reset! Discovery will be resent on next status change.");
    this.alexaClientDiscoveryEventManager.clearDiscoveryEventSendToAlexa();
    sDiscoveryEventPosted.set(false);
    synchronized (this)
    {
      if (this.pendingDiscoveryJob != null)
      {
        this.pendingDiscoveryJob.cancel();
        this.pendingDiscoveryJob = null;
      }
    }
    sLastChangedProperty = 1;
  }

  @Override
  public void run()
  {
    // j counts consecutive delays for lack of network; i counts delays while discovery is not yet delivered
    int j = 0;
    while (true)
    {
      // Zeroed each time the inner loop is left, which happens only through the break on the
      // offline path.
      int i = 0;
      while (true)
      {
        try
        {
          AlexaClientEventPostJob localAlexaClientEventPostJob = (AlexaClientEventPostJob)sEventQueue.take();
          // Offline jobs either wait 5000 ms or are dropped; the break then restarts the outer
          // loop and clears the discovery backoff counter.
          if (!NetworkUtils.isNetworkConnected())
          {
            j++;
            // Without posted discovery, a non-discovery event would only wait behind a discovery
            // that was never queued, so it is dropped.
            if ((!localAlexaClientEventPostJob.isDiscoveryEvent()) && (!sDiscoveryEventPosted.get()))
            {
              Log.i(TAG, "Discovery is cancelled due to server-side failure. Drop the Event:" + localAlexaClientEventPostJob.getEventType());
            }
            else
            {
              Log.i(TAG, "Network is not available,Event:" + localAlexaClientEventPostJob.getEventType() + ",StatusValue:" + localAlexaClientEventPostJob.getStatusValue() + ",Delayed:" + j);
              enqueueForNextDelivery(localAlexaClientEventPostJob, 5000L);
            }
            break;
          }
          AlexaApiEndpointResult localAlexaApiEndpointResult = AlexaClientManager.getSharedInstance().getAlexaApiEndpointProvider().getAlexaApiEndpoint();
          AlexaApiEndpoint localAlexaApiEndpoint = localAlexaApiEndpointResult.getAlexaApiEndpoint();
          // Blocked event types are discarded after the warning and are not retried.
          if (localAlexaApiEndpointResult.getBlockedEvents().contains(localAlexaClientEventPostJob.getEventType()))
          {
            Log.w(TAG, "Can't post event: " + localAlexaClientEventPostJob.getEventType() + ", event is blocked from being sent.");
            continue;
          }
          // No endpoint is available, so the job waits for the retry-after interval supplied with
          // the result.
          if (localAlexaApiEndpoint == null)
          {
            enqueueForNextDelivery(localAlexaClientEventPostJob, localAlexaApiEndpointResult.getRetryAfter());
            Log.w(TAG, "Failed to get event gateway endpoint for Event: " + localAlexaClientEventPostJob.getEventType() + ", StatusValue: " + localAlexaClientEventPostJob.getStatusValue() + ", Delayed for: " + localAlexaApiEndpointResult.getRetryAfter());
            continue;
          }
          // Discovery is sent again to the new realm and the triggering event backs off by 5000 ms
          // per attempt up to 60000 ms. For example, i=1 gives 5000 ms, i=3 gives 15000 ms, and
          // i=12 or more gives 60000 ms.
          if ((localAlexaApiEndpointResult.didRealmChange()) && (!EventType.EVENT_TYPE_DISCOVERY.equals(localAlexaClientEventPostJob.getEventType())))
          {
            reset();
            Log.i(TAG, "Realm change detected while sending event " + localAlexaClientEventPostJob.getEventType() + ". Delaying event and resending discovery to new realm.");
            this.alexaClientDiscoveryEvent.sendEvent();
            i++;
            long l = Math.min(i * 5000L, 60000L);
            enqueueForNextDelivery(localAlexaClientEventPostJob, l);
            continue;
          }
          String eventGatewayUrl = localAlexaApiEndpoint.getEventGatewayUrl();
          // With this preference set, every event is sent directly, without the discovery-delivery
          // and UI-state throttling checks below.
          if (AlexaClientManager.isPreferenceSet("postEventAlwaysForTesting"))
          {
            localAlexaClientEventPostJob.sendEvent(eventGatewayUrl);
            i = 0;
            j = 0;
            continue;
          }
          // Non-discovery events wait until discovery is confirmed delivered. If discovery has not
          // been posted at all, the event is dropped instead of waiting.
          if ((!EventType.EVENT_TYPE_DISCOVERY.equals(localAlexaClientEventPostJob.getEventType())) && (!this.alexaClientDiscoveryEventManager.isDiscoveryEventSentToAlexa()))
          {
            i++;
            if (sDiscoveryEventPosted.get())
            {
              Log.i(TAG, "Discovery is not delivered yet,Event:" + localAlexaClientEventPostJob.getEventType() + ",StatusValue:" + localAlexaClientEventPostJob.getStatusValue() + ",Delayed:" + i);
              long l = Math.min(i * 5000L, 60000L);
              enqueueForNextDelivery(localAlexaClientEventPostJob, l);
              j = 0;
              continue;
            }
            Log.i(TAG, "Discovery is cancelled due to server-side failure. Drop the Event:" + localAlexaClientEventPostJob.getEventType());
            i = 0;
            j = 0;
            continue;
          }
          // Keeps UI-state posts at least the consistency delay apart. Example: last post at 1000,
          // now 3000, delay 5000 gives elapsed 2000, so the job is re-queued for 3000 ms.
          if (EventType.EVENT_TYPE_UI_STATE_CHANGE.equals(localAlexaClientEventPostJob.getEventType()))
          {
            long timeOfLastPost = this.alexaClientUIStateEventManager.getTimeOfLastPost();
            long elapsed = System.currentTimeMillis() - timeOfLastPost;
            long consistencyDelay = this.alexaClientUIStateEventManager.getConsistencyDelayInMillis();
            if (elapsed < consistencyDelay)
            {
              enqueueForNextDelivery(localAlexaClientEventPostJob, consistencyDelay - elapsed);
            }
            else if (localAlexaClientEventPostJob.sendEvent(eventGatewayUrl))
            {
              this.alexaClientUIStateEventManager.updateLastPostTimestamp(System.currentTimeMillis());
              synchronized (this)
              {
                // Clears the pending slot only when it still holds this job; a newer queued job
                // must stay tracked.
                if (localAlexaClientEventPostJob == this.pendingUIStateEventJob)
                  this.pendingUIStateEventJob = null;
              }
            }
            j = 0;
            continue;
          }
          // A successful send resets the backoff counter, and a delivered discovery job is removed
          // from the pending slot.
          if (localAlexaClientEventPostJob.sendEvent(eventGatewayUrl))
          {
            synchronized (this)
            {
              if (localAlexaClientEventPostJob == this.pendingDiscoveryJob)
                this.pendingDiscoveryJob = null;
            }
            i = 0;
          }
          j = 0;
        }
        catch (InterruptedException localInterruptedException)
        {
          // The interruption is logged and the loop continues, so the worker thread keeps running.
          Log.e(TAG, "Exception while posting event." + localInterruptedException);
        }
      }
    }
  }

  /**
   * When posting is not allowed, a refused discovery clears the posted flag so that the next
   * status change tries again. Jobs that are accepted always end up on the unbounded queue, and
   * the method then returns true.
   */
  @Override
  public boolean sendMessage(EventType paramEventType, boolean paramBoolean, String paramString)
  {
    boolean bool = false;
    if (!isEventCanBePosted(paramEventType))
    {
      if (EventType.EVENT_TYPE_DISCOVERY.equals(paramEventType))
        setToSendDiscoveryAgain();
      return bool;
    }
    if (AlexaClientStringUtils.isEmpty(paramString))
    {
      Log.i(TAG, "Empty JSON message is not allowed!");
      return bool;
    }
    AlexaClientEventPostJob localAlexaClientEventPostJob = new AlexaClientEventPostJob(paramEventType, paramBoolean, paramString, this, this.alexaClientDiscoveryEventManager, this.alexaClientPropertyChangedEvent, this.alexaClientDiscoveryEvent);
    // Only the newest discovery or UI-state job is kept pending; the older one is cancelled before
    // the new one is queued.
    if (EventType.EVENT_TYPE_DISCOVERY.equals(paramEventType))
    {
      synchronized (this)
      {
        cancelJobIfNotNull(this.pendingDiscoveryJob);
        this.pendingDiscoveryJob = localAlexaClientEventPostJob;
      }
    }
    else if (EventType.EVENT_TYPE_UI_STATE_CHANGE.equals(paramEventType))
    {
      synchronized (this)
      {
        cancelJobIfNotNull(this.pendingUIStateEventJob);
        this.pendingUIStateEventJob = localAlexaClientEventPostJob;
      }
    }
    sEventQueue.offer(localAlexaClientEventPostJob);
    bool = true;
    return bool;
  }

  private void cancelJobIfNotNull(AlexaClientEventPostJob paramAlexaClientEventPostJob)
  {
    if (paramAlexaClientEventPostJob != null)
      paramAlexaClientEventPostJob.cancel();
  }

  static boolean isDiscoveryEventPosted()
  {
    return sDiscoveryEventPosted.get();
  }

  protected AlexaClientEventPostJob getPendingUIStateEventJob()
  {
    return this.pendingUIStateEventJob;
  }

  /**
   * Runs on the shared handler when its delay expires and puts the wrapped job back at the tail of
   * the event queue.
   */
  private static class DelayedEventPostJob
    implements Runnable
  {
    final AlexaClientEventPostJob delayedJob;

    DelayedEventPostJob(AlexaClientEventPostJob paramAlexaClientEventPostJob)
    {
      this.delayedJob = paramAlexaClientEventPostJob;
    }

    @Override
    public void run()
    {
      AlexaClientEventManager.sEventQueue.offer(this.delayedJob);
    }
  }
}
