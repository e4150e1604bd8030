/*
 * Fragment that shows one horizontal Leanback row of recently watched channels inside a
 * FrameLayout it builds in code. The row is built only after the session's ManagerHolder promise
 * arrives with an EPG manager, and the channel list comes from getLast10Channels. The hosting
 * activity drives the fragment through show, hide, update and tryFocusToFirstItem, and a broadcast
 * receiver rebinds the list when a parental-change action arrives. Key events in the grid are
 * intercepted: they keep the controls overlay alive, hand DOWN to the play/pause button and let
 * BACK hide the fullscreen controls. Item clicks switch the channel through the activity, which
 * must be a SingleActivity.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.BaseGridView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnChildViewHolderSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.ViewHolderTask;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.tv.RecentlyWatchedChannelManager;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;

import java.util.List;

public class RecentlyWatchedChannelsFragment extends Fragment {
	public static final String TAG = "RecentlyWatchedChannelsFragment";
	RecentlyWatchedChannelManager channelManager;
	private CustomObjectAdapter mCustomRWCAdapter;
	private RecentlyWatchedChannelPresenter mRWCPresenter;
	private List<TvChannel> channels;
	private Presenter.ViewHolder viewHolder;
	private BaseGridView gridView;
	private ListRowPresenter rwcRowPresenter;
	private ManagerHolder managers;
	private RecyclerView.ViewHolder selectedViewHolder;
	private int selectedViewHolderPosition;
	private Promise.Holder hopes;
	private FrameLayout channelViewContainer;

	/**
	 * Records the last selected child and its position so isFocusedToFirstItem can check for
	 * position 0 together with real focus.
	 */
	private OnChildViewHolderSelectedListener onChildViewHolderSelectedListener = new OnChildViewHolderSelectedListener() {
		@Override
		public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
			selectedViewHolder = child;
			selectedViewHolderPosition = position;
		}
	};

	/**
	 * The receiver is registered in onCreate and unregistered in onDestroy, so it outlives view
	 * recreation. getActivity must already be non-null at this point.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerReceiver();
		hopes = new Promise.Holder(Promise.Fragile.from(this));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		channelViewContainer = new FrameLayout(inflater.getContext());

        // addChannelsView runs only if epg is non-null. Otherwise the container stays empty, and
        // update does nothing because channelManager stays null.
        hopes.hold(ItvSession.getInstance().home()).subscribe(new Promise.UICallback<ManagerHolder>(getActivity()) {
            @Override
            protected void onArrival(ManagerHolder managers) {
				RecentlyWatchedChannelsFragment.this.managers = managers;

                if (RecentlyWatchedChannelsFragment.this.managers.epg != null) {
                    channelManager = RecentlyWatchedChannelsFragment.this.managers.epg.getRecentlyWatchedChannelManager();
                    channels = channelManager.getLast10Channels();
                    addChannelsView();
                }
            }

            @Override
            protected void onError(Exception problem) {
                ItvLog.d(TAG, "Won't resume  because of error", problem);
            }
        });
		// The container starts invisible; only show makes it visible.
		channelViewContainer.setVisibility(View.INVISIBLE);
		return channelViewContainer;
	}

	private void addChannelsView() {
		// settings
		rwcRowPresenter = new ListRowPresenter(3, false);
		rwcRowPresenter.setShadowEnabled(true);
		rwcRowPresenter.setSelectEffectEnabled(true);
		// The row presenter is driven by hand: create the row holder, bind a ListRow to it, then
		// add its view to the container. The click listener and grid lookup below need the bound
		// row view holder.
		viewHolder = rwcRowPresenter.onCreateViewHolder(channelViewContainer);

		mRWCPresenter = new RecentlyWatchedChannelPresenter(getActivity(), managers);
		mCustomRWCAdapter = new CustomObjectAdapter(mRWCPresenter);

		ListRow row = new ListRow(null, mCustomRWCAdapter);
		rwcRowPresenter.onBindViewHolder(viewHolder, row);

		rwcRowPresenter.getRowViewHolder(viewHolder)
				.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, socialRow) -> switchChannel((TvChannel) item));

		// Items are added only after the row is bound, so the grid receives them through the
		// adapter it already observes.
		mCustomRWCAdapter.replaceAll(channels);

		channelViewContainer.addView(viewHolder.view);

		// This is the same grid that scrollToPosition later fetches again; spacing, key
		// interception and the selection listener are all applied to it.
		gridView = ((ListRowPresenter.ViewHolder) rwcRowPresenter.getRowViewHolder(viewHolder)).getGridView();
		gridView.setVerticalSpacing(20);
		gridView.setHorizontalSpacing(20);
		gridView.setOnKeyInterceptListener(mOnKeyInterceptListener);
		gridView.addOnChildViewHolderSelectedListener(onChildViewHolderSelectedListener);

		updateFocusability();
	}

	private void updateFocusability() {
		// With a null or empty list, descendants cannot take focus, so D-pad navigation cannot
		// land on an empty row.
		if (channels == null || channels.size() == 0) {
			channelViewContainer.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		} else {
			channelViewContainer.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		}
	}

	public void tryFocusToFirstItem() {
		if (channels != null && channels.size() > 0 && gridView != null) {
			// The task runs once a view holder exists at position 0, so the focus request waits
			// until that item has been laid out.
			gridView.setSelectedPosition(0, new ViewHolderTask() {
				@Override
				public void run(RecyclerView.ViewHolder viewHolder) {
					viewHolder.itemView.requestFocus();
				}
			});
		}
	}

	/**
	 * Returns false before any selection has been reported, when the last reported position was
	 * not 0, or when focus has left that item's view.
	 */
	public boolean isFocusedToFirstItem() {
		return selectedViewHolderPosition == 0 && selectedViewHolder != null
				&& selectedViewHolder.itemView.findFocus() != null;
	}

	public void switchChannel(TvChannel channel) {
        // Unchecked cast: a host activity that is not a SingleActivity throws ClassCastException
        // on click.
        final SingleActivity myActivity = (SingleActivity)getActivity();
        myActivity.switchChannel(channel);
	}

	/**
	 * Fetches the list again. An empty result leaves the previous items, scroll position and
	 * focusability unchanged.
	 */
	public void update() {
		if (channelManager != null) {
			channels = channelManager.getLast10Channels();
			if (channels.size() > 0) {
				mCustomRWCAdapter.clear();
				mCustomRWCAdapter.addAll(0, channels);
				scrollToPosition(0);
				updateFocusability();
			}
		}
	}

	/**
	 * Reloads the same list without fetching, which rebinds every card so restriction flags are
	 * read again after a parental change.
	 */
	public void updateOnParental() {
		if (channels != null && mCustomRWCAdapter != null) {
			mCustomRWCAdapter.clear();
			mCustomRWCAdapter.addAll(0, channels);
			scrollToPosition(0);
			updateFocusability();
		}
	}

	private void registerReceiver() {
		final IntentFilter filter = new IntentFilter("com.vallenex.itvfusion.tv.yourtv.PARENTAL_CHANGE");
		getActivity().registerReceiver(mReceiver, filter);
	}

	private void unregisterReceiver() {
		getActivity().unregisterReceiver(mReceiver);
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if ("com.vallenex.itvfusion.tv.yourtv.PARENTAL_CHANGE".equals(intent.getAction())) {
				updateOnParental();
			}
		}
	};

	@Override
	public void onDestroyView() {
		// gridView is still null if the view is destroyed before the managers arrive.
		if (gridView != null) {
			gridView.removeOnChildViewHolderSelectedListener(onChildViewHolderSelectedListener);
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		unregisterReceiver();
		super.onDestroy();
	}

	/**
	 * Posted by hide. show removes it, so a pending delayed hide cannot undo a later show.
	 */
	private Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			channelViewContainer.setVisibility(View.INVISIBLE);
		}
	};

	/**
	 * If the container is already visible, show only cancels a pending hide. Scrolling to the
	 * start and requesting focus happen only on the change to visible.
	 */
	public void show(boolean requestFocus) {
		if (isAdded() && channelViewContainer != null) {
			channelViewContainer.removeCallbacks(hideRunnable);
			if (channelViewContainer.getVisibility() != View.VISIBLE) {
				channelViewContainer.setVisibility(View.VISIBLE);
				scrollToPosition(0);
				if (requestFocus) {
					tryFocusToFirstItem();
				}
			}
		}
	}

	/**
	 * Does nothing unless the container is visible. For example, hide(true) hides it after 280 ms
	 * and hide(false) after 0 ms; the zero-delay hide is still posted, so it runs on a later pass
	 * of the message loop.
	 */
	public void hide(boolean delayed) {
		if (isAdded() && channelViewContainer != null && channelViewContainer.getVisibility() == View.VISIBLE) {
			channelViewContainer.removeCallbacks(hideRunnable);
			channelViewContainer.postDelayed(hideRunnable, delayed ? 280 : 0);
		}
	}

	private void scrollToPosition(int position) {
		// This guard stops a call made before addChannelsView has run from failing.
		if (channels != null && rwcRowPresenter != null) {
			((ListRowPresenter.ViewHolder) rwcRowPresenter.getRowViewHolder(viewHolder)).getGridView()
					.scrollToPosition(position);
		}
	}


	/**
	 * Returning true consumes the event in the grid. LEFT, RIGHT, UP and CENTER only refresh the
	 * overlay and then reach the grid. DOWN is consumed on both press and release, but moves focus
	 * to play/pause only on press. BACK is consumed only while the row is visible.
	 */
	private boolean onInterceptInputEvent(KeyEvent event) {
		final int keyCode = event.getKeyCode();
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					// Notifies the activity on every D-pad press so the overlay stays displayed.
					tickle();
				}

				if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						tryFocusOnPlayPauseButton();
					}
					return true;
				}
				break;
			case KeyEvent.KEYCODE_BACK:
				if (channelViewContainer.getVisibility() == View.VISIBLE) {
					hideFullscreenControls();
					return true;
				}
				break;
		}
		return false;
	}

	private final BaseGridView.OnKeyInterceptListener mOnKeyInterceptListener = new BaseGridView.OnKeyInterceptListener() {

		@Override
		public boolean onInterceptKeyEvent(KeyEvent event) {
			return onInterceptInputEvent(event);
		}
	};

	private void hideFullscreenControls() {
		final FragmentActivity activity = getActivity();
		if (activity instanceof SingleActivity) {
			((SingleActivity) activity).hideFullScreenControls();
		}
	}

	private boolean tryFocusOnPlayPauseButton() {
		final FragmentActivity activity = getActivity();
		if (activity instanceof SingleActivity) {
			return ((SingleActivity) activity).focusOnPlayPauseButton();
		}
		return false;
	}

	/**
	 * Unchecked cast, unlike the instanceof checks in the two helpers above.
	 */
	private void tickle() {
		((SingleActivity) getActivity()).onControlsOverlayDisplayed();
	}

}
