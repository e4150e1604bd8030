/*
 * Turns content objects into display strings for the screens. Most methods test which content
 * interfaces an item implements (Episodic, TvProgram, VideoDetails, PlayableUnit, Playable,
 * Credits, Genre) and fall back to an empty string or list when it implements none. Times are
 * formatted through a Formatter made fresh per call, so the current locale and 24-hour setting
 * apply, and day names come from dayLabel. Whether content may play is judged against the
 * companion device set by setCompanionDevice, or against this device when none is set.
 */
package com.vallenex.android.utils;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.vallenex.android.R;
import com.vallenex.android.backoffice.ItvPersonObject;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Credits;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.Genre;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableUnit;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.multiscreen.ItvScreenDevice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Builds the texts the screens show about content items: titles, season and episode, genres,
 * credits, durations, airing times and progress values (progress bars count in tenths of a
 * minute, see roundProgressDuration).
 */
public class DetailedInfoProvider {
    private static final String SEPARATOR = ", ";

    private final Context context;
    private final SessionDataManager sessionData;
    /**
     * Null means playback is judged for this device; see platformOf.
     */
    private ItvScreenDevice companionDevice;

    /** Formats airing times in the locale's patterns. */
    public class Formatter {
        /** e.g. "Mon 12/05" */
        public final String dayOfWeekDatePattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEMMdd");
        /**
         * Chosen once per Formatter from the device's 24-hour setting, giving 20:00 or 8:00 PM
         * style times.
         */
        private final String timePattern = DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm a";

        public String formatStartDateTime(long time, String pattern) {
            // A new SimpleDateFormat for every call, so no formatter instance is shared between
            // calls.
            return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
        }

        String formatTime(long time) {
            return formatStartDateTime(time, timePattern);
        }
    }

    public DetailedInfoProvider(Context context, SessionDataManager sessionData) {
        this.context = context;
        this.sessionData = sessionData;
    }

    /** The price with the customer's currency, and with withDuration the rental time. */
    public String formatRentPriceDuration(Purchasable purchasable, boolean withDuration) {
        return UIUtils.formatRentPriceDuration(purchasable, withDuration, context, sessionData);
    }

    public Formatter getNewFormatter() {
        // A new Formatter each time, so a change of locale or of the 24-hour setting is picked up
        // on the next call.
        return new Formatter();
    }

    /** The screen playback is pushed to (or this one); contents its platform denies are not offered. */
    public void setCompanionDevice(ItvScreenDevice device) {
        companionDevice = device;
    }

    // ---- titles ----

    public String getTitle(CommonInfo info) {
        // A null info and a null title both give an empty string, never null.
        return info == null || info.getTitle() == null ? "" : info.getTitle();
    }

    public String getDescription(CommonInfo info) {
        return info == null || info.getDescription() == null ? "" : info.getDescription();
    }

    /** the series' title for an episode ("Show"), else the content's */
    public String getMainTitle(CommonInfo info) {
        // Needs both interfaces and a non-empty series title; otherwise the item's own title is
        // used.
        if (info instanceof Episodic && info instanceof com.vallenex.android.interfaces.VodAsset) {
            String series = ((com.vallenex.android.interfaces.VodAsset) info).getSeriesTitle();
            if (!TextUtils.isEmpty(series)) {
                return series;
            }
        }
        return getTitle(info);
    }

    public String getSuperheroTitle(CommonInfo info) {
        return getMainTitle(info);
    }

    /** the season and episode of an episode, else the genres */
    public String getSuperheroWidescreenSubtitle(CommonInfo info) {
        String seasonEpisode = getSeasonEpisodeFullTitle(context, info);
        if (!TextUtils.isEmpty(seasonEpisode)) {
            return seasonEpisode;
        }
        // Genres are capped at two here; an item that is neither a numbered episode nor a Genre
        // gives an empty string.
        return info instanceof Genre ? getGenres((Genre) info, 2) : "";
    }

    /** "Season 2" */
    public String getSeasonString(CommonInfo info) {
        int season = info instanceof Episodic ? ((Episodic) info).getSeasonNumber() : 0;
        // Season 2 gives the long label with "2"; a season of 0 or less, or a non-episode, gives
        // the label without a number.
        return season > 0 ? context.getString(R.string.generic_lbl_season_long_name, String.valueOf(season))
                : context.getString(R.string.generic_lbl_season_long);
    }

    public String getSeasonStringLowerCase(CommonInfo info) {
        return getSeasonString(info).toLowerCase(Locale.getDefault());
    }

    public String getSeasonEpisodeFullTitle(Context context, CommonInfo info) {
        return getSeasonEpisodeFullTitleStatic(context, info);
    }

