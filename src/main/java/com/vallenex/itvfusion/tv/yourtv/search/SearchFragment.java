/*
 * A submit clears the old rows and waits for the session's ManagerHolder. It then asks the search
 * manager for the searchable categories and gives each one that has a stripe its own row, whose
 * cards fill from that category's paging promise. lastQuery ties every result callback to the
 * query that started it, so results of an older search are dropped. A shared counter of unfinished
 * categories decides when an empty result becomes the no-results message. Every promise goes
 * through hope, so one Holder keeps them all, and onDestroy drops it.
 */
package com.vallenex.itvfusion.tv.yourtv.search;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.app.SearchSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.analytics.ContentSelectedObject;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.RegularStripeAssetViewPresenter;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.StripeOnItemViewClickListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The search screen: a submitted query (typed, spoken, or passed in the arguments "query",
 * "query_type" and "search_filters") is run in every searchable category of the server, one row
 * of cards per category with results. The stream behind is muted while the screen is open.
 */
public class SearchFragment extends SearchSupportFragment implements SearchSupportFragment.SearchResultProvider, Promise.Hopeful {
    private static final String TAG = "SearchFragment";

    public interface Callbacks {
        void playbackMute();

        void playbackUnmute();
    }

    /** A card that only shows a message, such as "no results"; clicking it does nothing. */
    public static class MessageRow {
        final String message;

        MessageRow(String message) {
            this.message = message;
        }
    }

