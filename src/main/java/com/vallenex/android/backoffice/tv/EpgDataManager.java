/*
 * Holds the live TV channel lineup and its programme guide (EPG) data for one session, and answers
 * lookups by channel, time, number or search text. The constructor pages the full lineup from the
 * edge server into receivedLineup. Filtered views are derived from it: live, non-adult, catch-up,
 * directly playable and EAS. Indices into receivedLineup are what the EpgCacheProvider uses, so
 * every guide lookup first maps a channel to that index with findChannel. Guide requests for
 * visible grid pages are queued as prioritised runnables, and optEpgPage fills a page from what is
 * already cached. The package-level notifyForUpdate overload records the response time that
 * hasNewData compares against the last optEpgPage call. Detail lookups for channels and programmes
 * go through small in-memory maps before falling back to an edge details request.
 */
package com.vallenex.android.backoffice.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;

import androidx.core.util.Pair;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.R;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.vod.ItvTrailerObject;
import com.vallenex.android.cachers.ImageRequest;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.TvAsset;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvChannelUnit;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.ppv.Ppv;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;
import com.vallenex.android.throwables.ChannelMissingException;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Present;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.utils.async.PromiseGroup;
import com.vallenex.android.utils.debug.FrequencyMeter;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the AbsDataManager hooks get, parse, invalidateCache and cleanup on top of the lineup
 * and guide state below.
 */
public class EpgDataManager extends AbsDataManager {
	private static final String TAG = EpgDataManager.class.getSimpleName();
	private static final boolean LOCAL_DEBUG = false;

    /**
     * Default grid slot width of 30 minutes, used by getStartTime() to round the current time down
     * to a slot boundary.
     */
    private static final long DEFAULT_EPG_TIME_SLOT = TimeUnit.MINUTES.toMillis(30);

	/**
	 * Static, but each constructor overwrites it from the epg_day_based_cache resource;
	 * invalidateCache reads it to choose between the daily and the linear cache provider.
	 */
	private static boolean DAY_BASED_CACHE = true;
    /**
     * Schedule class used when callers do not pass one; if it implements VideoDetails,
     * getMultithreadedEpgPage browses with its direct superclass and later upgrades collected
     * entries through a bulk get.
     */
    private static Class<? extends TvProgram> sDefaultScheduleBrowseClass = ItvProgramObject.class;

    public static final ItvRootObject LIVE_CHANNELS_ROOT = new ItvChannelsRoot();
    /**
     * Channel types requested from the server on non-mobile devices, joined with commas into one
     * query parameter.
     */
    private static final String REQUESTED_CHANNEL_TYPES = TvChannelUnit.ChannelType.LIVE.toString() + "," +
			TvChannelUnit.ChannelType.PPV.toString() + "," + TvChannelUnit.ChannelType.EAS.toString() + "," +
			TvChannelUnit.ChannelType.LIVE_LINK.toString();

	/**
	 * Narrower type list for mobile devices: only LIVE and EAS channels are requested.
	 */
	private static final String REQUESTED_CHANNEL_TYPES_MOBILE = TvChannelUnit.ChannelType.LIVE.toString() + "," +
			TvChannelUnit.ChannelType.EAS.toString();

	private final RecentlyWatchedChannelManager recentlyWatchedChannelManager;
    private final SessionDataManager sessionDataManager;
    private final ParentalControlManager parentalControlManager;
    private ItvRootObject rootObject;
    
    /**
     * Set by setReceivedLineup when the new lineup differs element by element from the old one;
     * invalidateCache uses it to force a new cache provider and then clears it.
     */
    private boolean receivedLineupUpdated;
    /**
     * Full lineup as fetched, including EAS channels; cache provider channel indices are positions
     * in this array, so guide lookups translate channels with findChannel(channel,
     * receivedLineup).
     */
    private TvChannel[] receivedLineup;
    private String currentLineupName;
    /**
     * Live subset of receivedLineup (or a lineup set by a caller); the cached views below are
     * derived from it on demand and reset to null whenever it is replaced.
     */
    private TvChannel[] channelLineup;
    private TvChannel[] nonAdultChannelLineup;
    private TvChannel[] nonAdultCutvChannelLineup;
    private TvChannel[] nonAdultHlsChannelLineup;
    private TvChannel[] allCutvChannelLineup;
    private TvChannel[] allHlsChannelLineup;
	/**
	 * Non-adult subset of receivedLineup, built the first time getEasNonAdultChannelLineup runs.
	 */
	private TvChannel[] easNonAdultChannelLineup;
    
    /**
     * Channel details keyed by URI, filled by getDetailedInfo and read by getFromCache.
     */
    private HashMap<String, TvChannel> channelsCache;
    
    /**
     * Programme details split by where the programme lies relative to now; getFromCache picks the
     * map by comparing the programme's times with the clock at lookup time.
     */
    private HashMap<TvProgram, VideoDetails> pastSchedulesCache;
    private HashMap<TvProgram, VideoDetails> presentSchedulesCache;
    private HashMap<TvProgram, VideoDetails> futureSchedulesCache;
    
    /**
     * Copied from the session at construction; resync can overwrite it from another instance.
     */
    private boolean reverseEpgEnabled;
    /**
     * Guide window computed once in the constructor: from the session's reverse EPG days in the
     * past to 14 days ahead of construction time.
     */
    long minTime;
    long maxTime;

    /**
     * Creation time of the current cache provider; invalidateCache replaces the provider once it
     * is more than 24 hours old.
     */
    private long cacheProviderCrateTs;
    private EpgCacheProvider cacheProvider;
    private long optEpgPageCount;
    
    /**
     * Thrown by getScheduledProgram when the cached guide for a channel does not cover the
     * requested time yet. It extends Throwable directly, so it is checked and a catch of Exception
     * does not catch it.
     */
    public static class EpgNotCollectedException extends Throwable {
        private static final long serialVersionUID = 8080307246009297963L;
        public final TvChannel channel;

        private EpgNotCollectedException(TvChannel channel) {
            super(channel.getTitle() + " is still missing EPG data for " + System.currentTimeMillis());
            this.channel = channel;
        }
    }
    
    /**
     * Serialises runs of markForRecordingRunnable so only one marking pass uses mEpgPageToMark at
     * a time.
     */
    private final Object markingLock = new Object();
    /**
     * Stamped by optEpgPage (request) and by notifyForUpdate(CommonInfo) (response); hasNewData
     * compares the two.
     */
    private long mEpgLastRequestTime, mEpgLastResponseTime;
	/**
	 * Last page handed to markRecordingsV3; the marking runnable reads it when it runs, so a newer
	 * page may replace an older one before a queued run executes.
	 */
	private EpgPage mEpgPageToMark;
    private final FrequencyMeter optPageMeter = new FrequencyMeter(5000, 10);

    /**
     * Any adult flag other than 1 counts as non-adult, so 0 and other values pass the filter.
     */
    private Functions.Predicate<TvChannel> isNonAdult = channel -> channel.getAdult() != 1;

	/**
	 * Built from the localised channel word: one pattern matches the word alone, the other the
	 * word followed by a space and digits.
	 */
	private final Pattern channelPattern;
    private final Pattern channelNumberPattern;
    
