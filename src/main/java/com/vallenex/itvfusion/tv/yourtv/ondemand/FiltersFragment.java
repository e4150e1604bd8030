/*
 * Shows a titled, vertically scrolling list of VOD filter groups whose content comes from a pager
 * promise handed in together with the filters already chosen. newInstance stores the promise and
 * builds the adapter from it. onCreateView installs the title and wires the adapter, a
 * focus-steering layout manager and the progress bar. From onStart to onStop the adapter's
 * callback is subscribed to the promise. Between onResume and onPause a receiver forwards
 * parental-lock broadcasts to the adapter, and every lifecycle method relies on the fields
 * newInstance sets.
 */
package com.vallenex.itvfusion.tv.yourtv.ondemand;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.core.content.res.ResourcesCompat;
import androidx.leanback.app.BrandedSupportFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.PagerPromise;
import com.vallenex.android.backoffice.vod.VodFilterItem;
import com.vallenex.android.backoffice.vod.VodFilterResult;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.widget.BadgeTitleView;

import java.util.List;

public class FiltersFragment extends BrandedSupportFragment {
    public static final String TAG = "FiltersFragment";
    private VodFilterGroupsAdapter mAdapter;
    private BadgeTitleView mTitleView;
    private PagerPromise<VodFilterResult> mPagerPromise;
    private RecyclerView filtersRecyclerView;
    private ProgressBar loadingProgress;
    private BroadcastReceiver parentalChangeReceiver;

    /**
     * Use this factory rather than the constructor, since mPagerPromise and mAdapter are set only
     * here. The adapter gets the same promise that onStart subscribes to, plus the current
     * selection.
     */
    public static FiltersFragment newInstance(Context context, PagerPromise<VodFilterResult> contentPromise, List<VodFilterItem> mSelectedFilters) {
        final FiltersFragment result = new FiltersFragment();
        result.mPagerPromise = contentPromise;
        result.mAdapter = new VodFilterGroupsAdapter(context, contentPromise, mSelectedFilters);
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built once so that onResume and onPause register and unregister the same instance;
        // unregistering an instance that was never registered throws IllegalArgumentException.
        parentalChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action is checked again even though the IntentFilter admits only this
                // action, so any other intent reaching onReceive is ignored.
                if ("com.vallenex.itvfusion.tv.yourtv.PARENTAL_CHANGE".equals(intent.getAction())) {
                    mAdapter.notifyOnParentalLockChanged();
                }
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so parental-lock changes broadcast while the fragment is
        // paused are not delivered to the adapter.
        getActivity().registerReceiver(parentalChangeReceiver,
                new IntentFilter("com.vallenex.itvfusion.tv.yourtv.PARENTAL_CHANGE"));
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(parentalChangeReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final FrameLayout root = (FrameLayout) inflater.inflate(R.layout.fragment_filters, container, false);

        // The title view exists only after installTitleView, so it must run before getTitleView;
        // the cast below needs the layout's title view to be a BadgeTitleView.
        installTitleView(inflater, root, savedInstanceState);
        getTitleView().setBackgroundColor(getResources().getColor(android.R.color.transparent));
        mTitleView = (BadgeTitleView) getTitleView();
        mTitleView.showTitle(true);

        setTitle(getString(R.string.filters));

        filtersRecyclerView = root.findViewById(R.id.filters_recyclerView);
        filtersRecyclerView.setAdapter(mAdapter);
        // This layout manager moves focus to the start of a line when vertical navigation crosses
        // from one FlowLayout group into another.
        FiltersLinearLayoutManager filtersLayoutManager = new FiltersLinearLayoutManager(getActivity());
        filtersRecyclerView.setLayoutManager(filtersLayoutManager);
        loadingProgress = root.findViewById(R.id.progress_loading_filters);
        // The adapter gets the progress bar so it can act on it as load results arrive through its
        // callback.
        mAdapter.setProgressView(loadingProgress);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The recycler's params are replaced: full width, height wrapping its content, and a top
        // margin from filters_top_margin that keeps the list below the title.
        FrameLayout.LayoutParams recyclerViewLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        recyclerViewLayoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.filters_top_margin);
        filtersRecyclerView.setLayoutParams(recyclerViewLayoutParams);
    }

    /**
     * The result depends only on whether focus is already somewhere inside the recycler; no focus
     * is moved.
     */
    public boolean tryFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        return filtersRecyclerView.findFocus() != null;
    }

    private int getColor(int colorId) {
        return ResourcesCompat.getColor(getResources(), colorId, null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The progress bar is shown on every start, before the recurring subscription delivers
        // results to the adapter's callback.
        loadingProgress.setVisibility(View.VISIBLE);
        mPagerPromise.subscribeRecurring(mAdapter.getCallback(Promise.Fragile.from(this)));
    }

    @Override
    public void onStop() {
        // Pairs with the subscription made in onStart, so no results reach the adapter between
        // onStop and the next onStart; it runs before super.onStop.
        mPagerPromise.unsubscribe(this);
        super.onStop();
    }
}
