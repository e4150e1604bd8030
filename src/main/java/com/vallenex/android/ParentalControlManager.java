/*
 * Decides whether a content item may be shown, from the session's parental settings, a lock state
 * and a shared table of rating levels. The constructor starts loading the rating list into that
 * table unless an earlier manager has filled it. unlock and lock change the state and broadcast
 * each change; a delayed lock runs later on the main thread. getPermissions answers per item:
 * everything passes while control is off or unlocked, otherwise isAllowedByAccount checks the
 * item's rating against the account's parental data and the level table.
 */
package com.vallenex.android;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.vallenex.android.backoffice.CustomerResult;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parental control of the session. While parental control is on, content is locked until the
 * master PIN is entered; while locked, an item is allowed only if it isn't adult, and its rating
 * is at most the level the account allows for that kind of rating (movie or TV) and carries no
 * content flag the account blocks. Unrated items are allowed unless the account blocks unrated
 * content.
 * <p>
 * The account's choices are its parental data: {"MOVIE_RATING":"PG-13","TV_RATING":"TV-14",
 * "blockUnrated":false,"violence":true,…} (a flag set to false blocks content carrying it). An
 * item's rating is its "parentalLevel": {"ratingId":"TV-MA","ratingType":"TV_RATING","level":6,
 * "flags":["violence"]}. Levels of the ratings come from the backend's rating list.
 */
public class ParentalControlManager {

    private static final String TAG = "ParentalControlManager";

    /** account parental data key: block items without a rating */
    public static final String BLOCK_UNRATED = "blockUnrated";

    /** rating levels by rating id, from the backend's list; shared by all managers */
    private static final Map<String, Integer> RATING_LEVELS = Collections.synchronizedMap(new HashMap<>());

    /**
     * Bound to the main looper, so a delayed lock always runs on the main thread, whatever thread
     * called lock.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so removeCallbacks can find and cancel the pending delayed lock.
     */
    private final Runnable lockRunnable = () -> lock(0);

    private final Context context;
    private final ItvSession session;
    private SessionDataManager sessionData;
    private boolean allowAdultChannels;
    /**
     * Starts locked, so content stays restricted until the first correct unlock.
     */
    private volatile boolean locked = true;
    /**
     * Time of the last unlock in ms since the epoch; getPermissions adds the unlock timeout to it,
     * and lock resets it to 0.
     */
    private volatile long unlockedAt;

    public ParentalControlManager(Context context, ItvSession session, SessionDataManager sessionData, boolean allowAdultChannels) {
        // Keeps the application context, so the manager can send broadcasts after the screen that
        // made it is gone.
        this.context = context == null ? null : context.getApplicationContext();
        this.session = session;
        this.sessionData = sessionData;
        this.allowAdultChannels = allowAdultChannels;
        loadRatingLevels();
    }

    private void loadRatingLevels() {
        ItvEdgeManager edge = session == null ? null : session.getEdgeManager();
        // A non-empty table means the levels are already loaded, so later managers don't ask
        // again; after a failed load the table stays empty and the next manager asks again.
        if (edge == null || !RATING_LEVELS.isEmpty()) {
            return;
        }
        // The reply arrives asynchronously, and until then isAllowedByAccount can only match
        // rating ids exactly.
        edge.promiseRatings().subscribe(new Promise.AbstractCallback<List<ItvRating>>() {
            @Override
            protected void onArrival(List<ItvRating> ratings) {
                setRatings(ratings);
            }

            @Override
            protected void onError(Exception error) {
                ItvLog.w(TAG, "Can't load the ratings", error);
            }
        });
    }

    /** Learns the levels of the ratings. */
    public static void setRatings(List<ItvRating> ratings) {
        // Entries are added or overwritten, never removed, so a rating missing from a later list
        // keeps its old level.
        if (ratings != null) {
            for (ItvRating rating : ratings) {
                RATING_LEVELS.put(rating.getId(), rating.getLevel());
            }
        }
    }

    /** Parental control is off for the customer: nothing is ever locked. */
    public boolean isDisabled() {
        // Without session data there is nothing to enforce, so a missing sessionData counts as
        // disabled too.
        return sessionData == null || !sessionData.isDefaultParentalControl();
    }

    public boolean isLocked() {
        return !isDisabled() && locked;
    }

    /** True when an unlock ends by itself after the unlock timeout. */
    public boolean isLockedAutomatically() {
        return getUnlockTimeout() > 0;
    }