    /**
     * Order matters: the root object must exist before reloadChannelLineup builds the children
     * URL, and reloadChannelLineup in turn calls invalidateCache, which creates the cache provider
     * that every guide method uses.
     */
    public EpgDataManager(final Context context, final ItvSession mSession,
                          final SessionDataManager sessionDataManager, final ItvEdgeManager edgeManager,
                          final ParentalControlManager parentalControlManager, final SharedPreferences sharedPreferences)
            throws InstantiationException, EdgeCommException, IOException {
        super(mSession, edgeManager);
        // A later instance changes this static flag for all instances, and it takes effect the
        // next time a cache provider is created.
        DAY_BASED_CACHE = context.getResources().getBoolean(R.bool.epg_day_based_cache);
        
        this.sessionDataManager = sessionDataManager;
        this.parentalControlManager = parentalControlManager;

        rootObject = edgeManager.getRoot(ItvObjectType.LIVE_TV);
        if (rootObject == null) {
            // Without the LIVE_TV root no channel URL can be built, so construction fails here
            // rather than later.
            throw new InstantiationException("could not find LIVE_TV root object");
        }

        reverseEpgEnabled = sessionDataManager.hasReverseEpg();
        
        Calendar cal = GregorianCalendar.getInstance();
        // Example: with 7 reverse EPG days and construction on the 20th, minTime falls on the 13th
        // at the same time of day.
        cal.add(Calendar.DATE, -sessionDataManager.getReverseEpgDays());
        minTime = cal.getTimeInMillis();
        
        cal = GregorianCalendar.getInstance();
        cal.add(Calendar.DATE, 14);
        maxTime = cal.getTimeInMillis();
        
        // Needs rootObject and sessionDataManager to be set already; it fills receivedLineup and
        // channelLineup and creates the cache provider.
        reloadChannelLineup();

        ItvLog.d(TAG, "got " + receivedLineup.length + " channels");
        // An empty server lineup aborts construction with InstantiationException, so a
        // successfully built instance always has at least one received channel.
        if (receivedLineup.length == 0) {
        	throw new InstantiationException("Received lineup is empty, disable EPG feature!");
		}

        sessionDataManager.onDataManagerInstantiated(rootObject);
		
		// Example with the word "Channel": channelNumberPattern is "Channel (\d+)" and matches
		// "channel 12" case-insensitively with group 1 = "12", while channelPattern matches only
		// the word itself.
		final String channelWord = context.getString(R.string.channel_word),
				pattern = channelWord + " (\\d+)";
        channelPattern = Pattern.compile(channelWord, Pattern.CASE_INSENSITIVE);
        channelNumberPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        
        // Created last because it receives this manager and immediately loads the saved recently
        // watched channels.
        recentlyWatchedChannelManager = new RecentlyWatchedChannelManager(context, sharedPreferences, this,
                context.getResources().getInteger(R.integer.MAX_RECENTLY_WATCHED_CHANNELS));
        recentlyWatchedChannelManager.loadFromSharedPreferences();
    }

    /**
     * Runs on the executor: asks the v3 recordings manager to mark programmes on the latest page
     * and notifies listeners only when it reports a change. Any exception is logged after
     * Promise.unwrap, so a failing pass does not stop later ones.
     */
    private final Runnable markForRecordingRunnable = () -> {
		synchronized (markingLock) {
            try {
				RecordingsDataManager_v3 recordingDM = mSession.getRecordings_v3();
				if (recordingDM != null && recordingDM.markForRecording(mEpgPageToMark)) {
                    notifyForUpdate(null, null);
                }
			} catch (Exception e) {
                ItvLog.d(TAG, "Can't mark recording programs!", Promise.unwrap(e));
            }
		}
	};
    
    /**
     * Forces a fresh fetch: the root's cached children and the memoised channel-list promise are
     * cleared first. setReceivedLineup must run before invalidateCache, because invalidateCache
     * reads receivedLineupUpdated and passes receivedLineup to a new cache provider.
     */
    public void reloadChannelLineup() throws EdgeCommException, IOException {
        rootObject.invalidateChildren();
        mChannelListPromise = null;
        setReceivedLineup(getPageWithNormalizedRequests().toCastArray(ItvChannelObject.class));
        setChannelLineup(getAllLiveTvChannels(receivedLineup));
        invalidateCache();
        getChannelLineup();
    }
    
    private void setReceivedLineup(final TvChannel[] newLineup) {
        // Arrays.equals compares element by element with equals; on the first call receivedLineup
        // is still null, so any non-null lineup counts as changed.
        receivedLineupUpdated = !Arrays.equals(receivedLineup, newLineup);
        receivedLineup = newLineup;
    }

    /**
     * Pages through the lineup 50 channels at a time, pages 0 to 40, so at most 41 requests and
     * 2050 channels. Example: 120 channels give pages of 50, 50 and 20, and the short third page
     * ends the loop with 120 items. With exactly 100, page 2 comes back empty and ends it. Each
     * page's JSON array is passed through Ppv.addPpvChannels before it is parsed.
     */
    protected final ItvList<ItvChannelObject> getPageWithNormalizedRequests() throws EdgeCommException, IOException {
		final ItvList<ItvChannelObject> list = new ItvList<>();
        final int channelLimit = 50;
        final int retryCount = 40;

		int page = 0, offset = 0;

		while (page <= retryCount) {
			// Fresh parameters each round, because page and channelTypes are added to the returned
			// map.
			Map<String, Object> params = edgeManager.getAllPostfix(false, true, channelLimit, false);

			params.put("page", page);
			params.put("channelTypes",
					mSession.isMobileDevice() ? REQUESTED_CHANNEL_TYPES_MOBILE : REQUESTED_CHANNEL_TYPES);

			final URL url = ItvEdgeManager.getURL(edgeManager.getChildrenUrl(rootObject), params);
			final JSONArray array = edgeManager.parseList(url, rootObject);
			final ItvList<ItvChannelObject> load = new ItvList<ItvChannelObject>()
					.parseFromJSONArray(Ppv.addPpvChannels(sessionDataManager, array), ItvChannelObject.class);

			// Despite its name this holds the size of the last page, not a running offset; the log
			// below reports it as the last page's item count.
			offset = load.size();

			if (offset == 0) {
				break;
			}

			list.addAll(load);

			// A page shorter than the limit is the last one, which saves one empty request.
			if (offset < channelLimit) {
				break;
			}

			page++;
        }

        ItvLog.d(TAG, "Channels reached end (page: %d) with (items: %d) (total items: %d). (max page index: %d)",
                page, offset, list.size(), retryCount);

		return list;
	}
    
    @Override
	public void invalidateCache() {
        ItvLog.d(TAG, "invalidateCache");
        channelsCache = new HashMap<>();
        pastSchedulesCache = new HashMap<>();
        presentSchedulesCache = new HashMap<>();
        futureSchedulesCache = new HashMap<>();

        final long renewAfterIntervalMillis = TimeUnit.HOURS.toMillis(24);
        final long now = System.currentTimeMillis();
        if (cacheProvider == null || receivedLineupUpdated || (now - cacheProviderCrateTs) > renewAfterIntervalMillis) {
            ItvLog.d(TAG, "invalidateCache create cacheProvider");
            cacheProviderCrateTs = now;
            // Cleared here so the same lineup change does not force another provider on the next
            // call.
            receivedLineupUpdated = false;
            if (DAY_BASED_CACHE) {
                cacheProvider = new DailyEpgCacheProvider(edgeManager, this, receivedLineup);
            } else {
                cacheProvider = new LinearEpgCacheProvider(edgeManager, this, receivedLineup);
            }
        }
	}
	
	/**
	 * Resets channelLineup to the live subset of the received lineup, replacing any lineup a
	 * caller set through setChannelLineup.
	 */
	public void restoreChannelLineup() {
        setChannelLineup(getAllLiveTvChannels(receivedLineup));
    }
    
    public int getChannelLineupSize() {
        return channelLineup.length;
    }
    
    /**
     * Each title is preceded by a newline, so an empty lineup gives an empty string and a
     * non-empty one starts with '\n'.
     */
    public static String describe(final TvChannel [] lineup) {
        final StringBuffer buff = new StringBuffer();
        for (final TvChannel channel : lineup) {
            buff.append('\n');
            buff.append(channel.getTitle());
        }
        return buff.toString();
    }
    
