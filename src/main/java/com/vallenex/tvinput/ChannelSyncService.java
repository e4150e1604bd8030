/*
 * Feeds the companion library's EPG sync job with channels and programs built from the app's own
 * TV data. Each request blocks on the session's home promise to get a ManagerHolder, reads the
 * shown lineup from its EPG manager and converts each entry into a library Channel or Program.
 * Every channel keeps its default playback URL as its video URL, and a later program request uses
 * that URL to find the matching app channel again. Programs are read through one EpgPage that all
 * program requests of this service share.
 */
package com.vallenex.tvinput;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import com.dish.dishdigital.R;
import com.google.android.media.tv.companionlibrary.model.Channel;
import com.google.android.media.tv.companionlibrary.model.InternalProviderData;
import com.google.android.media.tv.companionlibrary.model.Program;
import com.google.android.media.tv.companionlibrary.sync.EpgSyncJobService;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.EpgPage;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.SyncAdapter;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;

/**
 * Sync service: supplies the channel lineup and its programs to the EPG sync job.
 */

public class ChannelSyncService extends EpgSyncJobService {
    private static final String TAG = "ChannelSyncService";

    /**
     * Pixel sizes for requested logo and poster images, filled once in onCreate and zero before
     * it.
     */
    private int mChannelLogoWidth;
    private int mChannelLogoHeight;
    private int mPosterWidth;
    private int mPosterHeight;
    /**
     * Reused as the output buffer of optEpgPage on every program request, so its contents belong
     * to the latest request only.
     */
    private EpgPage mEpgPage = new EpgPage(0, 0, 0);

    @Override
    public void onCreate() {
        super.onCreate();
        Resources res = getResources();
        mChannelLogoWidth = res.getDimensionPixelSize(R.dimen.epg_channel_container_width);
        mChannelLogoHeight = res.getDimensionPixelSize(R.dimen.epg_channel_logo_height);
        mPosterWidth = res.getDimensionPixelSize(R.dimen.playback_overlay_width);
        mPosterHeight = res.getDimensionPixelSize(R.dimen.playback_overlay_height);
    }