    /** Seconds an unlock lasts, 0 when it lasts until locked again. */
    public int getUnlockTimeout() {
        CustomerResult customer = sessionData == null ? null : sessionData.getCustomerResult();
        return customer == null ? 0 : customer.getPcUnlockTimeout();
    }

    public boolean isAdultChannelsAllowed() {
        return allowAdultChannels;
    }

    /** Unlocks with the master PIN; false (and still locked) for a wrong one. */
    public boolean unlock(String pin) {
        String masterPin = sessionData == null ? null : sessionData.getParentalUnlockString();
        // An empty or missing master PIN refuses every PIN, so an account with none can never
        // unlock.
        if (pin == null || TextUtils.isEmpty(masterPin) || !masterPin.equals(pin)) {
            return false;
        }
        // Cancels any pending delayed lock, so a new unlock is not cut short by an earlier
        // lock(delay).
        handler.removeCallbacks(lockRunnable);
        unlockedAt = System.currentTimeMillis();
        locked = false;
        // Announces on every correct PIN, even when already unlocked.
        announce();
        return true;
    }

    /** Locks now (delaySeconds <= 0) or after the delay. */
    public void lock(int delaySeconds) {
        // Cancelling first means at most one delayed lock is pending; a second lock(delay)
        // restarts the delay instead of adding one. Example: lock(60) then lock(30) locks 30 s
        // after the second call.
        handler.removeCallbacks(lockRunnable);
        if (delaySeconds <= 0) {
            boolean wasLocked = locked;
            locked = true;
            unlockedAt = 0;
            // Listeners hear only a real change from unlocked to locked, not a repeated lock.
            if (!wasLocked) {
                announce();
            }
        } else {
            handler.postDelayed(lockRunnable, TimeUnit.SECONDS.toMillis(delaySeconds));
        }
    }

    /** Tells the app's screens and its widget that the lock changed (they listen for PARENTAL_CHANGE). */
    private void announce() {
        if (context != null) {
            // setPackage limits the broadcast to this app's own receivers; the extra carries the
            // new state.
            context.sendBroadcast(new Intent("com.vallenex.itvfusion.tv.yourtv.PARENTAL_CHANGE")
                    .setPackage(context.getPackageName()).putExtra("PARENTAL_LOCKED", locked));
        }
    }

    /** Takes over the settings of a manager made for changed account or customer data. */
    public void resync(ParentalControlManager fresh) {
        this.sessionData = fresh.sessionData;
        this.allowAdultChannels = fresh.allowAdultChannels;
        // The fresh manager is dropped, so any lock it had scheduled is cancelled.
        fresh.cleanup();
    }

    /**
     * Cancels a pending delayed lock; call it when the manager is dropped.
     */
    public void cleanup() {
        handler.removeCallbacks(lockRunnable);
    }

    public Response getPermissions(ParentallyRestrictedUnit unit) {
        return getPermissions(unit, false);
    }

    /**
     * Whether the item may be shown now.
     *
     * @param assumeLocked judge the item as if parental control were locked (for copies of the
     *                     content kept outside the app)
     */
    public Response getPermissions(ParentallyRestrictedUnit unit, boolean assumeLocked) {
        if (isDisabled()) {
            // Long.MAX_VALUE means the answer never runs out.
            return new Response(true, Long.MAX_VALUE);
        }
        if (!assumeLocked && !locked) {
            int timeout = getUnlockTimeout();
            // Example: with a 300 s timeout and an unlock at time T, the answer holds until T +
            // 300000 ms; with timeout 0 it never expires.
            long expires = timeout > 0 ? unlockedAt + TimeUnit.SECONDS.toMillis(timeout) : Long.MAX_VALUE;
            return new Response(true, expires);
        }
        // A refusal carries expire time 0, so callers ask again rather than caching it.
        return new Response(isAllowedByAccount(unit), 0);
    }