    /**
     * Compares by reference: passing the same array keeps the derived views. A new array clears
     * them so the next getter rebuilds them from it.
     */
    public void setChannelLineup(final TvChannel [] lineup) {
        if (lineup != channelLineup) {
            channelLineup = lineup;
            nonAdultChannelLineup = null; // this will be cached on demand
            nonAdultCutvChannelLineup = null;
            nonAdultHlsChannelLineup = null;
            allCutvChannelLineup = null;
            allHlsChannelLineup = null;
        }
    }
    
    /**
     * Uses the static default schedule class; see the six-argument overload.
     */
    public void getMultithreadedEpgPage(final int startChannel, final int count, long startTime, int timeSlotsPerChannel, final TvChannel [] lineup) {
        getMultithreadedEpgPage(startChannel, count, startTime, timeSlotsPerChannel, lineup, sDefaultScheduleBrowseClass);
    }
    
    public static void setDefaultScheduleBrowseClass(Class<? extends TvProgram> defaultScheduleBrowseClass) {
		sDefaultScheduleBrowseClass = defaultScheduleBrowseClass;
	}
    
    public static Class<? extends TvProgram> getDefaultScheduleBrowseClass() {
		return sDefaultScheduleBrowseClass;
	}
    
    /**
     * Returns false without queuing anything when the single slot at time m is already collected
     * for the channel. Otherwise it queues a request for one channel and one slot and returns
     * true.
     */
    public boolean collectEpg(TvChannel channel, long m) {
        final int channelIndex = findChannel(channel, receivedLineup);
        if (isEpgCollected(channelIndex, m, 1)) {
            return false;
        }
        getMultithreadedEpgPage(channelIndex, 1, m, 1, receivedLineup, sDefaultScheduleBrowseClass);
        return true;
    }
    
    /**
     * Walks count channels from startChannel, wrapping around the given lineup. Each channel is
     * mapped to its receivedLineup index for the cache provider. Uncollected slots not already in
     * flight are marked as requested before the runnable is queued, so repeated calls for the same
     * page do not queue duplicates. Collected slots feed a single bulk upgrade when the schedule
     * class implements VideoDetails.
     */
    public void getMultithreadedEpgPage(final int startChannel, final int count, long startTime, int timeSlotsPerChannel, final TvChannel[] lineup, final Class<? extends TvProgram> scheduleBrowseClass) {
        if (lineup.length == 0) {
            // empty lineup
            return;
        }
        
        final long now = System.currentTimeMillis();
        
        // True when the requested class implements VideoDetails: browse requests then use its
        // direct superclass, and entries that are already collected are upgraded afterwards.
        boolean delegate = VideoDetails.class.isAssignableFrom(scheduleBrowseClass);
        
        ItvList<TvProgram> optList = null;
        
        for (int i = 0; i < count; ++i) {
            // Java's % keeps the sign, so negatives are shifted into range. Example: length 10 and
            // start -2 give index 8, then 9, then 0.
            int wrappedIndex = (startChannel + i) % lineup.length;
            if (wrappedIndex < 0) {
                wrappedIndex += lineup.length;
            }
            final TvChannel channel = lineup[wrappedIndex];
            int channelIndex = findChannel(channel, receivedLineup);
            if (channelIndex == -1) {
                ItvLog.w(TAG, "getMultithreadedEpgPage() ignore request EPG", new ChannelMissingException(channel));
                // Returns rather than continuing, so the remaining channels and the bulk step are
                // dropped for this call.
                return;
            }
            if (!isEpgCollected(channelIndex, startTime, timeSlotsPerChannel)) {
                if (!isEpgBeingRequestedFor(channelIndex, startTime, timeSlotsPerChannel)) {
                    setEpgBeingRequestedFor(channelIndex, startTime, timeSlotsPerChannel);
                    final long startTime2 = startTime;
                    Runnable runnable = getChannelBrowseRunnable(channel, startTime2, timeSlotsPerChannel, delegate ? (Class<? extends TvProgram>)scheduleBrowseClass.getSuperclass() : scheduleBrowseClass);
                    // Priority is the distance from the end of receivedLineup, so channel 0 of a
                    // 200-channel lineup gets 200 and the last channel gets 1.
                    execute(runnable, now, receivedLineup.length - channelIndex);// distance from the end of the lineup as priority
                }
            } else {
                if (delegate) {
                    List<TvProgram> collectedEpg = getCollectedEpg(channelIndex, startTime, timeSlotsPerChannel);
                    if (collectedEpg != null) {
                        for (TvProgram p : collectedEpg) {
                            // Only entries that are not yet VideoDetails instances are collected
                            // for the bulk fetch.
                            if (!VideoDetails.class.isAssignableFrom(p.getClass())) {
                                if (optList == null) {
                                    optList = new ItvList<TvProgram>();
                                }
                                optList.add(p);
                            }
                        }
                    }
                }
            }
        }
        
        if (optList != null) {
        	ItvLog.d(TAG, "scheduling a bulk get for " + optList.size() + " schedules");
        	
        	// Queued once for all gathered entries, with priority 0.
        	execute(getBulkScheduleGetRunnable(optList, scheduleBrowseClass), now, 0);
        }
    }
    
    /**
     * Fetches the guide from now to now + period and returns the start of the first restricted
     * programme paired with true, or (now + period, false) when none is restricted. Example: with
     * a 2 hour period and a restricted show starting in 30 minutes, the result is (now + 30 min,
     * true). A restricted show already running yields its earlier start time.
     */
    public Pair<Long, Boolean> getParentalRestrictedUntil(final long period, final TvChannel channel) throws EdgeCommException, IOException {
        long start = System.currentTimeMillis();
        long until = start + period;
		ItvList<TvProgram> epg = new ItvList<TvProgram>().parseFromJSONArray(edgeManager.getTimeFrame(start, until, channel), ItvProgramObject.class);
        
        long time = until;
        boolean restricted = false;
        
        for (int i = 0, ii = epg.size(); i < ii; ++i) {
        	TvProgram entry = epg.get(i);
            long t = entry.getStartDateTime();
            if (entry.isRestricted()) {
                time = t;
                restricted = true;
                break;
            }
        }
		return new Pair<Long, Boolean>(time, restricted);
    }
    
    /**
     * These helpers forward to the current cache provider, so they need invalidateCache to have
     * created one.
     */
    private boolean isEpgBeingRequestedFor(int channelIndex, long m, int timeSlotsPerChannel) {
        return cacheProvider.isEpgBeingRequestedFor(channelIndex, m, timeSlotsPerChannel);
    }
    
    private void setEpgBeingRequestedFor(int channelIndex, long m, int timeSlotsPerChannel) {
    	cacheProvider.setEpgBeingRequestedFor(channelIndex, m, timeSlotsPerChannel);
    }
    
    private List<TvProgram> getCollectedEpg(int channelIndex, long m, int timeSlotsPerChannel) {
    	return cacheProvider.getCollectedEpg(channelIndex, m, timeSlotsPerChannel);
    }

    public boolean isEpgCollected(int channelIndex, long m, int timeSlotsPerChannel) {
		return cacheProvider.isEpgCollected(channelIndex, m, timeSlotsPerChannel);
	}

    public Runnable getChannelBrowseRunnable(final TvChannel channel, final long startTime, final int timeSlotsPerChannel, Class<? extends TvProgram> scheduleBrowseClass) {
        return cacheProvider.getChannelBrowseRunnable(channel, startTime, timeSlotsPerChannel, scheduleBrowseClass);
    }
	    
