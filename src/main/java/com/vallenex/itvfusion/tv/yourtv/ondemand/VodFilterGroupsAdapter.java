/*
 * Lists VOD filter groups in a RecyclerView, one row per group, with a built-in applied-filters
 * group always placed at index 0. The callback from getCallback receives filter results, rebuilds
 * the group list and hides the progress bar. Clicking a filter edits the applied list in place and
 * asks the pager promise to refresh, showing the progress bar when checkRefresh returns true. Each
 * bound row builds its filter views through TvUtils and focuses the first filter of the chosen
 * group.
 */
package com.vallenex.itvfusion.tv.yourtv.ondemand;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.PagerPromise;
import com.vallenex.android.backoffice.vod.VodFilterGroup;
import com.vallenex.android.backoffice.vod.VodFilterItem;
import com.vallenex.android.backoffice.vod.VodFilterResult;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.FlowLayout;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

import java.util.ArrayList;
import java.util.List;

public class VodFilterGroupsAdapter extends RecyclerView.Adapter<VodFilterGroupsAdapter.VodFilterGroupsVH>
        implements OnFilterClickListener {

    private final ArrayList<VodFilterGroup> vodFilterGroups = new ArrayList<>();
    private final Context context;
    private final String APPLIED_FILTERS_GROUP_NAME;
    /**
     * This is the caller's list itself, so the edits in onFilterClicked are seen by whoever passed
     * it in.
     */
    private final List<VodFilterItem> appliedFilters;
    private final PagerPromise<VodFilterResult> pagerPromise;

    /**
     * This is set on attach; both callback methods call scrollToPosition on it, so results must
     * arrive after the adapter is attached.
     */
    private RecyclerView parent;

    /**
     * The value is -1 until the first bind, then 0 when only the applied group exists, and
     * otherwise 1, the first real group.
     */
    private int groupToFocus = -1;

    private ProgressBar mProgress;

    private Promise.UICallback<VodFilterResult> callback;

    VodFilterGroupsAdapter(final Context context, final PagerPromise<VodFilterResult> pagerPromise,
                           final List<VodFilterItem> appliedFilters) {
        this.context = context;
        APPLIED_FILTERS_GROUP_NAME = context.getResources().getString(R.string.applied_filters);
        this.pagerPromise = pagerPromise;
        this.appliedFilters = appliedFilters;
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView view) {
        super.onAttachedToRecyclerView(view);
        parent = view;
    }

    @Override
    public VodFilterGroupsVH onCreateViewHolder(final ViewGroup parent, final int i) {
        return new VodFilterGroupsVH(LayoutInflater.from(context).inflate(R.layout.vod_filter_group_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final VodFilterGroupsVH vodFilterGroupsVH, final int group) {
        groupToFocus = vodFilterGroups.size() <= 1 ? 0 : 1;
        vodFilterGroupsVH.presentItem(group, parent);
    }

    @Override
    public int getItemCount() {
        return vodFilterGroups.size();
    }

    public void setProgressView(final ProgressBar progressView) {
        mProgress = progressView;
    }

    public Promise.Callback<VodFilterResult> getCallback(Promise.Fragile fragile) {
        // The callback is created once; later calls return it and ignore their fragile argument.
        if (callback == null) {
            callback = new Promise.UICallback<VodFilterResult>(fragile) {
                @Override
                protected void onArrival(final VodFilterResult value) {
                    // The callback scrolls to the top, rebuilds from the results with hidden
                    // entries removed, then hides the progress bar, which must already be set
                    // through setProgressView.
                    parent.scrollToPosition(0);
                    replaceAll(UIUtils.removeHiddenFiltersAndGroups(value.getVodAvailableFilters()),
                            UIUtils.removeHiddenFilters(appliedFilters));
                    notifyDataSetChanged();
                    mProgress.setVisibility(View.GONE);
                }

                @Override
                protected void onError(final Exception e) {
                    parent.scrollToPosition(0);
                    // On error only an empty applied group remains; the adapter's applied list
                    // itself is not changed.
                    replaceAll(new ArrayList<VodFilterGroup>(), new ArrayList<VodFilterItem>());
                    notifyDataSetChanged();
                    mProgress.setVisibility(View.GONE);
                }
            };
        }
        return callback;
    }

    private void replaceAll(final List<VodFilterGroup> filters,
                            final List<VodFilterItem> appliedFilters) {
        vodFilterGroups.clear();

        vodFilterGroups.addAll(filters);
        // The id Long.MIN_VALUE marks the applied group, which presentItem checks; it is inserted
        // after addAll so it lands at index 0.
        vodFilterGroups.add(0, new VodFilterGroup(Long.MIN_VALUE, APPLIED_FILTERS_GROUP_NAME, appliedFilters));

    }

    /**
     * Reload the filters.
     */
    public void notifyOnParentalLockChanged() {
        reloadFilters();
    }

    private void reloadFilters() {
        // The progress bar is shown only when a refresh starts; hiding it is left to the callback.
        if (pagerPromise.checkRefresh()) {
            mProgress.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onFilterClicked(final VodFilterItem filterClicked) {

        // The id "-1" means clear all visible applied filters. Otherwise clicking toggles the
        // filter, matched by equals, and a new one goes at the front.
        if ("-1".equals(filterClicked.getId())) {
            UIUtils.clearVisibleAppliedFilters(appliedFilters);
        } else if (appliedFilters.contains(filterClicked)) {
            appliedFilters.remove(filterClicked);
        } else {
            appliedFilters.add(0, filterClicked);
        }
        reloadFilters();
    }

    class VodFilterGroupsVH extends RecyclerView.ViewHolder {

        private final TextView groupName;
        private final FlowLayout filtersView;
        private final TextView noAppliedFilters;

        VodFilterGroupsVH(final View itemView) {
            super(itemView);
            groupName = itemView.findViewById(R.id.id_filter_group_header);
            filtersView = itemView.findViewById(R.id.vod_filters_list);
            noAppliedFilters = itemView.findViewById(R.id.no_applied_filters_tv);
        }

        void presentItem(final int group, final RecyclerView parent) {
            final VodFilterGroup vodFilterGroup = vodFilterGroups.get(group);
            groupName.setText(vodFilterGroup.getName());

            // The "no applied filters" label depends on the adapter's applied list, and it shows
            // only on the applied group when that list is empty.
            if (vodFilterGroup.getId() == Long.MIN_VALUE) {
                if (appliedFilters.size() > 0) {
                    noAppliedFilters.setVisibility(View.GONE);
                } else {
                    noAppliedFilters.setVisibility(View.VISIBLE);
                }
            } else {
                noAppliedFilters.setVisibility(View.GONE);
            }

            // generate list of filters to the current group.
            TvUtils.generateFilterView(parent, filtersView, VodFilterGroupsAdapter.this, vodFilterGroup, group, groupToFocus);

            requestInitialFocus(group, parent);
        }

        private void requestInitialFocus(final int group, final RecyclerView parent) {

            // Only the focus group asks for focus, on its first filter view, and only if that view
            // is not already focused.
            if (group == groupToFocus) {
                final View view = filtersView.getChildAt(0);
                if (view != null && !view.hasFocus()) {
                    view.requestFocus();
                }
            }
        }

    }
}