    private boolean isAllowedByAccount(ParentallyRestrictedUnit unit) {
        if (unit == null) {
            return true;
        }
        // Adult items are refused whatever the account's ratings allow.
        if (unit.getAdult() == ParentallyRestrictedUnit.IS_ADULT) {
            return false;
        }
        JSONObject accountData = sessionData.getParentalData();
        if (accountData == null) {
            accountData = new JSONObject();
        }
        AssetParentalData rating = unit.getRatingData();
        if (rating == null || rating.isUnrated()) {
            // An item with no rating data, or with neither a rating id nor a level, passes unless
            // the account sets blockUnrated to true.
            return !accountData.optBoolean(BLOCK_UNRATED, false);
        }
        if (rating.adult) {
            return false;
        }
        for (String flag : rating.flags) {
            // Only a flag the account lists with false blocks; a flag the account doesn't mention
            // passes.
            if (accountData.has(flag) && !accountData.optBoolean(flag, true)) {
                return false;
            }
        }
        // Without a rating type on the item, a VOD asset is judged by the movie rating and
        // everything else by the TV rating.
        ItvObjectType type = rating.ratingType != null ? rating.ratingType
                : (unit.getType() == ItvObjectType.ASSET ? ItvObjectType.MOVIE_RATING : ItvObjectType.TV_RATING);
        String allowedId = accountData.optString(type.name(), "");
        // The account sets no limit for this kind of rating, so the item passes.
        if (allowedId.isEmpty()) {
            return true;
        }
        Integer allowedLevel = RATING_LEVELS.get(allowedId);
        int itemLevel = rating.getLevel();
        if (allowedLevel == null || itemLevel < 0) {
            // the levels can't be compared yet: only the very rating the account chose passes
            return allowedId.equals(rating.ratingId);
        }
        // Example: account {"TV_RATING":"TV-14"} with TV-14 at level 4 and an item of level 6
        // gives 6 <= 4, refused; an item of level 3 passes.
        return itemLevel <= allowedLevel;
    }

    /** The answer to {@link #getPermissions}. */
    public static class Response {
        /**
         * Whether the item may be shown.
         */
        private final boolean allowed;
        /**
         * Until when the answer holds, in ms since the epoch.
         */
        private final long expireTime;

        public Response(boolean allowed, long expireTime) {
            this.allowed = allowed;
            this.expireTime = expireTime;
        }

        public boolean isAllowed() {
            return allowed;
        }

        /** Until when (ms since the epoch) the answer holds; 0 for a refusal. */
        public long getExpireTime() {
            return expireTime;
        }
    }

    /** The rating of a content item. */
    public static class AssetParentalData {
        public final String ratingId;
        public final ItvObjectType ratingType;
        private final int level;
        public final Set<String> flags;
        public final boolean adult;

        public AssetParentalData(String ratingId, ItvObjectType ratingType, int level, Set<String> flags, boolean adult) {
            // A null id becomes empty, so isUnrated and getLevel need no null checks.
            this.ratingId = ratingId == null ? "" : ratingId;
            this.ratingType = ratingType;
            this.level = level;
            // Null flags become an empty set, so isAllowedByAccount can loop over them directly.
            this.flags = flags == null ? Collections.emptySet() : flags;
            this.adult = adult;
        }

        /** From the item's "parentalLevel": an object as in the class comment, or just a rating id. */
        public static AssetParentalData from(Object json) {
            // A JSON object gives all fields; a missing "level" becomes -1, a missing "adult"
            // false.
            if (json instanceof JSONObject) {
                JSONObject jo = (JSONObject) json;
                Set<String> flags = new HashSet<>();
                JSONArray array = jo.optJSONArray("flags");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        flags.add(array.optString(i));
                    }
                }
                String type = jo.optString("ratingType", null);
                return new AssetParentalData(jo.optString("ratingId", ""),
                        type == null ? null : ItvObjectType.valueOfOpt(type),
                        jo.optInt("level", -1), flags, jo.optBoolean("adult", false));
            } else if (json != null && !json.toString().isEmpty()) {
                return new AssetParentalData(json.toString(), null, -1, null, false);
            }
            // Null or an empty value gives null, which isAllowedByAccount treats as unrated.
            return null;
        }

        public boolean isUnrated() {
            // An item with a level but no id is rated, and so is one with an id but no known
            // level.
            return ratingId.isEmpty() && level < 0;
        }

        /** The rating's level, from the item or from the rating list; -1 when unknown. */
        public int getLevel() {
            if (level >= 0) {
                return level;
            }
            Integer known = RATING_LEVELS.get(ratingId);
            // Falls back to the shared table, so the answer can change once the rating list
            // arrives.
            return known == null ? -1 : known;
        }

        public JSONObject toJSON() {
            JSONObject jo = new JSONObject();
            try {
                jo.put("ratingId", ratingId);
                if (ratingType != null) {
                    jo.put("ratingType", ratingType.name());
                }
                // Writes the level as stored, -1 when unknown, not the one getLevel finds in the
                // table.
                jo.put("level", level);
                jo.put("flags", new JSONArray(flags));
                jo.put("adult", adult);
            } catch (org.json.JSONException ignored) {
            }
            return jo;
        }

        @Override
        public String toString() {
            return ratingId;
        }
    }
}