    /**
     * Builds the bulk upgrade task. It re-reads each schedule's current cache entry and requests
     * only those not found or whose cached class is not exactly clazz; a subclass counts as
     * different. Fetched schedules get their channel attached and are stored through setSchedule.
     * Listeners are notified once if any store reported a change. Network errors are only logged.
     */
    private <T extends TvProgram> Runnable getBulkScheduleGetRunnable(final ItvList<TvProgram> schedules, final Class<T> clazz) {
    	return new Runnable () {
			@Override
			public void run() {
				ItvLog.d(TAG, "Executing the bulk get runnable, initial request is for " + schedules.size() + " schedules");
				
				ArrayList<String> uris = null;
				
				for (TvProgram s : schedules) {
					TvProgram schedule = getSchedule(s);
					// The check happens at run time rather than at queue time, so entries upgraded
					// in between are not fetched again.
					if (schedule == null || schedule.getClass() != clazz) {
						if (uris == null) {
							uris = new ArrayList<String>();
						}
						
						uris.add(s.getUri());
					}
				}
				
				boolean fireEvent = false;
				
				if (uris != null) {
					ItvLog.d(TAG, "Only " + uris.size() + " are not instances of " + clazz.getSimpleName());
					
					String[] urisArray = new String[uris.size()];
					
					try {
						JSONArray result = edgeManager.getAsBulk(uris.toArray(urisArray), rootObject);
						ItvList<T> extraSchedules = new ItvList<T>().parseFromJSONArray(result, clazz);
						
						ItvLog.d(TAG, "received " + extraSchedules.size() + " schedules from the bulk get request");
						
						for (T e : extraSchedules) {
							setChannelForProgram(e);
							if (setSchedule(e)) {
								fireEvent = true;
							}
						}
					} catch (EdgeCommException | IOException e) {
						ItvLog.w(TAG, e.toString());
					}
					
					if (fireEvent) {
						notifyForUpdate(null, null);
					}
				}
			}
    	};
    }
    
    /**
     * Index in receivedLineup of the first channel with this id, or -1; unlike findChannel it logs
     * nothing on a miss.
     */
    public int findChannelWithId(int id) {
        for (int i = 0; i < receivedLineup.length; ++i) {
            if (receivedLineup[i].getChannelId() == id) {
                    return i;
            }
        }
        return -1;
    }
    
    /**
     * Finds the cached guide entry with the same URI, searching only the guide of the channel
     * whose id the schedule carries; returns null if the channel or entry is absent.
     */
    private TvProgram getSchedule(final TvProgram schedule) {
        final int channelIndex = findChannelWithId(schedule.getChannelId());
        if (channelIndex != -1) {
            ItvList<TvProgram> epg = getChannelEpg(channelIndex);
            for (TvProgram entry : epg) {
                if (entry.getUri().equals(schedule.getUri())) {
                    return entry;
                }
            }
        }
        return null;
    }
    
    /**
     * The boolean from the provider decides whether the bulk task notifies listeners.
     */
    private boolean setSchedule(final TvProgram schedule) {
        return cacheProvider.setSchedule(schedule);
    }

    /**
     * True when the caller's page shows another range (start channel, count or start time), or
     * when no request has been made since the last response. Example: a request at t=100 and a
     * response at t=150 give true; a new request at t=200 for the same page gives false until the
     * next response is recorded.
     */
    public boolean hasNewData(final int startChannel, final int count, final long startTime, final EpgPage epgFromUiScreen) {
        return !epgFromUiScreen.equalsPage(startChannel, count, startTime) || mEpgLastRequestTime <= mEpgLastResponseTime;
    }

    /**
     * Fills the caller's page in place from cached time spans only; it fetches nothing itself, so
     * callers pair it with getMultithreadedEpgPage. The loop is clipped at the end of the lineup:
     * with 20 channels, start 18 and count 5, only 2 rows are filled. Rows whose channel is not in
     * receivedLineup stay as reset() left them. Recording marks are then scheduled for the page.
     */
    public EpgPage optEpgPage(final int startChannel, final int count, final long startTime, final int timeSlotsPerChannel, final TvChannel [] lineup, EpgPage epgFromUiScreen) {
        mEpgLastRequestTime = System.currentTimeMillis();

        epgFromUiScreen.reset(startChannel, count, startTime);
        for (int i = 0, limit = startChannel + count > lineup.length ? lineup.length - startChannel : count; i < limit; i++) {
            int channelIndex = findChannel(lineup[startChannel + i], receivedLineup);
            if (channelIndex != -1) {
                epgFromUiScreen.set(i, getTimeSpan(channelIndex, startTime, timeSlotsPerChannel));
            }
        }

        markRecordingsV3(epgFromUiScreen);

        return epgFromUiScreen;
    }

    /**
     * Linear search of the full received lineup by URI, returning null when none matches.
     */
    public TvChannel getChannelByUri(final String uri) {
        for (TvChannel channel : receivedLineup) {
            if (channel.getUri().equals(uri)) {
                return channel;
            }
        }
        return null;
    }

    /**
     * Depends on the lock state at each call, so the result can change without the lineup
     * changing.
     */
    public TvChannel[] getCutvChannels() {
        if (parentalControlManager.isLocked()) {
            return getNonAdultCutvChannels();
        } else {
            return getAllCutvChannels();
        }
    }

    /**
     * Takes the first "<channel word> <digits>" match in the text and returns the first channel in
     * the visible lineup with that number. Example: "channel 7 news" looks for number 7. A number
     * too large for int makes parseInt throw, which is logged and yields null.
     */
    private TvChannel getByNumber(final String string) {
        final Matcher matcher = channelNumberPattern.matcher(string);
        if (matcher.find()) {
            try {
                final int channelNumber = Integer.parseInt(matcher.group(1));
                for (TvChannel channel : getChannelLineup()) {
                    if (channel.getChannelIntNumber() == channelNumber) {
                        return channel;
                    }
                }
            } catch (Exception e) {
                ItvLog.d(TAG, "getByNumber() Unable to get channel  for query: " + string, e);
            }
        }
        return null;
    }

	/**
	 * Turns the query into a case-insensitive regex: each whitespace-separated token is quoted
	 * literally, a token equal to the channel word becomes optional, and tokens are joined by an
	 * optional space. Example with word "channel": "channel news" becomes (\Qchannel\E)? ?\Qnews\E
	 * and matches "News 24". A channel matches when its title or call sign contains a match. A
	 * channel found by number in the query is appended after the name matches.
	 */
	private List<TvChannel> filterChannels(final String query) {
        if (query == null) return Collections.emptyList();

		final String [] tokens = query.split("\\s");
		final StringBuilder buff = new StringBuilder();
		for (String token : tokens) {
			if (channelPattern.matcher(token).matches()) token = "(" + Pattern.quote(token) + ")?";
			else token = Pattern.quote(token);
            buff.append(token);
            buff.append(" ?");
		}
		buff.setLength(Math.max (0, buff.length() - 2));//e.g. "\Qnews\E ?" -> "\Qnews\E"
		final Pattern filter = Pattern.compile(buff.toString(), Pattern.CASE_INSENSITIVE);

		final TvChannel [] lineup = getChannelLineup();
		final ItvList<TvChannel> list = new ItvList<>();
        for (final TvChannel channel : lineup) {
            boolean match = false;
            final String channelTitle = channel.getTitle();
            if (filter.matcher(channelTitle).find()) {
                match = true;
            }

            final String channelCallsign = channel.getCallSign();
            if (filter.matcher(channelCallsign).find()) {
                match = true;
            }

            if (match) {
                list.add(channel);
            }
        }

       final TvChannel ch = getByNumber(query);
       if (ch != null) {
           list.add(ch);
       }

		return list;
	}
	