    /** "S2 E5 - Title" for an episode, "" for anything else */
    public static String getSeasonEpisodeFullTitleStatic(Context context, CommonInfo info) {
        if (!(info instanceof Episodic)) {
            return "";
        }
        Episodic episode = (Episodic) info;
        // With both numbers missing there is no line at all, even when the episode has a title:
        // season 0, episode 0, title "Pilot" gives "", while season 0, episode 3 gives "E3 -
        // Pilot".
        if (episode.getSeasonNumber() <= 0 && episode.getEpisodeNumber() <= 0) {
            return "";
        }
        return getSeasonEpisodeFullTitle(context, episode.getEpisodeTitle(), episode.getSeasonNumber(),
                episode.getEpisodeNumber(), "");
    }

    /**
     * "S2 E5 - Title": the numbers known, then the episode's title.
     * @param fallback what is shown when there is nothing of it
     */
    public static String getSeasonEpisodeFullTitle(Context context, String episodeTitle, int season, int episode, String fallback) {
        // Each part is added only when known, and separators go only between parts: season 2,
        // episode 5 and "Title" give "S2 E5 - Title"; only a title gives "Title"; nothing gives
        // the fallback.
        StringBuilder builder = new StringBuilder();
        if (season > 0) {
            builder.append('S').append(season);
        }
        if (episode > 0) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append('E').append(episode);
        }
        if (!TextUtils.isEmpty(episodeTitle)) {
            if (builder.length() > 0) {
                builder.append(" - ");
            }
            builder.append(episodeTitle);
        }
        return builder.length() > 0 ? builder.toString() : fallback;
    }

    // ---- genres and credits ----

    public String getGenre(Genre genre) {
        return getGenres(genre, Integer.MAX_VALUE);
    }

    public String getGenres(Genre genre, int max) {
        return TextUtils.join(SEPARATOR, getGenresList(genre, max));
    }

    public List<String> getGenresList(Genre genre) {
        return getGenresList(genre, Integer.MAX_VALUE);
    }

    /** the content's genres ("genres" is a comma-separated list), at most max */
    public List<String> getGenresList(Genre genre, int max) {
        List<String> genres = new ArrayList<>();
        String all = genre != null ? genre.getGenre() : null;
        if (!TextUtils.isEmpty(all)) {
            // Blank pieces are skipped and don't count toward max: "Drama, ,Comedy,Crime" with max
            // 2 gives Drama and Comedy.
            for (String item : all.split(",")) {
                String name = item.trim();
                if (!name.isEmpty() && genres.size() < max) {
                    genres.add(name);
                }
            }
        }
        return genres;
    }

    /** Appends the item to a subtitle, after a separator when it has some already. */
    public void addItemToSubtitle(StringBuilder subtitle, String item) {
        if (TextUtils.isEmpty(item)) {
            return;
        }
        if (subtitle.length() > 0) {
            subtitle.append(SEPARATOR);
        }
        subtitle.append(item);
    }

    public List<ItvPersonObject> getCastList(VideoDetails details, int max) {
        // Details without credits get Collections.emptyList(), which can't be added to.
        return details instanceof Credits ? named(((Credits) details).getActorsList(), max) : Collections.<ItvPersonObject>emptyList();
    }

    public List<ItvPersonObject> getDirectorsList(VideoDetails details, int max) {
        return details instanceof Credits ? named(((Credits) details).getDirectorsList(), max) : Collections.<ItvPersonObject>emptyList();
    }

    /** The first max people that have a name. */
    private static List<ItvPersonObject> named(List<ItvPersonObject> people, int max) {
        List<ItvPersonObject> named = new ArrayList<>();
        if (people != null) {
            for (ItvPersonObject person : people) {
                // People without a name are skipped and don't use up max; a max of 0 or less gives
                // an empty list.
                if (named.size() >= max) {
                    break;
                }
                if (!TextUtils.isEmpty(person.getName())) {
                    named.add(person);
                }
            }
        }
        return named;
    }

    // ---- durations ----

    /** the content's length ("1h 30m"), "" when unknown */
    public String getDuration(CommonInfo info) {
        int seconds = durationSeconds(info);
        // A zero or negative length gives an empty string, never a zero-minute text.
        return seconds > 0 ? formatDuration(context, seconds, 0) : "";
    }

    public String getDurationForTitle(CommonInfo info) {
        return getDuration(info);
    }

    /** @param seconds a length */
    public String formatDuration(int seconds) {
        return formatDuration(context, seconds, 0);
    }

    private static int durationSeconds(CommonInfo info) {
        // The first matching interface wins, in this order, and its value is taken as seconds.
        if (info instanceof TvProgram) {
            return ((TvProgram) info).getDuration();
        } else if (info instanceof VideoDetails) {
            return ((VideoDetails) info).getDuration();
        } else if (info instanceof PlayableUnit) {
            return ((PlayableUnit) info).getDuration();
        }
        return 0;
    }

    /** "1h 30m" (minutes dropped on whole hours; "0m" for less than a minute) */
    public static String formatDuration(Context context, int seconds, int minUnits) {
        return formatDuration(context, seconds, minUnits, false);
    }

    /**
     * @param minUnits how many units are shown at least (hours and minutes)
     * @param showZero whether a zero length shows as "0m"
     */
    public static String formatDuration(Context context, int seconds, int minUnits, boolean showZero) {
        // Trace for 5430 s: hours 1 and minutes (90 % 60) = 30, so both units show. 5400 s gives
        // minutes 0, so only the hour part shows. Leftover seconds are always dropped.
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        StringBuilder builder = new StringBuilder();
        // minUnits above 1 forces the hour part, so 1800 s with minUnits 2 shows 0 hours and 30
        // minutes.
        if (hours > 0 || minUnits > 1) {
            builder.append(hours).append(context.getString(R.string.hour_short));
        }
        // Minutes show when non-zero, or when there are no hours and showZero, leftover seconds or
        // minUnits ask for them: 30 s gives 0 minutes, while 0 s with showZero false and minUnits
        // 0 gives an empty string.
        if (minutes > 0 || (hours == 0 && (showZero || seconds > 0 || minUnits > 0)) || minUnits > 1) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(minutes).append(context.getString(R.string.minute_short));
        }
        return builder.toString();
    }

    /** like formatDuration, with the seconds too ("1h 2m 5s") */
    public static String formatDurationWithSeconds(Context context, int seconds, int minUnits, boolean showZero) {
        String text = formatDuration(context, seconds, minUnits, showZero);
        int rest = seconds % 60;
        // Seconds are added when non-zero, or when nothing else was shown: 3725 s gives the 1h 2m
        // text plus 5s, 3600 s stays the hour text, and 0 s with nothing shown gives 0s.
        return rest > 0 || text.isEmpty() ? (text.isEmpty() ? "" : text + " ") + rest + "s" : text;
    }

    /** Progress bars count in tenths of a minute, so their steps show (5400 s gives 900). */
    public static int roundProgressDuration(int seconds) {
        // Integer division truncates, so 59 s gives 9.
        return seconds / 6;
    }

    /** a bar's length for the content, in roundProgressDuration's unit */
    public int getMaxProgressValue(CommonInfo info) {
        return roundProgressDuration(durationSeconds(info));
    }

    /** how far the programme is at that time (or the content's bookmark), in the bar's unit */
    public int getCurrentProgressValueM10(CommonInfo info, long time) {
        if (info instanceof TvProgram) {
            TvProgram program = (TvProgram) info;
            // Progress counts from the start only while the programme airs at time: start 20:00
            // and time 20:15 give 900 s, so 150.
            if (program.getStartDateTime() <= time && time < program.getEndDateTime()) {
                return roundProgressDuration((int) ((time - program.getStartDateTime()) / 1000));
            }
        }
        // Outside the airing, or for other content, a Playable's position goes through the same
        // conversion; anything else gives 0.
        return info instanceof Playable ? roundProgressDuration(((Playable) info).getPosition()) : 0;
    }

    // ---- airing times ----

    /** "Today", "Tomorrow", "Yesterday" or the date, then the start time */
    public String getProgramStartTime(long start) {
        return dayLabel(start) + " " + getNewFormatter().formatTime(start);
    }

    /** "20:00 - 21:00" */
    public String getFormattedTimingValue(TvProgram program) {
        Formatter formatter = getNewFormatter();
        return formatter.formatTime(program.getStartDateTime()) + " - " + formatter.formatTime(program.getEndDateTime());
    }

    /** with the day first when it isn't today */
    public String getFormattedTimingValue(TvProgram program, boolean withDay) {
        String times = getFormattedTimingValue(program);
        String day = dayLabel(program.getStartDateTime());
        // Compared with the today label's text, so the day is put in front only when it is another
        // day.
        return withDay && !day.equals(context.getString(R.string.generic_lbl_today)) ? day + " " + times : times;
    }

    /** the day of the airing, the label before getTimingValue's times (which already start with the start time) */
    public String getTimingString(TvProgram program, boolean withTime) {
        return dayLabel(program.getStartDateTime());
    }

    public String getTimingString(CommonInfo info) {
        return info instanceof TvProgram ? getTimingString((TvProgram) info, false) : "";
    }

    /**
     * The airing's times, and while it airs how long is left ("20:00 - 21:00 · 25m").
     * @param time now, or a negative value for no time left
     */
    public String getTimingValue(TvProgram program, long time, boolean withTimes) {
        String value = withTimes ? getFormattedTimingValue(program) : "";
        if (time >= program.getStartDateTime() && time < program.getEndDateTime()) {
            // minUnits 1 keeps a minutes figure even under a minute, so 30 s left shows 0 minutes;
            // a programme ending at 21:00, seen at 20:35, leaves 1500 s, or 25 minutes.
            String left = formatDuration(context, (int) ((program.getEndDateTime() - time) / 1000), 1);
            // Without the times, the line is just the time left, or empty outside the airing.
            value = value.isEmpty() ? left : value + " · " + left;
        }
        return value;
    }

    public String getTimingValue(CommonInfo info, long time) {
        return info instanceof TvProgram ? getTimingValue((TvProgram) info, time, true) : "";
    }

    /** "5 · Today 20:00" for an episode's airing on a channel */
    public String getTvEpisodeChannelTimeString(TvChannel channel, TvProgram source, boolean withDuration) {
        StringBuilder builder = new StringBuilder();
        if (channel != null) {
            builder.append(channel.getChannelNumber());
        }
        if (source != null) {
            // Parts are joined with SEPARATOR; with no channel, the start time comes first with no
            // separator before it.
            addItemToSubtitle(builder, getProgramStartTime(source.getStartDateTime()));
            if (withDuration && source.getDuration() > 0) {
                addItemToSubtitle(builder, formatDuration(context, source.getDuration(), 0));
            }
        }
        return builder.toString();
    }

    private String dayLabel(long time) {
        Calendar today = Calendar.getInstance();
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time);
        // Counts days apart by day of year, plus 365 per calendar year: today on day 100 and a
        // time on day 101 of the same year give 1, which is tomorrow.
        int diff = day.get(Calendar.DAY_OF_YEAR) - today.get(Calendar.DAY_OF_YEAR)
                + 365 * (day.get(Calendar.YEAR) - today.get(Calendar.YEAR));
        switch (diff) {
            case 0:
                return context.getString(R.string.generic_lbl_today);
            case 1:
                return context.getString(R.string.generic_lbl_tomorrow);
            case -1:
                return context.getString(R.string.generic_lbl_yesterday);
            default:
                // More than a day away, the weekday and date from dayOfWeekDatePattern are shown
                // instead of a word.
                Formatter formatter = getNewFormatter();
                return formatter.formatStartDateTime(time, formatter.dayOfWeekDatePattern);
        }
    }

    // ---- playability ----

    /** why the content can't play here, "" when it can */
    public String getUnplayableMessage(CommonInfo info) {
        if (info instanceof Playable && isPlaybackPlatformDenied((Playable) info)) {
            // Only platform denial is checked here; any other reason the content can't play still
            // gives an empty string.
            return context.getString(R.string.channel_not_available_error);
        }
        return "";
    }

    /** whether this device's kind of platform is denied the content */
    public boolean isPlaybackPlatformDenied(Playable playable) {
        // Uses the companion device's platform, or this device's when none is set.
        return playable.isPlaybackDenied(platformOf(companionDevice));
    }

    /**
     * Whether the companion screen may play it.
     * @param checkTechnical also whether it is technically playable
     */
    public boolean isCompanionDeviceCapableOfPlaying(Playable playable, boolean checkTechnical) {
        // The platform check runs first, and the technical check runs only when asked for.
        return !isPlaybackPlatformDenied(playable) && (!checkTechnical || playable.isTechnicallyPlayable());
    }

    private PlayableUnit.DeniedPlatform platformOf(ItvScreenDevice device) {
        if (device != null) {
            // Phones and tablets count as MOBILE, set-top boxes as STB, and every other type as
            // STATIONARY.
            switch (device.getType()) {
                case STB:
                    return PlayableUnit.DeniedPlatform.STB;
                case PHONE:
                case TABLET:
                    return PlayableUnit.DeniedPlatform.MOBILE;
                default:
                    return PlayableUnit.DeniedPlatform.STATIONARY;
            }
        }
        // With no companion set, this device counts as STB or STATIONARY, never MOBILE.
        return LayoutUtils.isStb() ? PlayableUnit.DeniedPlatform.STB : PlayableUnit.DeniedPlatform.STATIONARY;
    }
}