    @Override
    public List<Channel> getChannels() {
        // The login screen is started in a new task because a service has no task of its own, but
        // the sync carries on either way.
        if (!SingleActivity.isLoggedIn(this)) {
            startActivity(new Intent(this, SingleActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }

        ItvSession itvSession = ItvSession.getInstance();
        // Holds the holder that produced the lineup, so channel building below uses the same
        // managers once the promise has resolved.
        final AtomicReference<ManagerHolder> holderRef = new AtomicReference<>();
        try {
            // This blocks until the home promise resolves. Any failure, including a failed
            // promise, ends the sync run with an exception, so the stored lineup is kept.
            TvChannel[] tvchannels = SyncAdapter.valueForPromise(itvSession.home().then(new Functions.F1<TvChannel[], ManagerHolder>() {

                @Override
                public TvChannel[] apply(ManagerHolder holder) {
                    holderRef.set(holder);
                    return getChannelLineup(holder.epg);
                }
            }));

            ManagerHolder holder = holderRef.get();
            // Sized for every lineup entry, but channels for which buildChannel returns null are
            // left out, so the result can be shorter.
            List<Channel> channels = new ArrayList<Channel>(tvchannels.length);
            for (TvChannel tvchannel : tvchannels) {
                Channel channel = buildChannel(holder, tvchannel);
                if (channel != null) {
                    channels.add(channel);
                }
            }
            return channels;
        } catch (Exception e) {
            throw new IllegalStateException("Unable to get TV channels!", e);
        }
    }

    @Override
    public List<Program> getProgramsForChannel(Uri channelUri, final Channel channel, final long startMs, final long endMs) {
        ItvSession itvSession = ItvSession.getInstance();
        try {
            // The same blocking pattern as getChannels. Errors end the sync run, so this channel's
            // stored programmes are kept.
            return SyncAdapter.valueForPromise(itvSession.home().<List<Program>>then(new Functions.F1<List<Program>, ManagerHolder>() {
                @Override
                public List<Program> apply(ManagerHolder holder) {
                    return getProgramsForChannel(channel, startMs, endMs, holder);
                }
            }));
        } catch (Exception e) {
            throw new IllegalStateException("Unable to get TV programs!", e);
        }
    }

    private List<Program> getProgramsForChannel(Channel channel, long startTime, long endTime, ManagerHolder holder) {
        EpgDataManager epg = holder.epg;
        // A channel no longer found by playback URL in the current lineup gets an empty program
        // list instead of an error.
        TvChannel itvChannel = findItvChannel(channel, holder.epg);
        if (itvChannel == null) {
            return Collections.emptyList();
        }

        // Index in the shown lineup, used both to request the page and to pick this channel's list
        // out of it.
        int channelIndex = epg.findChannel(itvChannel);
        // Window width in whole seconds, truncated: a window from 0 to 7,200,500 ms gives 7200.
        final int durationSec = (int) ((endTime - startTime) / 1000L);
        // Missing EPG data is fetched synchronously on this thread before the page is read. The
        // cache is indexed by the full received lineup, not the shown one.
        if (!epg.isEpgCollected(EpgDataManager.findChannel(itvChannel, epg.getAllChannels()), startTime, durationSec)) {
            Runnable runnable = epg.getChannelBrowseRunnable(itvChannel, startTime, durationSec, EpgDataManager.getDefaultScheduleBrowseClass());
            runnable.run();
        }

        // Asks for a page one channel tall starting at this channel's index, then takes that
        // channel's program list from the shared page.
        List<TvProgram> programs = epg.optEpgPage(channelIndex, 1, startTime, durationSec, epg.getChannelLineup(), mEpgPage).getChannelWithIndex(channelIndex);
        List<Program> tvPrograms = new ArrayList<>(programs.size());
        for (TvProgram program : programs) {
            tvPrograms.add(buildProgram(itvChannel, program, holder));
        }
        return tvPrograms;
    }

    /**
     * Returns the first lineup channel whose default playback URL equals the video URL stored in
     * the library channel. Channels without a default resource are skipped, and duplicate URLs
     * resolve to the earliest entry.
     */
    private TvChannel findItvChannel(Channel channel, EpgDataManager epgDataManager) {
        InternalProviderData data = channel.getInternalProviderData();
        String channelUrl = data.getVideoUrl();
        TvChannel[] channels = getChannelLineup(epgDataManager);
        for (TvChannel itvChannel : channels) {
            PlayableResource resource = itvChannel.getDefaultPlayableResource();
            if (resource != null && resource.getPlaybackUrl().equals(channelUrl)) {
                return itvChannel;
            }
        }
        return null;
    }

    /**
     * Channel building and the program lookup both read the lineup through here, so they see the
     * same set of app channels at a given moment.
     */
    private TvChannel[] getChannelLineup(EpgDataManager epgDataManager) {
        return epgDataManager.getChannelLineup();
    }

    private Channel buildChannel(ManagerHolder holder, TvChannel tvChannel) {
        Channel.Builder builder = new Channel.Builder();
        InternalProviderData data = new InternalProviderData();
        data.setRepeatable(false);
        if (!setPlaybackData(data, holder, tvChannel, null)) {
            return null;
        }

        builder
                .setDisplayName(tvChannel.getTitle())
                .setOriginalNetworkId(tvChannel.getChannelIntNumber())
                .setDisplayNumber(tvChannel.getChannelNumber())
                .setChannelLogo(UIUtils.getCardImageUrl(holder.edge, tvChannel, mChannelLogoWidth, mChannelLogoHeight))
                .setInternalProviderData(data);
        return builder.build();
    }

    private Program buildProgram(TvChannel tvChannel, TvProgram itvProgram, ManagerHolder holder) {
        Program.Builder programBuilder = new Program.Builder();
        InternalProviderData data = new InternalProviderData();
        data.setVideoType(2);
        // The result is ignored here, so a program is built even when no playback data could be
        // stored.
        setPlaybackData(data, holder, tvChannel, itvProgram);

        DetailedInfoProvider infoProvider = holder.sessionData.getInfoProvider();
        // Restricted programs get neither a poster nor a thumbnail URL.
        boolean restricted = itvProgram.isRestricted();
        programBuilder.setTitle(infoProvider.getTitle(itvProgram))
                .setStartTimeUtcMillis(itvProgram.getStartDateTime())
                .setEndTimeUtcMillis(itvProgram.getEndDateTime())
                .setDescription(infoProvider.getDescription(itvProgram))
                .setCanonicalGenres(TvUtils.getCanonicalGenres(itvProgram))
                .setPosterArtUri(restricted ? null : UIUtils.getBackgroundImageUrl(holder.edge, itvProgram, mPosterWidth, mPosterHeight))
                .setThumbnailUri(!restricted ? UIUtils.getCardImageUrl(holder.edge, itvProgram, mPosterWidth, mPosterHeight) : null)
                .setInternalProviderData(data);

        return programBuilder.build();
    }

    /**
     * Returns true only when the video URL and every JSON key were stored. Without a default
     * resource nothing is stored and it returns false. A JSON failure is logged and also returns
     * false, though by then the video URL is already set.
     */
    private boolean setPlaybackData(InternalProviderData data, final ManagerHolder holder, TvChannel tvChannel, TvProgram itvProgram) {
        PlayableResource defaultResource = tvChannel.getDefaultPlayableResource();
        if (defaultResource != null) {
            data.setVideoUrl(defaultResource.getPlaybackUrl());
        } else {
            return false;
        }
        try {
            // Stores the whole app channel as JSON along with the default resource's protocol and
            // encryption flag.
            data.put("channel_json", tvChannel.toJSON());
            data.put("playable_protocol", tvChannel.getDefaultPlayableResource().getPlayableProtocol());
            data.put("is_encrypted", tvChannel.getDefaultPlayableResource().isEncrypted());
            // Only programs get is_restricted, set to the inverse of the parental permission
            // check; channels leave the key out.
            if (itvProgram != null) {
                data.put("is_restricted", !holder.parental.getPermissions(itvProgram, true).isAllowed());
            }
            return true;
        } catch (JSONException e) {
            ItvLog.w(TAG, "Unable to store internal provider data!", e);
        }
        return false;
    }
}