    /**
     * Wraps each matched channel with its current programme, which may trigger network fetches
     * through browseProgram. At API level 4 and above, excludeRestricted also drops channels whose
     * current programme is unknown or restricted; below that every match is kept.
     */
    public List<CommonInfo> searchChannels(final String query, boolean excludeRestricted) {
        final List<CommonInfo> list = new ArrayList<CommonInfo>();
        final List<TvChannel> filter = filterChannels(query);
        for (final TvChannel channel : filter) {
            TvProgram program = null;

            try {
                program = browseCurrentProgram(channel);
            } catch (EdgeCommException | IOException e) {
                ItvLog.w(TAG, "collecting epg for " + channel.getCallSign() + " failed: " + e.toString());
            }
            // Example: with excludeRestricted true, a channel whose programme lookup failed
            // (program null) is left out at API level 4 or above.
            if (ItvEdgeManager.getApiLevel() >= 4) {
                if (!excludeRestricted || (program != null && !program.isRestricted())) {
                    list.add(new ItvChannelWithSchedule(channel, program));
                }
            } else {
                list.add(new ItvChannelWithSchedule(channel, program));
            }
        }
        return list;
    }
    
    /**
     * Built on first use from channelLineup and cleared whenever setChannelLineup receives a new
     * array.
     */
    private TvChannel [] getAllCutvChannels() {
        if (allCutvChannelLineup == null) {
            allCutvChannelLineup = getChannels(channelLineup, TvChannel::isCatchupEnabled);
        }
        
        return allCutvChannelLineup;
    }
    
    private TvChannel [] getAllHlsChannels() {
        if (allHlsChannelLineup == null) {
            allHlsChannelLineup = getChannels(channelLineup, Playable::isPlayableDirectly);
        }
        
        return allHlsChannelLineup;
    }

    /**
     * Keeps LIVE and LIVE_LINK channels, and PPV only while PPV is enabled for the session; EAS
     * and any other type are dropped, which is how channelLineup differs from receivedLineup.
     */
    private TvChannel[] getAllLiveTvChannels(final TvChannel[] lineup) {
        return getChannels(lineup, channel -> {
			switch (channel.getChannelType()) {
				case PPV:
					return sessionDataManager.isPpvEnabled();
				case LIVE:
				case LIVE_LINK:
					return true;
				default:
					return false;
			}
		});
	}

    /**
     * Cached like the other views and rebuilt only after setChannelLineup clears it.
     */
    private TvChannel [] getNonAdultChannels() {
        if (nonAdultChannelLineup == null) {
            nonAdultChannelLineup = getChannels(channelLineup, isNonAdult);
            ItvLog.d(TAG, "there are only " + nonAdultChannelLineup.length + " non restricted channels");
        }
        return nonAdultChannelLineup;
    }

	/**
	 * Returns the same array when adult channels are allowed and the lock is off, otherwise a new
	 * filtered array; null input gives null.
	 */
	public TvChannel[] getParentalControlChannelListChannels(TvChannel[] lineup) {
		if (lineup == null) return null;
		return parentalControlManager.isAdultChannelsAllowed() && !parentalControlManager.isLocked() ? lineup : getChannels(lineup, isNonAdult);
	}
    
    /**
     * Filters the cached catch-up set, so it builds that set first if needed.
     */
    private TvChannel [] getNonAdultCutvChannels() {
        if (nonAdultCutvChannelLineup == null) {
            nonAdultCutvChannelLineup = getChannels(getAllCutvChannels(), isNonAdult);
        }
        return nonAdultCutvChannelLineup;
    }
    
    /**
     * Returns a new array holding the channels that pass the filter, in their original order; an
     * empty input gives an empty array.
     */
    private static TvChannel [] getChannels(final TvChannel [] channels, Functions.Predicate<TvChannel> filter) {
        final ItvList<TvChannel> list = new ItvList<TvChannel>();
        for (TvChannel channel : channels) {
            if (filter.test(channel)) {
                list.add(channel);
            }
        }
        return list.toCastArray(ItvChannelObject.class);
    }
    
    private ItvList<TvProgram> getChannelEpg(final int channelIndex) {
        return cacheProvider.getChannelEpg(channelIndex);
    }
    
    public TvChannel getChannel(final int index) {
        return getChannel(index, getChannelLineup());
    }
    
    /**
     * Out-of-range indices, negative ones included, give null instead of throwing.
     */
    public static TvChannel getChannel(final int index, final TvChannel[] lineup) {
        return (index >= 0 && index < lineup.length) ? lineup[index] : null; 
    }

    /**
     * Memoised channel-list fetch, shared by later calls until reloadChannelLineup clears it.
     */
    private Promise<List<ChannelListObject>> mChannelListPromise;

    /**
     * Puts a ChannelListObject built from this manager alone at index 0, ahead of the fetched
     * lists, in a new list.
     */
    private Promise<List<ChannelListObject>> addAllChannels(List<ChannelListObject> list) {
	    List<ChannelListObject> listWithAll = new ArrayList<>(list);
	    listWithAll.add(0, new ChannelListObject(this));
	    return Promise.forValue(listWithAll);
    }

    /**
     * Resolves on the CPU bus to a lineup that contains the channel. The given lineup is kept when
     * it has the channel; otherwise the visible lineup is used. When the channel exists only in
     * receivedLineup the visible lineup is still what resolves. A channel found in neither fails
     * the promise with ChannelMissingException.
     */
    public Promise<TvChannel[]> ensureChannelLineup(TvChannel channel, TvChannel[] lineup) {
        return edgeManager.getBus().cpu.makePromise(() -> {
            TvChannel[] result = lineup;
            if (findChannel(channel, result) == -1) {
                result = getChannelLineup();
                int index = findChannel(channel, result);
                if (index == -1) {
                    index = result != receivedLineup ? findChannel(channel, receivedLineup) : index;
                    if (index == -1) {
                        throw new ChannelMissingException(channel);
                    }
                }
            }
            return Promise.forValue(result);
        });
    }

    /**
     * Keeps only lists whose channel arrays resolve non-empty; a list whose promise fails is
     * dropped silently. Filtering walks the futures by index, so the original order is kept.
     */
    public Promise<List<ChannelListObject>> promiseChannelLists() {
        return getChannelListPromise().also(list -> {
            List<Promise<TvChannel[]>> promises = new ArrayList<>();
            for(ChannelListObject channelList : list){
                promises.add(channelList.getChannels());
            }

            return new PromiseGroup<>(futures -> {
                List<ChannelListObject> filteredList = new ArrayList<>();
                for(int i = 0; i < futures.length; ++i) {
                    try {
                        if (futures[i].get().length > 0) {
                            filteredList.add(list.get(i));
                        }
                    } catch (Throwable t) {
                        //ignore
                    }
                }
                return new Present<>(filteredList);
            }, promises);
        });
    }

    /**
     * The first call fetches on the network bus and keeps only lists whose first paging promise
     * resolves non-empty. Later calls reuse the memo but forget a failed result, so a failed fetch
     * is retried while a success is kept. Either outcome gets the all-channels entry prepended; on
     * failure that entry is the only one.
     */
    private Promise<List<ChannelListObject>> getChannelListPromise(){
        if (mChannelListPromise == null) {
            mChannelListPromise = edgeManager.getBus().network.makePromise(() -> {
                return Promise.forValue(parseChannelLists());
            }).also(list -> {
                List<Promise<List<CommonInfo>>> promises = new ArrayList<>();
                for(ChannelListObject channelList : list){
                    promises.add(channelList.getPagingPromise());
                }

                return new PromiseGroup<>(futures -> {
                    List<ChannelListObject> filteredList = new ArrayList<>();
                    for(int i = 0; i < futures.length; ++i) {
                        try {
                            if (!futures[i].get().isEmpty()) {
                                filteredList.add(list.get(i));
                            }
                        } catch (Throwable t) {
                            //ignore
                        }
                    }
                    return new Present<>(filteredList);
                }, promises);
            });
        }
        else {
            mChannelListPromise.forgetResult(Promise.Amnesia.FAILURES_ONLY);
	    }
        return mChannelListPromise.also2(list -> addAllChannels(list), e -> addAllChannels(new ArrayList<>()));
    }

