/*
 * Shows a Leanback vertical grid as a page inside a BrowseSupportFragment host, and shows or hides
 * the host's title depending on where the first item sits. The presenter must be set before
 * onViewCreated, which builds the view holder from it. The adapter and selected position may be
 * set at any time: they are stored, then applied by updateAdapter once the view holder exists. On
 * each layout or scroll check, the first item's current top is compared with the top it had on its
 * first layout. The title shows only while the two match.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.leanback.app.BrandedSupportFragment;
import androidx.leanback.app.TitleHelperSupportFragment;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnChildLaidOutListener;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Subclass of {@link BrandedSupportFragment} that renders a grid of items.
 * The title view is shown or hidden depending on the scroll position of the first item.
 */
public class GridFragment extends TitleHelperSupportFragment implements
        BrowseSupportFragment.MainFragmentAdapterProvider
{
    private static final String TAG = "VerticalGridFragment";
    /**
     * Not final, so verbose selection logging stays off unless this flag is changed at runtime.
     */
    private static boolean DEBUG = false;

    private VerticalGridPresenter mGridPresenter;
    private VerticalGridPresenter.ViewHolder mGridViewHolder;
    private ObjectAdapter mAdapter;
    /**
     * -1 means no position recorded yet, in which case updateAdapter leaves the grid's own
     * selection alone.
     */
    private int mSelectedPosition = -1;
    /**
     * Both use -1 for "not measured yet". The initial value is captured once, on the first layout
     * of position 0. The last value is refreshed whenever position 0 still has a view holder.
     */
    private int initialZeroPosViewHolderTop = -1, lastZeroPosViewHolderTop = -1;

    /**
     * Handed to the browse host through getMainFragmentAdapter. It gives the host a way to drive
     * the grid presenter's entrance transition.
     */
    private BrowseSupportFragment.MainFragmentAdapter mMainFragmentAdapter =
            new BrowseSupportFragment.MainFragmentAdapter<GridFragment>(this) {
                @Override
                public void setEntranceTransitionState(boolean state) {
                    GridFragment.this.setEntranceTransitionState(state);
                }
            };

    private OnItemViewSelectedListener mOnItemViewSelectedListener;
    /**
     * Installed on every presenter passed to setGridPresenter. It records the grid's selection
     * first, then forwards the event to the caller's listener, if one is set.
     */
    private final OnItemViewSelectedListener mViewSelectedListener =
            new OnItemViewSelectedListener() {
                @Override
                public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                        RowPresenter.ViewHolder rowViewHolder, Row row) {
                    // A null item means nothing real is selected, so neither the stored position
                    // nor the caller's listener is updated.
                    if (item == null) {
                        return;
                    }
                    // The callback gives the item but not its index, so the index is read from the
                    // grid view itself.
                    int position = mGridViewHolder.getGridView().getSelectedPosition();
                    if (DEBUG) Log.v(TAG, "grid selected position " + position);
                    gridOnItemSelected(position);
                    if (mOnItemViewSelectedListener != null) {
                        mOnItemViewSelectedListener.onItemSelected(itemViewHolder, item,
                                rowViewHolder, row);
                    }
                }
            };

    private OnItemViewClickedListener mOnItemViewClickedListener;

    /**
     * Set the grid presenter.
     */
    public void setGridPresenter(VerticalGridPresenter gridPresenter) {
        // Null is rejected here because onViewCreated and setEntranceTransitionState use the
        // presenter without checking it.
        if (gridPresenter == null) {
            throw new IllegalArgumentException("Grid presenter may not be null");
        }
        mGridPresenter = gridPresenter;
        mGridPresenter.setOnItemViewSelectedListener(mViewSelectedListener);
        // A click listener set before the presenter is carried over, so the two setters can be
        // called in either order.
        if (mOnItemViewClickedListener != null) {
            mGridPresenter.setOnItemViewClickedListener(mOnItemViewClickedListener);
        }
    }

    /**
     * Get the grid presenter.
     */
    public VerticalGridPresenter getGridPresenter() {
        return mGridPresenter;
    }

    /**
     * Sets an adapter for the fragment.
     */
    public void setAdapter(ObjectAdapter adapter) {
        mAdapter = adapter;
        // Before the view exists this only stores the adapter. onViewCreated binds it later.
        updateAdapter();
    }

    public ObjectAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Set the item selected listener.
     */
    public void setOnItemViewSelectedListener(OnItemViewSelectedListener listener) {
        mOnItemViewSelectedListener = listener;
    }

    private void gridOnItemSelected(int position) {
        // Keeping the index lets updateAdapter restore the same selection after a rebind.
        if (position != mSelectedPosition) {
            mSelectedPosition = position;
        }
    }

    /**
     * Remembers the initial top of the first item and updates the title visibility.
     */
    private final OnChildLaidOutListener mChildLaidOutListener =
            new OnChildLaidOutListener() {
                @Override
                public void onChildLaidOut(ViewGroup parent, View view, int position, long id) {
                    // Only the first item decides the title. Because the baseline is written only
                    // while it is still -1, later relayouts cannot move it.
                    if (position == 0) {
                        if(initialZeroPosViewHolderTop == -1) {
                            initialZeroPosViewHolderTop = view.getTop();
                        }
                        showOrHideTitle();
                    }
                }
            };

    private final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        // Limits checks during a downward scroll to the first onScrolled callback. The flag is
        // cleared once scrolling goes idle.
        private boolean processGoingDown = false ;
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                // Re-evaluates once scrolling stops, which covers scrolling back up to the top,
                // since upward movement does not trigger a check.
                showOrHideTitle();
                processGoingDown = false ;
            }
        }
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // dy > 0 means the content moved toward later items. For example, a fling with five
            // positive callbacks checks the title only on the first one.
            if(dy > 0 && !processGoingDown) {
                processGoingDown = true ;
                showOrHideTitle();
            }
        }
    };

    private void showOrHideTitle() {
        // While the first item is scrolled off and recycled, no holder is found, and the last
        // measured top is reused.
        RecyclerView.ViewHolder zeroViewHolder = mGridViewHolder.getGridView().findViewHolderForAdapterPosition(0);
        if(zeroViewHolder != null) {
            lastZeroPosViewHolderTop = zeroViewHolder.itemView.getTop();
        }

        // If the baseline was 48 and the first item now sits at -200, the title hides. If position
        // 0 was never found, the last top is -1 and the title shows.
        if(lastZeroPosViewHolderTop == -1 || lastZeroPosViewHolderTop == initialZeroPosViewHolderTop) {
            showOrHideTitle(true);
        } else {
            showOrHideTitle(false);
        }
    }

    /*
     *
     * Should be used by the child classes when they want to override the "show/hide"
     * title behaviour.
     */
    protected void showOrHideTitle(boolean show) {
        // When no host is attached, this does nothing.
        if (mMainFragmentAdapter.getFragmentHost() != null) {
            mMainFragmentAdapter.getFragmentHost().showTitleView(show);
        }
    }

    /**
     * Sets an item clicked listener on the fragment's VerticalGridView.
     */
    public void setOnItemViewClickedListener(OnItemViewClickedListener listener) {
        mOnItemViewClickedListener = listener;
        if (mGridPresenter != null) {
            mGridPresenter.setOnItemViewClickedListener(mOnItemViewClickedListener);
        }
    }

    /**
     * Returns the item Clicked listener.
     */
    public OnItemViewClickedListener getOnItemViewClickedListener() {
        return mOnItemViewClickedListener;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain browse_grid_dock, which onViewCreated looks up.
        return inflater.inflate(R.layout.grid_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewGroup gridDock = view.findViewById(R.id.browse_grid_dock);

        // Fails if setGridPresenter has not been called before the view is created.
        mGridViewHolder = mGridPresenter.onCreateViewHolder(gridDock);

        // The cast requires the presenter's view to carry FrameLayout.LayoutParams. The margins of
        // 32 are raw pixels.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mGridViewHolder.view.getLayoutParams();
        params.leftMargin = 32;
        params.rightMargin = 32;
        mGridViewHolder.view.setLayoutParams(params);
        gridDock.addView(mGridViewHolder.view);

        // These listeners are attached before updateAdapter binds data, so the first layout of
        // position 0 records the baseline top.
        mGridViewHolder.getGridView().setOnChildLaidOutListener(mChildLaidOutListener);
        mGridViewHolder.getGridView().addOnScrollListener(onScrollListener);


        // Tells the browse host this page's view is ready, but only when a host is attached.
        if (null != getMainFragmentAdapter().getFragmentHost()) {
            getMainFragmentAdapter().getFragmentHost().notifyViewCreated(mMainFragmentAdapter);
        }

        // Binds any adapter set before the view existed, and restores any stored selection.
        updateAdapter();
    }

    /**
     * Returns the VerticalGridView.
     */
    public VerticalGridView getGridView() {
        // Returns null before onViewCreated and after onDestroyView.
        return mGridViewHolder != null ? mGridViewHolder.getGridView() : null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The holder is unbound and cleared. Until the view is recreated, updateAdapter and
        // setSelectedPosition only store their values.
        if (mGridViewHolder != null && mGridPresenter != null) {
            mGridPresenter.onUnbindViewHolder(mGridViewHolder);
        }
        mGridViewHolder = null;
    }

    @Override
    public BrowseSupportFragment.MainFragmentAdapter getMainFragmentAdapter() {
        return mMainFragmentAdapter;
    }

    /**
     * Sets the selected item position while maintaining the scroll behaviour.
     */
    public void setSelectedPosition(int position) {
        // The position is stored even without a view, so the next updateAdapter call can apply it.
        mSelectedPosition = position;
        if(mGridViewHolder != null && mGridViewHolder.getGridView().getAdapter() != null) {

            // Scrolls smoothly here, whereas updateAdapter jumps directly to the stored position.
            mGridViewHolder.getGridView()
                    .setSelectedPositionSmooth(position);
        }
    }

    private void updateAdapter() {
        if (mGridViewHolder != null) {
            // mAdapter may still be null if setAdapter was never called.
            mGridPresenter.onBindViewHolder(mGridViewHolder, mAdapter);
            if (mSelectedPosition != -1) {
                mGridViewHolder.getGridView().setSelectedPosition(mSelectedPosition);
            }
        }
    }

    void setEntranceTransitionState(boolean state) {
        // Needs both the presenter and a live view holder.
        mGridPresenter.setEntranceTransitionState(mGridViewHolder, state);
    }


    public VerticalGridPresenter.ViewHolder getGridViewHolder(){
        return mGridViewHolder;
    }

}
