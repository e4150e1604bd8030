/*
 * Hosts a GridView inside a BrowseSupportFragment page and serves everything the grid asks for.
 * That covers the channel lineup once the session's managers arrive, EPG pages for the rectangle
 * the grid reports when scrolling stops, thumbnails loaded asynchronously, and the actions its
 * clicks request. The ManagerHolder from ItvSession.home() is the shared state, and most callbacks
 * do nothing until selfRefresh has stored it. While resumed the fragment is the data-update
 * listener, so EPG data fetched in the background makes the grid ask for its page again. Grid
 * state survives both a destroyed view (gridState) and a saved instance (STATE_GRID).
 */
package com.vallenex.itvfusion.tv.yourtv.tv;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.leanback.app.BrowseSupportFragment;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.DataUpdateListener;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.EpgPage;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.ActionListener;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

import java.util.concurrent.TimeUnit;

/**
 * The programme guide page of Home: hosts the GridView, feeds it the channel lineup and the EPG
 * pages it asks for (fetching missing schedules in the background and redrawing when they
 * arrive), its images, and turns its clicks into playback, details or third-party apps.
 */
public class EpgFragment extends Fragment implements BrowseSupportFragment.MainFragmentAdapterProvider,
        GridView.EpgListener, GridView.AppNavigationFromEPGListener, DataUpdateListener, Promise.Hopeful {
    private static final String TAG = "EpgFragment";
    private static final String STATE_GRID = "EpgFragment.grid";
    /** The grid's time slot; its page rectangles count seconds from a start aligned to it. */
    private static final long GRID_SLOT_MILLIS = TimeUnit.MINUTES.toMillis(30);

    private final BrowseSupportFragment.MainFragmentAdapter<EpgFragment> mainFragmentAdapter =
            new BrowseSupportFragment.MainFragmentAdapter<>(this);
    /**
     * Every promise this fragment starts goes through hope() into this holder, so hopes.drop() in
     * onDestroyView reaches all of them at once.
     */
    private final Promise.Holder hopes = new Promise.Holder(Promise.Fragile.from(this));
    private ActionListener listener;
    private GridView grid;
    /**
     * Null until the session's managers arrive; until then paging, thumbnails, background updates
     * and state saving all do nothing.
     */
    private ManagerHolder managers;
    /**
     * Grid state kept on the fragment itself when only its view is destroyed; onCreateView reads
     * it when no saved-instance Bundle is given.
     */
    private Bundle gridState;

    public static EpgFragment newInstance(ActionListener listener) {
        EpgFragment fragment = new EpgFragment();
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public BrowseSupportFragment.MainFragmentAdapter getMainFragmentAdapter() {
        return mainFragmentAdapter;
    }

    @Override
    public <T, P extends Promise<T>> P hope(P promise) {
        return hopes.hold(promise);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A listener from newInstance takes precedence, and otherwise the activity is used if it
        // implements ActionListener. With neither, showDetails does nothing.
        if (listener == null && getActivity() instanceof ActionListener) {
            listener = (ActionListener) getActivity();
        }
        grid = new GridView(requireActivity());
        grid.setFocusable(true);
        grid.setAppNavigationFromEPGListener(this);
        grid.setEpgListener(this);
        // The system's saved Bundle is used first, and gridState only when there is none.
        Bundle state = savedInstanceState != null ? savedInstanceState.getBundle(STATE_GRID) : gridState;
        if (state != null) {
            grid.restoreInstance(state);
        }
        FrameLayout root = new FrameLayout(requireContext());
        root.addView(grid, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        BrowseSupportFragment.FragmentHost host = mainFragmentAdapter.getFragmentHost();
        if (host != null) {
            host.notifyViewCreated(mainFragmentAdapter);
        }
        // the grid takes its lineup once it is in the window (its handler comes with the window)
        grid.post(() -> hope(ItvSession.getInstance().home()).subscribe(new Promise.UICallback<ManagerHolder>(this) {
            @Override
            protected void onArrival(ManagerHolder holder) {
                // Stores the holder and hands the lineup to the grid before the host hears that
                // data is ready.
                selfRefresh(holder);
                BrowseSupportFragment.FragmentHost fragmentHost = mainFragmentAdapter.getFragmentHost();
                if (fragmentHost != null) {
                    fragmentHost.notifyDataReady(mainFragmentAdapter);
                }
            }

            @Override
            protected void onError(Exception e) {
                ItvLog.e(TAG, "No session for the guide", e);
            }
        }));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so background EPG updates reach onDataManagerUpdate just
        // while the guide is in front. onPause clears it before stopping the grid's auto refresh.
        AbsDataManager.setDataUpdateListener(this);
        if (grid != null) {
            grid.onParentResumed();
            grid.enableAutoRefresh(true);
            // True only when the activity is SingleActivity and reports playback.
            grid.setHasPlayback(getActivity() instanceof SingleActivity && ((SingleActivity) getActivity()).hasPlayback());
        }
    }

    @Override
    public void onPause() {
        AbsDataManager.setDataUpdateListener(null);
        if (grid != null) {
            grid.enableAutoRefresh(false);
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only once managers is set, i.e. after the lineup has been handed to the grid.
        if (grid != null && managers != null) {
            outState.putBundle(STATE_GRID, grid.saveInstance());
        }
    }

    @Override
    public void onDestroyView() {
        if (grid != null && managers != null) {
            // Kept for the next onCreateView of this same fragment instance. The hopes are dropped
            // before grid is cleared.
            gridState = grid.saveInstance();
        }
        hopes.drop();
        grid = null;
        super.onDestroyView();
    }

    // region called by SingleActivity

    public boolean isUserNavigatedInEPGAfterResume() {
        // False while there is no view.
        return grid != null && grid.isUserNavigatedInEPGAfterResume();
    }

    /** Reloads the lineup (it may have changed, e.g. with the parental lock) and the visible page. */
    public void selfRefresh() {
        if (managers != null) {
            selfRefresh(managers);
        }
    }

    /**
     * managers is stored even when the view is gone, so a later selfRefresh() or paging call can
     * use it.
     */
    public void selfRefresh(ManagerHolder holder) {
        managers = holder;
        if (grid == null) {
            return;
        }
        // SingleActivity's lineup is preferred; a null from the activity, or another activity,
        // falls back to the EPG manager's lineup.
        TvChannel[] lineup = getActivity() instanceof SingleActivity ? ((SingleActivity) getActivity()).getChannelLineup() : null;
        grid.setChannelData(lineup != null ? lineup : holder.epg.getChannelLineup());
        // Asks the grid for its current page again so the new lineup gets schedules.
        grid.requestEpgData();
    }

    /** Selects what plays now, or else the first channel's programme on air; focus goes to the grid. */
    public void selectCurrentOrFirstSchedule(boolean requestFocus) {
        if (grid == null) {
            return;
        }
        // The current playback comes from SingleActivity's playback fragment, and it is null with
        // another activity or when that fragment is absent.
        CommonInfo playing = getActivity() instanceof SingleActivity && ((SingleActivity) getActivity()).getPlaybackFragment() != null
                ? ((SingleActivity) getActivity()).getPlaybackFragment().getCurrentPlayback() : null;
        if (playing instanceof TvProgram || playing instanceof TvChannel) {
            grid.selectCurrentSchedule(playing, false);
        } else if (managers != null) {
            TvChannel[] lineup = managers.epg.getChannelLineup();
            if (lineup != null && lineup.length > 0) {
                grid.selectCurrentSchedule(lineup[0], false);
            }
        }
        if (requestFocus) {
            grid.requestFocus();
        }
    }

    /** Moves the selection to the item; without allowScrolling only a grid the user left alone moves. */
    public void selectCurrentSchedule(CommonInfo item, boolean allowScrolling) {
        selectCurrentSchedule(item, allowScrolling, false);
    }

    /**
     * withoutChangingPage is passed through to the grid in both branches.
     */
    public void selectCurrentSchedule(CommonInfo item, boolean allowScrolling, boolean withoutChangingPage) {
        if (grid == null) {
            return;
        }
        if (allowScrolling) {
            grid.selectCurrentSchedule(item, withoutChangingPage);
        } else {
            grid.selectCurrentScheduleIfNotScrolled(item, withoutChangingPage);
        }
    }

    // endregion

    // region GridView.EpgListener

    /**
     * Serves the page the grid asks for. The rectangle holds, in this order of Rect fields: first
     * channel row, first second after the grid start, last channel row, last second.
     */
    @Override
    public void onScrollStopped(Rect rect, TvChannel[] channels, Handler handler) {
        // Before managers arrive, or with no channels, the grid gets no message for this
        // rectangle.
        if (managers == null || channels == null || channels.length == 0) {
            return;
        }
        EpgDataManager epg = managers.epg;
        // Example with 40 channels and a rectangle of left 10, top 3600, right 18, bottom 14400:
        // rows 10 to 17 give a count of 8, starting one hour after the grid start and covering
        // 10800 seconds (three hours). A right edge of 50 is cut to 40, which gives 30 rows.
        int firstChannel = Math.max(0, rect.left);
        int count = Math.min(channels.length, rect.right) - firstChannel;
        // The grid start comes from the EPG manager, aligned to GRID_SLOT_MILLIS, and rect.top
        // seconds are converted to milliseconds and added.
        long start = epg.getStartTime(GRID_SLOT_MILLIS) + TimeUnit.SECONDS.toMillis(rect.top);
        int seconds = rect.bottom - rect.top;
        // A first row at or beyond the end of the lineup gives zero or fewer rows, and then
        // nothing is sent.
        if (count <= 0) {
            return;
        }
        // Starts fetching what is missing for these rows and times; when it lands,
        // onDataManagerUpdate makes the grid ask again.
        epg.getMultithreadedEpgPage(firstChannel, count, start, seconds, channels);
        // Builds the page from data already at hand, with a page for the same rows and start
        // passed as the fallback.
        EpgPage page = epg.optEpgPage(firstChannel, count, start, seconds, channels, new EpgPage(firstChannel, count, start));
        // The rectangle is copied so the message keeps the values it was built from even if the
        // grid reuses its Rect. The message has what 0 and is delivered on the handler's thread.
        handler.obtainMessage(0, new EpgPage.EpgData(new Rect(rect), page)).sendToTarget();
    }

    @Override
    public void needThumbnail(CommonInfo item, ImageUsage usage, int width, int height, Message response) {
        // With no managers, no URL or a failed load, response is never sent, so the grid gets no
        // bitmap for that item.
        if (managers == null) {
            return;
        }
        String url = UIUtils.getImageUrl(managers.edge, item, usage, width, height, false);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        hope(ImagePromise.forURL(url)).subscribe(new Promise.UICallback<ImagePromise.Result>(this) {
            @Override
            protected void onArrival(ImagePromise.Result result) {
                // The bitmap goes into obj of the grid's own message, which is sent back exactly
                // once.
                response.obj = result.bitmap;
                response.sendToTarget();
            }

            @Override
            protected void onError(Exception e) {
                ItvLog.d(TAG, "No image for the guide: " + url, e);
            }
        });
    }

    @Override
    public void focusSchedule(CommonInfo item) {
        // The background update needs managers, so before they arrive focus changes leave the
        // background as it is.
        if (getActivity() instanceof SingleActivity && managers != null) {
            ((SingleActivity) getActivity()).updateBackground(item, managers);
        }
    }

    /**
     * A channel or a programme on air plays live, a past one with catch-up plays from the start;
     * any other programme, or one that must be bought first, opens its details.
     */
    @Override
    public void playbackRequested(CommonInfo item, boolean needPurchase) {
        // Example: a programme that ended an hour ago, with catch-up still enabled now, plays in
        // CUTV mode from offset 0. One starting tomorrow gets no mode and opens its details.
        PlayMode mode = null;
        long now = System.currentTimeMillis();
        if (item instanceof TvChannel) {
            mode = PlayMode.LIVE;
        } else if (item instanceof TvProgram) {
            TvProgram program = (TvProgram) item;
            if (program.isCurrentlyRunning()) {
                mode = PlayMode.LIVE;
            } else if (program.getStartDateTime() < now && program.isCatchupEnabled(now)) {
                mode = PlayMode.CUTV;
            }
        }
        // The purchase check applies to channels too, so a channel that must be bought opens its
        // details instead of playing live.
        if (mode == null || TvUtils.isPurchaseRequired(item)) {
            showDetails(item);
        } else {
            SingleActivity.startPlayback(getActivity(), item, 0, mode);
        }
    }

    /** Recording is set up on the programme's details. */
    @Override
    public void onRecord(TvProgram item) {
        showDetails(item);
    }

    // endregion

    // region GridView.AppNavigationFromEPGListener

    @Override
    public void onMoveToApplication(String link) {
        // Not caught here: TvUtils.startApplication throws ActivityNotFoundException when no app
        // takes the link.
        TvUtils.startApplication(requireActivity(), link);
    }

    @Override
    public void onMoveToParentalControl(TvProgram schedule, String link) {
        if (!(getActivity() instanceof SingleActivity)) {
            return;
        }
        // The link opens only after SingleActivity's parental unlock succeeds. A refusal is only
        // logged, and with another activity nothing happens.
        hope(((SingleActivity) getActivity()).unlockParental(schedule)).subscribe(new Promise.UICallback<CommonInfo>(this) {
            @Override
            protected void onArrival(CommonInfo unlocked) {
                onMoveToApplication(link);
            }

            @Override
            protected void onError(Exception e) {
                ItvLog.d(TAG, "Parental unlock refused", e);
            }
        });
    }

    @Override
    public void onMoveToDetailsInfoPage(TvProgram schedule) {
        showDetails(schedule);
    }

    // endregion

    /** EPG schedules fetched in the background: the visible page is served again. */
    @Override
    public void onDataManagerUpdate(AbsDataManager manager, CommonInfo source, Exception exception) {
        // Updates from other managers are ignored, and an EPG update triggers a new request even
        // when it carries an exception.
        if (grid != null && manager instanceof EpgDataManager) {
            grid.requestEpgData();
        }
    }

    private void showDetails(CommonInfo item) {
        // No listener or a null item does nothing; the grid is passed along with the item.
        if (listener != null && item != null) {
            listener.presentDetails(item, grid);
        }
    }
}