    /**
     * Keeps only favourite labels whose type is "CHANNEL". A missing id throws JSONException out
     * of the method, while a missing name or a failing constructor is caught inside the try and
     * only that entry is skipped.
     */
    public List<ChannelListObject> parseChannelLists() throws JSONException, IOException, EdgeCommException {
        List<ChannelListObject> channelListList = new ArrayList<ChannelListObject>();
        JSONArray allFavoriteLabels = edgeManager.getAllFavoriteLabels();

        for(int c = 0; c < allFavoriteLabels.length(); ++c) {
            JSONObject channelListJSON = allFavoriteLabels.getJSONObject(c);
            if (channelListJSON.has("type") && channelListJSON.getString("type").equals("CHANNEL")) {
                String id = channelListJSON.getString("id");
                try {
                    channelListList.add(new ChannelListObject(channelListJSON.getString("name"), id, this));
                } catch (Exception e){
                    // skip lists that cannot be created
				}
            }
        }

        return channelListList;
    }
    
    private ItvList<TvProgram> getTimeSpan(int channelIndex, long m, int timeSlotsPerChannel) {
        return cacheProvider.getTimeSpan(channelIndex, m, timeSlotsPerChannel);
    }
    
    /**
     * Gives every programme in the list the same channel, used for schedules fetched for one known
     * channel.
     */
    private void setChannelForProgram(ItvList<? extends TvProgram> schedule, final TvChannel channel) {
        for (TvProgram program : schedule) {
            program.setChannel(channel);
        }
    }
    
    /**
     * Looks the channel up by id in the full received lineup; a programme whose channel is absent
     * gets null.
     */
    public void setChannelForProgram(final TvProgram schedule) {
        schedule.setChannel(getChannelWithId(schedule.getChannelId()));
    }
    
    public void setChannelForProgram(TvProgram[] epg) {
        for (TvProgram entry : epg) {
            setChannelForProgram(entry);
        }
    }
    
    /**
     * With adult channels allowed and the lock off this is the whole received lineup, EAS channels
     * included.
     */
    public TvChannel[] getEasChannelLineup() {
		return parentalControlManager.isAdultChannelsAllowed() && !parentalControlManager.isLocked() ? receivedLineup : getEasNonAdultChannelLineup();
	}

	private TvChannel[] getEasNonAdultChannelLineup() {
		if (easNonAdultChannelLineup == null) {
			easNonAdultChannelLineup = getChannels(receivedLineup, isNonAdult);
		}
		return easNonAdultChannelLineup;
	}
	
    /**
     * Re-evaluated on every call: an active EAS alert takes precedence over the normal lineup, and
     * the parental state picks between channelLineup and its non-adult subset.
     */
    public TvChannel [] getChannelLineup() {
        return ItvSession.getInstance().getEasController().isEasActive() ?
                getEasChannelLineup() :
                parentalControlManager.isAdultChannelsAllowed() && !parentalControlManager.isLocked() ? channelLineup : getNonAdultChannels();
    }

    public TvChannel[] getAllChannels() {
        return receivedLineup;
    }
    
    /**
     * Same search as findChannelWithId but returns the channel itself, or null.
     */
    public TvChannel getChannelWithId(int channelId) {
        int index = -1;
        for (int i = 0; i < receivedLineup.length; i++) {
            if (receivedLineup[i].getChannelId() == channelId) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            return null;
        } else {
            return receivedLineup[index];
        }
    }
    
    public long getStartTime() {
        return getStartTime(DEFAULT_EPG_TIME_SLOT);
    }

    /**
     * Subtracts the reverse EPG offset, then floors to a multiple of the slot. Example: with a 30
     * minute slot, no reverse offset and a clock at 10:47 the result is 10:30. Multiples are
     * counted from the epoch, so they land on clock half hours only where the zone offset is a
     * whole number of half hours.
     */
    public long getStartTime(long from) {
        return ((System.currentTimeMillis() - sessionDataManager.getReverseEpgMillis()) / from) * from;
    }

    public ItvRootObject getRoot() {
        return rootObject;
    }
    
    /**
     * Index within the visible lineup, not receivedLineup, so it must not be used for cache
     * provider indices.
     */
    public int findChannel(TvChannel channel) {
        return findChannel(channel, getChannelLineup());
    }
    
    /**
     * Matches by channel id, not by reference. Returns -1 and logs a warning when the channel or
     * lineup is null or no id matches.
     */
    public static int findChannel(final TvChannel channel, final TvChannel[] lineup) {
    	int channelIndex = -1;
    	if (channel != null && lineup != null) {
	        final int channelId = channel.getChannelId();
	        channelIndex = -1;
	        for (int i = 0; i < lineup.length; ++i) {
	            if (lineup[i].getChannelId() == channelId) {
	                channelIndex = i;
	                break;
	            }
	        }
    	}
        if (channelIndex == -1) {
            ItvLog.w(TAG, "Channel not found in the lineup");
        }
        return channelIndex;
    }
    
    public TvChannel findChannelById(int id) {
    	return findChannelById(id, getChannelLineup());
    }
    
    /**
     * First channel in the visible lineup with this number, or null.
     */
    public TvChannel findChannelByNumber(int number) {
    	TvChannel [] lineup = getChannelLineup();
    	if (lineup != null) {
    		for (TvChannel channel : lineup) {
				if (channel.getChannelIntNumber() == number) {
					return channel;
				}
			}
    	}
    	
    	return null;
    }
    
    public static TvChannel findChannelById(int id, final TvChannel[] lineup) {
        for (final TvChannel c : lineup) {
            if (c.getChannelId() == id) {
                return c;
            }
        }
        return null;
    }
    
    /**
     * Steps forward from initialIndex, skipping channels without a default resource or playback
     * URL, and never returns the channel at initialIndex itself. Without loop it returns null on
     * passing the end; with loop it wraps to 0 and returns null after a full circle. Example:
     * length 5, start 3, loop on, only index 1 playable: it visits 4, 0, then returns index 1.
     */
    public static TvChannel getNextPlayableChannel(final TvChannel [] lineup, final int initialIndex, boolean loop) {
        int index = initialIndex;
        do {
            if (index < lineup.length - 1) {
                index++;
            } else if (loop) {
                index = 0;
            } else {
                ItvLog.d(TAG, "Next playable channel not found, wrap is false");
                return null; 
            }
            if (index == initialIndex) {
                ItvLog.d(TAG, "Next playable channel not found, wrap is " + loop + ", got to " + initialIndex + " again");
                return null; 
            }
            final PlayableResource resource = lineup[index].getDefaultPlayableResource();
            ItvLog.d(TAG, "" + lineup[index].getCallSign() + " <" + (resource != null ? resource.getPlaybackUrl() : "") + ">");
            if (resource != null && resource.hasPlaybackUrl()) {
                break;
            }
        } while (true);
        ItvLog.d(TAG, "Next playable channel found: " + index);
        return lineup[index];
    }
    
    /**
     * Mirror of getNextPlayableChannel, stepping backwards and wrapping to the last index when
     * loop is set.
     */
    public static TvChannel getPrevPlayableChannel(final TvChannel [] lineup, final int initialIndex, boolean loop) {
        int index = initialIndex;
        do {
            if (index > 0) {
                index--;
            } else if (loop) {
                index = lineup.length -1;
            } else {
                ItvLog.d(TAG, "Prev playable channel not found, wrap is false");
                return null; 
            }
            if (index == initialIndex) {
                ItvLog.d(TAG, "Prev playable channel not found, wrap is " + loop + ", got to " + initialIndex + " again");
                return null; 
            }
            final PlayableResource resource = lineup[index].getDefaultPlayableResource();
            ItvLog.d(TAG, "" + lineup[index].getCallSign() + " <" + (resource != null ? resource.getPlaybackUrl() : "") + ">");
            if (resource != null && resource.hasPlaybackUrl()) {
                break;
            }
        } while (true);
        ItvLog.d(TAG, "Previous playable channel found: " + index);
        return lineup[index];
    }
    