    private final ArrayObjectAdapter rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
    private final Promise.Holder hopes = new Promise.Holder(Promise.Fragile.from(this));
    /**
     * Lets the click listener find the stripe behind a clicked row. It is cleared together with
     * the rows on each new search.
     */
    private final Map<Row, Stripe> rowStripes = new HashMap<>();
    private ManagerHolder managers;
    private Callbacks callbacks;
    private String lastQuery;

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSearchResultProvider(this);
        // The listener's stripe and manager lookups read this fragment's fields at click time, so
        // they see the rows and managers of the latest search.
        setOnItemViewClickedListener(new StripeOnItemViewClickListener((SingleActivity) getActivity()) {
            @Override
            public void willClick(Object item) {
            }

            @Override
            public Stripe getStripe(Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
                return rowStripes.get(row);
            }

            @Override
            public ContentSelectedObject getContentSelectedObject(Row row, Object item, RowPresenter.ViewHolder rowViewHolder) {
                return null;
            }

            @Override
            public ManagerHolder getManagerHolder() {
                return managers;
            }
        });
        Bundle args = getArguments();
        // This runs only on first creation, so a restored fragment does not submit the argument
        // query again. The true argument makes setSearchQuery submit the query at once.
        if (savedInstanceState == null && args != null && !TextUtils.isEmpty(args.getString("query"))) {
            setSearchQuery(args.getString("query"), true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (callbacks != null) {
            callbacks.playbackMute();
        }
    }

    @Override
    public void onPause() {
        if (callbacks != null) {
            callbacks.playbackUnmute();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        hopes.drop();
        super.onDestroy();
    }

    @Override
    public <T, P extends Promise<T>> P hope(P promise) {
        return hopes.hold(promise);
    }

    @Override
    public ObjectAdapter getResultsAdapter() {
        return rowsAdapter;
    }

    @Override
    public boolean onQueryTextChange(String newQuery) {
        // Returning false leaves typing alone, so searches run only on submit.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        String trimmed = query == null ? "" : query.trim();
        // An empty query, or a resubmit of the same trimmed query, is consumed without searching
        // again, so the rows already shown stay.
        if (trimmed.isEmpty() || trimmed.equals(lastQuery)) {
            return true;
        }
        lastQuery = trimmed;
        rowsAdapter.clear();
        rowStripes.clear();
        Bundle args = getArguments();
        String filters = args != null ? args.getString("search_filters") : null;
        // When query_type is given, its type goes to the three-argument getSearchables overload;
        // otherwise the two-argument one is used.
        ItvObjectType type = args != null ? ItvObjectType.valueOfOpt(args.getString("query_type")) : null;
        hope(ItvSession.getInstance().home()).subscribe(new Promise.UICallback<ManagerHolder>(this) {
            @Override
            protected void onArrival(ManagerHolder holder) {
                managers = holder;
                List<ItvParentObject> searchables = type == null
                        ? managers.search.getSearchables(trimmed, filters)
                        : managers.search.getSearchables(trimmed, filters, type);
                showResults(managers, trimmed, searchables);
            }

            @Override
            protected void onError(Exception e) {
                ItvLog.w(TAG, "Search failed", e);
                // A failure before any category runs shows the message without the query text.
                showMessage(getString(R.string.search_no_results));
            }
        });
        return true;
    }

    private void showResults(ManagerHolder managers, String query, List<ItvParentObject> searchables) {
        List<Stripe> stripes = Stripe.buildSearchStripes(searchables);
        // A one-element array lets the callbacks count down. It starts at the number of categories
        // and drops once for each category that has no stripe or has finished.
        final int[] pending = {searchables.size()};
        for (int i = 0; i < searchables.size(); i++) {
            // Stripes are matched to searchables by index, so buildSearchStripes must return one
            // entry per searchable, possibly null.
            final Stripe stripe = stripes.get(i);
            if (stripe == null) {
                pending[0]--;
                continue;
            }
            final ArrayObjectAdapter cards = new ArrayObjectAdapter(
                    new RegularStripeAssetViewPresenter(managers, Promise.Fragile.from(this), getContext(), stripe));
            // The header id is the category index, but rows are added in the order their results
            // arrive, not in this order.
            final ListRow row = new ListRow(new HeaderItem(i, stripe.getTitle()), cards);
            rowStripes.put(row, stripe);
            hope(searchables.get(i).getPagingPromise()).subscribe(new Promise.UICallback<List<CommonInfo>>(this) {
                @Override
                protected void onArrival(List<CommonInfo> results) {
                    // A newer submit has replaced the rows. This result and its count belong to
                    // the old search, so they are dropped.
                    if (!query.equals(lastQuery)) {
                        return;
                    }
                    if (results != null && !results.isEmpty()) {
                        // Categories with no results are never added, so only non-empty ones
                        // appear.
                        cards.addAll(0, results);
                        rowsAdapter.add(row);
                    }
                    onRowDone();
                }

                @Override
                protected void onError(Exception e) {
                    ItvLog.w(TAG, "Search of " + stripe.getTitle() + " failed", e);
                    onRowDone();
                }

                private void onRowDone() {
                    // Example: with three categories where two are empty and one fails, the
                    // counter reaches 0 on the last one with no rows added, and the message
                    // appears.
                    if (--pending[0] == 0 && rowsAdapter.size() == 0) {
                        showMessage(getString(R.string.search_no_results) + ": " + query);
                    }
                }
            });
        }
        // Covers the case where no callback will run, because there are no searchables or none has
        // a stripe.
        if (pending[0] == 0) {
            showMessage(getString(R.string.search_no_results) + ": " + query);
        }
    }

    /**
     * All rows are replaced, so the message never sits beside result rows.
     */
    private void showMessage(String message) {
        ArrayObjectAdapter adapter = new ArrayObjectAdapter(new MessagePresenter());
        adapter.add(new MessageRow(message));
        rowsAdapter.clear();
        rowsAdapter.add(new ListRow(new HeaderItem(""), adapter));
    }

    private static class MessagePresenter extends Presenter {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            TextView view = new TextView(parent.getContext());
            // The view is focusable so the message row can take D-pad focus when it is the only
            // row.
            view.setFocusable(true);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            ((TextView) viewHolder.view).setText(((MessageRow) item).message);
        }

        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {
        }
    }
}
