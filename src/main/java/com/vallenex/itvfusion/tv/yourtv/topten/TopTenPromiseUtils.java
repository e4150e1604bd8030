/*
 * Supplies the content of each top-ten row as PagerPromise page factories. The sources are the
 * current programs of recently watched channels, of random channels and of the first lineup
 * channels, catch-up programs walked back through time, VOD split into series or movies, and a
 * random VOD filter result. Each getPage ignores its page, pageSize, previous and counter
 * arguments and returns the whole row at once, usually capped at 10. Apart from the series/movie
 * factory, each class caches its list in static fields shared by all its instances. That cache is
 * reused while the parental lock state matches the one recorded when it was built, and two classes
 * also check a time-based expiry. Each cached class's reset() forces the next call to rebuild.
 */
package com.vallenex.itvfusion.tv.yourtv.topten;

import android.text.TextUtils;

import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.PagerPromise;
import com.vallenex.android.backoffice.Cacheable;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.ItvProgramObject;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodSeriesObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class TopTenPromiseUtils {

    public static final String TAG = "TopTenPromiseUtils";

    /**
     * Shows the current program of each of the last ten watched channels. Channels whose schedule
     * lookup fails, restricted programs and programs equal to one already listed are left out, so
     * the row can hold fewer than ten.
     */
    public static class RecentlyWatchedChannelPageFactory extends PagerPromise.CategoryPageFactory{

        private static List<CommonInfo> channelList;
        private static boolean isParentalEnabled;

        public RecentlyWatchedChannelPageFactory(ItvSession session, ItvParentObject parent) {
            super(session, parent);

        }

        @Override
        public List<CommonInfo> getPage(int page, int pageSize, List<CommonInfo> previous, AtomicInteger counter) {
            // Locking or unlocking parental control rebuilds the list; otherwise the cached list
            // is returned unchanged.
            if(channelList != null && isParentalEnabled == session.getParental().isLocked()) {
                return channelList;
            }

            EpgDataManager epgDataManager = session.getEpg();
            List<TvChannel> channels = session.getEpg().getRecentlyWatchedChannelManager().getLast10Channels();

            List<CommonInfo> programs = new ArrayList<>();

            for (TvChannel channel : channels) {
                CommonInfo program = null;
                try {
                    program = epgDataManager.getCurrentProgram(channel);
                } catch (Exception e) {
                    ItvLog.d(TAG, "Can't find schedule for channel  " + channel, e);
                }
                if (program != null && !program.isRestricted() && !programs.contains(program)) {
                    programs.add(program);
                }
            }

            // The cache keeps a copy, while this first call returns the freshly built list; later
            // cached calls all return the copy.
            channelList = new ArrayList<>(programs);
            isParentalEnabled = session.getParental().isLocked();

            return programs;
        }

        /**
         * Clearing the list alone already forces a rebuild; the flag is cleared along with it.
         */
        public static  void reset() {
            channelList = null;
            isParentalEnabled = false;
        }
    }
    /**
     * Builds its list from channels drawn at random from the lineup without repeats. The result is
     * cached until reset or a parental lock change, so the same random row stays until then.
     */
    public static class RandomChannelPageFactory extends PagerPromise.CategoryPageFactory {

        private static List<CommonInfo> channelList;
        private static boolean isParentalEnabled;

        public RandomChannelPageFactory(ItvSession session, ItvParentObject parent) {
            super(session, parent);

        }

        @Override
        public List<CommonInfo> getPage(int page, int pageSize, List<CommonInfo> previous, AtomicInteger counter) {
            if(channelList != null && isParentalEnabled == session.getParental().isLocked()) {
                return channelList;
            }

            EpgDataManager epgDataManager = session.getEpg();
            List<TvChannel> channels = Arrays.asList(epgDataManager.getChannelLineup());

            List<CommonInfo> programs = new ArrayList<>();

            Random random = new Random();

            // With an empty lineup nothing is cached, so the next call tries again.
            if (channels.size() > 0) {
                // Keeps drawing channels without repeats until 10 distinct allowed programs are
                // found or every channel in the lineup has been tried.
                List<TvChannel> remaining = new ArrayList<>(channels);
                // Each pass removes one channel, so the loop runs at most once per channel.
                // Example: a lineup of 4 channels gives at most 4 draws and at most 4 programs,
                // even if some draws are skipped.
                while (programs.size() < 10 && !remaining.isEmpty()) {
                    // Any remaining channel, including the last one, can be picked.
                    int index = random.nextInt(remaining.size());
                    TvChannel channel = remaining.remove(index);
                    CommonInfo program = null;
                    try {
                        program = epgDataManager.getCurrentProgram(channel);
                    } catch (Exception e) {
                        ItvLog.d(TAG, "Can't find schedule for channel  " + channel, e);
                    }
                    if (program != null && !program.isRestricted() && !programs.contains(program)) {
                        programs.add(program);
                    }
                }

                channelList = new ArrayList<>(programs);
                isParentalEnabled = session.getParental().isLocked();
            }
            return programs;
        }

        public static  void reset() {
            channelList = null;
            isParentalEnabled = false;
        }
    }

    /**
     * Lists the current programs of the lineup in lineup order, keeping the first ten distinct
     * allowed ones.
     */
    public static class ChannelPageFactory extends PagerPromise.CategoryPageFactory {

        private static List<CommonInfo> channelList;
        private static boolean isParentalEnabled;
        private static long responseTime;

        public ChannelPageFactory(ItvSession session, ItvParentObject parent) {
            super(session, parent);

        }

        @Override
        public List<CommonInfo> getPage(int page, int pageSize, List<CommonInfo> previous, AtomicInteger counter) {
            // Besides the lock check, the cache also expires according to Cacheable.DEFAULT
            // measured from the build time.
            if(channelList != null &&
                    isParentalEnabled == session.getParental().isLocked() &&
                    ! Cacheable.DEFAULT.isExpired(responseTime) ) {
                return channelList;
            }

            EpgDataManager epgDataManager = session.getEpg();
            List<TvChannel> channels = Arrays.asList(epgDataManager.getChannelLineup());

            List<CommonInfo> programs = new ArrayList<>();

            if (channels.size() > 0) {
                for(TvChannel channel : channels) {
                    CommonInfo program = null;
                    try {
                        program = epgDataManager.getCurrentProgram(channel);
                    } catch (Exception e) {
                        ItvLog.d(TAG, "Can't find schedule for channel  " + channel, e);
                    }
                    if (program != null && !program.isRestricted() && !programs.contains(program)) {
                        programs.add(program);
                    }
                    // Stops scanning channels as soon as ten programs are collected.
                    if(programs.size() == 10)
                        break;
                }

                channelList = new ArrayList<>(programs);
                isParentalEnabled = session.getParental().isLocked();
                responseTime = System.currentTimeMillis();
                return programs;
            }
            return programs;
        }

        /**
         * responseTime is left as is; a null list already forces a rebuild.
         */
        public static void reset() {
            channelList = null;
            isParentalEnabled = false;
        }
    }
    /**
     * Collects up to ten catch-up programs by stepping back in time from now in 3-hour steps
     * (10800000 ms). Each step asks every catch-up channel for its program at that instant. A
     * program is kept only if it is not restricted, is catch-up enabled at the current time and is
     * not already listed.
     */
    public static class CatchupChannelPageFactory extends PagerPromise.CategoryPageFactory {

        private static List<CommonInfo> channelList;
        private static boolean isParentalEnabled;
        private static long responseTime;
        private static long TIME_CONSTANT = 10800000L;

        public CatchupChannelPageFactory(ItvSession session, ItvParentObject parent) {
            super(session, parent);

        }

        @Override
        public List<CommonInfo> getPage(int page, int pageSize, List<CommonInfo> previous, AtomicInteger counter) {
            if(channelList != null &&
                    isParentalEnabled == session.getParental().isLocked() &&
                    ! isExpired(responseTime) ) {
                return channelList;
            }

            EpgDataManager epgDataManager = session.getEpg();
            final long reverseEpgPeriodInMillis = TimeUnit.DAYS.toMillis(session.getSessionData().getReverseEpgDays());
            List<CommonInfo> programs = new ArrayList<>();
            List<TvChannel> channels = Arrays.asList(epgDataManager.getCutvChannels());

            if (channels.size() > 0) {
                final long now = System.currentTimeMillis();
                long executionTime = now - TIME_CONSTANT;
                // The walk stops at ten programs or once the next instant would fall outside the
                // reverse-EPG window. Example: with 1 reverse-EPG day the window is 86,400,000 ms,
                // so passes run at now−3h, −6h and so on down to −24h, which is 8 passes. With 0
                // days only the now−3h pass runs.
                while(programs.size() < 10) {
                    for (TvChannel channel : channels) {
                        TvProgram program = null;
                        try {
                            program = epgDataManager.getProgram(channel, executionTime);
                        } catch (Exception e) {
                            ItvLog.d(TAG, "Can't find schedule for channel  " + channel, e);
                        }
                        if (program != null && !program.isRestricted() && program.isCatchupEnabled(now) && !programs.contains(program)) {
                            programs.add(program);
                        }

                        // This only leaves the channel loop; the time step below still runs, and
                        // then the while condition ends the walk.
                        if (programs.size() == 10) {
                            break;
                        }
                    }
                    executionTime -= TIME_CONSTANT;
                    if(executionTime < now - reverseEpgPeriodInMillis) {
                        break;
                    }
                }

                channelList = new ArrayList<>(programs);
                isParentalEnabled = session.getParental().isLocked();
                responseTime = System.currentTimeMillis();
                return programs;
            }
            return programs;
        }

        /**
         * The cache is stale if it was built before the edge manager's catch-up bookmark time or
         * is expired by Cacheable.DEFAULT.
         */
        public boolean isExpired(long time) {

            return time < session.getEdgeManager().getCuTVBookmarkTime() || Cacheable.DEFAULT.isExpired(time);
        }
        public static void reset() {
            channelList = null;
            isParentalEnabled = false;
        }
    }

    /**
     * Not cached. Pages through the parent's content 50 items at a time and keeps up to ten items
     * of the requested kind, either series or movies.
     */
    public static class VodTypePageFactory extends PagerPromise.CategoryPageFactory {

        private boolean isSeries;

        public VodTypePageFactory(ItvSession session, ItvParentObject parent, boolean isSeries) {
            super(session, parent);
            this.isSeries = isSeries;

        }

        @Override
        public List<CommonInfo>  getPage(int page, int pageSize, List<CommonInfo> previous, AtomicInteger counter) {
            List<CommonInfo> result = new ArrayList<>();
            try {
                // Any failure while paging is caught, and the empty list created above is
                // returned.
                result = getList(new ArrayList<>(), 0, 50);
            } catch (Exception e) {
            }
            return result;
        }

        private List<CommonInfo> getList(List<CommonInfo> list, int page, int pageSize) throws EdgeCommException, IOException {
            boolean filtered = getFilterRestricted();
            List<CommonInfo> chunk = PagerPromise.getPage(session, (ItvParentObject) parentObject, filtered, page, pageSize);

            for (CommonInfo info : chunk) {
                if (isSeries) {
                    // && binds tighter than ||. A series is a VOD series or a program with a
                    // non-empty episode season id; a movie is a VOD asset or a program without
                    // one.
                    if (info instanceof ItvVodSeriesObject || info instanceof ItvProgramObject && !TextUtils.isEmpty(((ItvProgramObject) info).getEpisodeSeasonId())) {
                        list.add(info);
                    }
                } else {
                    if (info instanceof ItvVodAssetObject || info instanceof ItvProgramObject && TextUtils.isEmpty(((ItvProgramObject) info).getEpisodeSeasonId())) {
                        list.add(info);
                    }
                }
                if (list.size() >= 10) {
                    break;
                }
            }

            // Fetch the next page while fewer than 10 items were found and the page was full
            if (list.size() >= 10 || chunk.size() != 50) {
                return list;
            }

            // Example: page 0 returns a full 50 items with 4 matches, so page 1 is fetched. If
            // that page returns 30 items, the walk stops there with whatever was found. Each
            // further page adds one level of recursion.
            return getList(list, page + 1, pageSize);
        }
    }

    /**
     * Fetches one VOD filter result of ten items for the parent, passing a random value from 0 to
     * 49 as the second argument and the current parental lock state.
     */
    public static class RandomVodPageFactory extends PagerPromise.CategoryPageFactory {

        private static List<CommonInfo> vodList;
        private static boolean isParentalEnabled;
        public RandomVodPageFactory(ItvSession session, ItvParentObject parent) {
            super(session, parent);
        }

        @Override
        public List<CommonInfo>  getPage(int page, int pageSize, List<CommonInfo> previous, AtomicInteger counter) {
            if(vodList != null && isParentalEnabled == session.getParental().isLocked() ) {
                return vodList;
            }
            ItvEdgeManager edgeManager = session.getEdgeManager();
            // This local list hides the static cache of the same name; the static field is written
            // through the class name below.
            List<CommonInfo> vodList = new ArrayList<>();
            Random random = new Random();
            try {
                vodList.addAll(edgeManager.getVodFilterResult(new ArrayList<>(), random.nextInt(50), session.getParental().isLocked(), 10, parentObject, false ).getFilteredVodList());
            } catch (Exception e) {

            }
            // The list is cached even when the request failed, so an empty result stays until
            // reset or a parental lock change.
            RandomVodPageFactory.vodList = new ArrayList<>(vodList);
            isParentalEnabled = session.getParental().isLocked();
            return vodList;
        }

        public static void reset() {
            vodList = null;
            isParentalEnabled = false;
        }
    }
}