	public long getNextProgramStartTime(final TvChannel channel) {
		return cacheProvider.getNextProgramStartTime(channel);
	}
    
    public long getLastProgramStartTime(int channelIndex) {
        return cacheProvider.getLastProgramStartTime(channelIndex);
    }
    
    private boolean isEndOfEpgReached(int channelIndex) {
        return cacheProvider.isEndOfEpgReached(channelIndex);
    }

    /**
     * Uses the info's own default image usage.
     */
    public void getBitmap(final CommonInfo commonInfo, int w, int h, Message callback) {
        getBitmap(commonInfo, commonInfo.getDefaultImageUsage(), w, h, callback);
    }

    /**
     * Builds the request for the given size and hands it to the image manager, which reports back
     * through the callback Message.
     */
    public void getBitmap(final CommonInfo commonInfo, final ImageUsage usage, int w, int h, Message callback) {
    	final ImageRequest request = new ImageRequest.Builder(edgeManager, w, h)
                .setCommonInfo(commonInfo)
                .setImageUsage(usage)
                .setMessage(callback)
                .build();
        mSession.getImageManager().displayImage(request);
    }
    
    public TvProgram getCurrentScheduledProgram(TvChannel channel) throws EpgNotCollectedException {
        return getScheduledProgram(channel, System.currentTimeMillis());
    }
    
    /**
     * Returns null when the channel is not in receivedLineup. Programme durations are in seconds,
     * so a programme covers [start, start + duration * 1000). Example: start 10:00 and duration
     * 1800 cover 10:00 up to but excluding 10:30. Once the provider says the guide end is reached,
     * times outside the cached range give null; any other miss throws EpgNotCollectedException so
     * the caller can fall back.
     */
    public TvProgram getScheduledProgram(TvChannel channel, long time) throws EpgNotCollectedException {
        final int channelIndex = findChannel(channel, receivedLineup);
        if (channelIndex == -1) {
            return null;
        }
        
        ItvList<TvProgram> epg = getChannelEpg(channelIndex);
        final boolean eoepg = isEndOfEpgReached(channelIndex);
        int i = 0;
        int ii = epg.size();
        
        if (eoepg) {
          // Only applied at the end of the guide, so an empty or non-covering cache there means no
          // programme rather than data still pending.
          if (ii == 0 || epg.get(0).getStartDateTime() > time || epg.get(ii - 1).getStartDateTime() + epg.get(ii - 1).getDuration() * 1000L < time) {
                return null;
            }
        }
        
        while (i < ii) {
            if ((epg.get(i).getStartDateTime() + epg.get(i).getDuration() * 1000L > time) && (epg.get(i).getStartDateTime() <= time)) {
                return epg.get(i);
            }
            ++i;
        }
        throw new EpgNotCollectedException(channel);
    }
    
    public ItvTvAssetObject getCurrentProgram(final TvChannel channel) throws EdgeCommException, IOException, InstantiationException {
        return getTvAssetObject(channel, System.currentTimeMillis());
    }
    
    public ItvTvAssetObject getProgram(final TvChannel channel, final long m) throws EdgeCommException, IOException, InstantiationException {
    	final TvProgram program = browseProgram(channel, m);
        if (program != null) {
            if (program instanceof ItvTvAssetObject) {
                return (ItvTvAssetObject)program;
            } else {
                return (ItvTvAssetObject)get(program);
            }
        } else {
            return null;
        }
    }

    /**
     * Wraps browseProgram in a session promise, which fails with NullPointerException when no
     * programme is found.
     */
    public Promise<TvProgram> promiseCurrentProgram(final TvChannel channel){
        return promiseProgram(channel, System.currentTimeMillis());
    }

    public Promise<TvProgram> promiseProgram(TvChannel channel, final long m){
        return mSession.makePromise("promiseProgram", () -> {
            final TvProgram program = browseProgram(channel, m);
            return (program != null ? Promise.forValue(program) : Promise.forError(new NullPointerException("No program for channel: " + channel)));
        });
    }

    /**
     * Same as promiseProgram but converts the programme into its detailed TV asset.
     */
    public Promise<TvAsset> promiseTvAsset(TvChannel channel, final long m){
        return mSession.makePromise("promiseProgram", () -> {
            final TvProgram program = browseProgram(channel, m);
            return (program != null ? Promise.forValue(getTvAssetObject(program)) : Promise.forError(new NullPointerException("No program for channel: " + channel)));
        });
    }
    
    public TvProgram browseCurrentProgram(final TvChannel channel) throws EdgeCommException, IOException {
        return browseProgram(channel, System.currentTimeMillis());
    }

    /**
     * Tries the cached guide first. On a miss it takes the first entry of the cached one-slot span
     * at m, or else the server's current schedule for the channel, which does not use m. It then
     * queues collection of the guide for m either way. The result may be null.
     */
    public TvProgram browseProgram(final TvChannel channel, final long m) throws EdgeCommException, IOException {
        try {
        	return getScheduledProgram(channel, m);
        } catch (EpgNotCollectedException e) {
            // fall back to the collected time span or the current schedule, then collect EPG for the channel
            final int channelIndex = findChannel(channel, receivedLineup);
            if (channelIndex == -1) {
                return null;
            }
            TvProgram program = null;
            final ItvList<TvProgram> ar = getTimeSpan(channelIndex, m, 1);
            if (ar.size() != 0) {
                program = ar.get(0);
            } else {
                final ItvList<TvProgram> currentEpg = new ItvList<TvProgram>().parseFromJSONArray(edgeManager.getCurrentEpgSchedule(channel), ItvProgramObject.class);
                setChannelForProgram(currentEpg, channel);
                if (currentEpg.size() != 0) {
                    program = currentEpg.get(0);
                }
            }
            collectEpg(channel, m);
            return program;
        }
    }
    
    /**
     * Returns the programme itself when it already is an ItvTvAssetObject, otherwise fetches its
     * details through get.
     */
    public ItvTvAssetObject getTvAssetObject(final TvChannel channel, final long m) throws EdgeCommException, IOException, InstantiationException {
    	final TvProgram program = browseProgram(channel, m);
        if (program != null) {
            if (program instanceof ItvTvAssetObject) {
                return (ItvTvAssetObject)program;
            } else {
                return (ItvTvAssetObject)get(program);
            }
        } else {
            return null;
        }
    }
    
    /**
     * Schedules are detailed directly, channels resolve to the asset of their current programme,
     * and other types give null with a warning.
     */
    public ItvTvAssetObject getTvAssetObject(final CommonInfo commonInfo) throws EdgeCommException, IOException, InstantiationException {
        switch (commonInfo.getType()) {
        case TV_SCHEDULE:
            return (ItvTvAssetObject) get(commonInfo);
        case TV_CHANNEL:
            return getCurrentProgram((ItvChannelObject) commonInfo);
        default:
            ItvLog.w(TAG, "Unexpected type: " + commonInfo.getType().name());
            return null;
        }
    }
    
    public long getNextEpgUpdateTime(final long now) {
        return cacheProvider.getNextEpgUpdateTime(now);
    }
    
    /**
     * Fetches details from the edge and parses them into ItvTvAssetObject for schedules or
     * ItvChannelObject for channels. It attaches the channel to the parsed programme, and caches
     * schedules under the original programme and channels under their URI. Reflection failures
     * during parsing are logged and give null, as does any other type.
     */
    private CommonInfo getDetailedInfo(CommonInfo commonInfo) throws EdgeCommException, IOException, InstantiationException {
        CommonInfo detailedInfo = null;
        
        try {
            switch (commonInfo.getType()) {
        
            case TV_SCHEDULE:
                detailedInfo = ItvJSONParser.parse(ItvTvAssetObject.class, edgeManager.getDetails(commonInfo));
                setChannelForProgram((TvProgram) detailedInfo);
                if (commonInfo instanceof TvProgram) {
                	// Keyed by the original object, so later lookups with an equal programme hit
                	// the cache.
                	putProgramInCache((TvProgram)commonInfo, (VideoDetails)detailedInfo);
                }
                break;
                
            case TV_CHANNEL:
                detailedInfo = ItvJSONParser.parse(ItvChannelObject.class, edgeManager.getDetails(commonInfo));
                channelsCache.put(commonInfo.getUri(), (ItvChannelObject)detailedInfo);
                break;
            }
        } catch (NoSuchMethodException e) {
            ItvLog.w(TAG, e.toString(), e);
        } catch (IllegalAccessException e) {
            ItvLog.w(TAG, e.toString());
        } catch (final IllegalArgumentException e) {
            ItvLog.w(TAG, e.toString(), e);
        } catch (final InvocationTargetException e) {
            ItvLog.w(TAG, e.toString(), e);
        }
        
        return detailedInfo;
    }
    
    /**
     * Any parse or network failure yields an empty ItvTrailerObject rather than null or an
     * exception.
     */
    private ItvTrailerObject getTrailerObject(ItvTvAssetObject detailedInfo) throws InstantiationException {
        ItvTrailerObject trailer;

        try {
            trailer = ItvJSONParser.parse(ItvTrailerObject.class, edgeManager.getTrailer(detailedInfo));
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException | IllegalArgumentException | EdgeCommException | IOException e) {
            ItvLog.w(TAG, e.toString());
            trailer = new ItvTrailerObject();
        }

        return trailer;
    }
    
    /**
     * Null input gives null without touching the network.
     */
    public ItvTrailerObject getTrailer(final ItvTvAssetObject detailedInfo) throws InstantiationException {
        return detailedInfo != null ? getTrailerObject(detailedInfo) : null;
    }

    /**
     * Consults the caches only when the info has a URI; a cache miss, or a null URI, goes to a
     * details request.
     */
    @Override
    public CommonInfo get(CommonInfo commonInfo) throws EdgeCommException, IOException, InstantiationException {
        CommonInfo detailedInfo = null;
        
        if (commonInfo.getUri() != null) {
            detailedInfo = getFromCache(commonInfo);
        }
        
        if (detailedInfo == null) {
            detailedInfo = getDetailedInfo(commonInfo);
        }
        
        return detailedInfo;
    }
    
    /**
     * Removes the programme from all three maps, then stores it only if it has not started yet
     * (end and start both at or after now). Example: a show starting in 5 minutes is stored in the
     * future map, while one that started a minute ago is not stored at all.
     */
    private void putProgramInCache(final TvProgram program, final VideoDetails details) {
    	final long now = System.currentTimeMillis();

        pastSchedulesCache.remove(program);
        presentSchedulesCache.remove(program);
        futureSchedulesCache.remove(program);

    	// only future schedules are cached
    	if (program.getEndDateTime() >= now && program.getStartDateTime() >= now) {
    	    futureSchedulesCache.put(program, details);
    	}
    }
    
    /**
     * Picks the map by the programme's times at lookup: ended means past, started means present,
     * otherwise future. putProgramInCache writes only the future map, so once a programme starts
     * its lookup goes to the present map and misses, and get fetches details again.
     */
    private CommonInfo getFromCache(final CommonInfo commonInfo) {
        if (commonInfo instanceof TvChannel) {
            return channelsCache.get(commonInfo.getUri());
            
        } else if (commonInfo instanceof TvProgram) {
    		final TvProgram program = (TvProgram) commonInfo;
    		final long now = System.currentTimeMillis();
    		
    		if (program.getEndDateTime() < now) {
    			return pastSchedulesCache.get(program);
    			
    		} else if (program.getStartDateTime() < now) {
    			return presentSchedulesCache.get(program);
    			
    		} else {
    			return futureSchedulesCache.get(program);
    		}
        }
        
        return null;
    }
    
    /**
     * Picks the model class from the contentType field through ItvObjectType's default class.
     * Programmes get their channel attached. Any failure, such as an unknown type or a missing
     * key, is logged and gives null.
     */
    @Override
    public CommonInfo parse(JSONObject jsonObject) {
        try {
            final CommonInfo commonInfo = (CommonInfo) ItvJSONParser.parse(ItvObjectType.valueOf(jsonObject.getString("contentType")).getDefaultClass(), jsonObject);
            if (commonInfo instanceof TvProgram) {
                setChannelForProgram(((TvProgram)commonInfo));
            }
            return commonInfo;
        } catch (Exception e) {
            ItvLog.w(TAG, e.toString());
            return null;
        }
    }

    boolean isReverseEpgEnabled() {
        return reverseEpgEnabled;
    }

    @Override
    public void cleanup() {
    }

    /**
     * Stamps the response time before notifying, which is what hasNewData compares with the last
     * request time.
     */
    void notifyForUpdate(CommonInfo commonInfo) {
        mEpgLastResponseTime = System.currentTimeMillis();
        notifyForUpdate(commonInfo, null);
    }

    /**
     * Skipped entirely when the session has no v3 recordings manager; otherwise the page is stored
     * for the shared runnable, which is queued again.
     */
    private void markRecordingsV3(EpgPage epgFromUiScreen) {
        if (mSession.getRecordings_v3() != null) {
            mEpgPageToMark = epgFromUiScreen;
            execute(markForRecordingRunnable);
        }
    }

    public void cancelMarkForRecording() {
        ItvLog.d(TAG, "cancelMarkForRecording");
        final RecordingsDataManager_v3 recordingDM = mSession.getRecordings_v3();
        if (recordingDM != null) {
            recordingDM.cancelDelayedMarkForRecording();
        }
    }

    /**
     * Package-level access to the prioritised executor. executeImmediatelyIfOlderThan is passed
     * straight through to execute, as the request path does with the current time.
     */
    void queueForExecution(final Runnable runnable, long executeImmediatelyIfOlderThan, long priority) {
        execute(runnable, executeImmediatelyIfOlderThan, priority);
    }

    public String getCurrentLineupName() {
        return currentLineupName;
    }

    public void setCurrentLineupName(String currentLineupName) {
        this.currentLineupName = currentLineupName;
    }

    public RecentlyWatchedChannelManager getRecentlyWatchedChannelManager() {
        return recentlyWatchedChannelManager;
    }

    /**
     * Takes over another instance's state by sharing its arrays, maps and promise (references are
     * assigned, not copied). setReceivedLineup records whether the lineup changed. The final
     * invalidateCache then gives this instance fresh empty detail maps and builds a new provider
     * if the lineup changed, none exists, or the current one is more than 24 hours old.
     */
    public void resync(EpgDataManager inputEpgDM) {
        rootObject = inputEpgDM.rootObject;
        setReceivedLineup(inputEpgDM.receivedLineup);
        channelLineup = inputEpgDM.channelLineup;
        nonAdultChannelLineup = inputEpgDM.nonAdultChannelLineup;
        nonAdultCutvChannelLineup = inputEpgDM.nonAdultCutvChannelLineup;
        nonAdultHlsChannelLineup = inputEpgDM.nonAdultHlsChannelLineup;
        allCutvChannelLineup = inputEpgDM.allCutvChannelLineup;
        allHlsChannelLineup = inputEpgDM.allHlsChannelLineup;
        channelsCache = inputEpgDM.channelsCache;
        pastSchedulesCache = inputEpgDM.pastSchedulesCache;
        presentSchedulesCache = inputEpgDM.presentSchedulesCache;
        futureSchedulesCache = inputEpgDM.futureSchedulesCache;
        reverseEpgEnabled = inputEpgDM.reverseEpgEnabled;
        minTime = inputEpgDM.minTime;
        maxTime = inputEpgDM.maxTime;
        mChannelListPromise = inputEpgDM.mChannelListPromise;
        invalidateCache();
    }
}
