/*
 * Shows a configurable page as a vertical list of leanback rows, one per Stripe, each filled
 * asynchronously from that stripe's own paging promise. refresh() waits for the session's
 * ManagerHolder, builds the rows adapter once, then openPage/openStripes builds one Row per stripe
 * into allRows and subscribes mCallback to the parentObjects pager. Each pager delivery subscribes
 * every delivered stripe, and each stripe result fills its row's CustomObjectAdapter and sets or
 * clears that row at the stripe's index in the sparse mRowsAdapter, so allStripes, allRows and the
 * adapter keys share one index space. Opening a different page id pushes the current stripes and
 * arguments onto pageStack, and handleBackKey pops them to restore that page and its selected row.
 * A delayed runnable and the callbacks switch between the loading spinner and the no-results view.
 */
package com.vallenex.itvfusion.tv.yourtv.ondemand;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.TitledRowsSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.BaseOnItemViewSelectedListener;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ItemAlignmentFacet;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.SparseArrayObjectAdapter;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.ItvList;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.PagerPromise;
import com.vallenex.android.analytics.ContentSelectedObject;
import com.vallenex.android.backoffice.configurables.GroupPager;
import com.vallenex.android.backoffice.configurables.NavigationPage;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.backoffice.configurables.StripeButton;
import com.vallenex.android.backoffice.configurables.StripeStyle;
import com.vallenex.android.backoffice.vod.VodStorefrontManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Refreshable;
import com.vallenex.android.remotescheduler.NdvrQuotaParent;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Pipeline;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.widget.TextDrawable;
import com.vallenex.itvfusion.tv.yourtv.ActionListener;
import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;
import com.vallenex.itvfusion.tv.yourtv.BackNavigation;
import com.vallenex.itvfusion.tv.yourtv.CustomObjectAdapter;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.RegularStripeAssetViewPresenter;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.SourcedListRow;
import com.vallenex.itvfusion.tv.yourtv.StripeOnItemViewClickListener;
import com.vallenex.itvfusion.tv.yourtv.recordings.QuotaRow;
import com.vallenex.itvfusion.tv.yourtv.recordings.QuotaRowPresenter;
import com.vallenex.itvfusion.tv.yourtv.widget.AssetCardView;
import com.vallenex.itvfusion.tv.yourtv.widget.CustomListRowPresenter;
import com.vallenex.itvfusion.tv.yourtv.widget.MinervaVerticalGridView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Rows fragment that also serves as the RowsAdapterProvider handed to its row presenters and as a
 * BackNavigation target that steps back through pages opened inside it.
 */
public class VodStorefrontFragment extends TitledRowsSupportFragment implements Refreshable, RowsAdapterProvider, BackNavigation {

    /**
     * Used as the log tag and as the prefix of every argument key, so each key is unique to this
     * fragment.
     */
    private static final String TAG = "VodStorefrontFragment";

    /**
     * Argument keys kept in the fragment's Bundle; ARG_SELECTED_ROW is written only into a page
     * snapshot before it is pushed, and is read back by handleBackKey.
     */
    public static final String ARG_FRAGMENT_TYPE = TAG + ".fragment_type";
    public static final String ARG_NO_RESULTS_MESSAGE_RESOURCE = TAG + ".no_results_msessage_resourse";
    public static final String ARG_PAGE_ID = TAG + ".page_id";
    public static final String ARG_PAGE_TITLE = TAG + ".page_title";
    public static final String ARG_SELECTED_ROW = TAG + ".selected_row";
    private static final int QUOTA_ADAPTER_KEY = -10;

    /**
     * Fragment type values, matched by the StripeFragmentType IntDef; only RECORDING changes
     * behaviour here, in setNoResultsViewBottomMargin.
     */
    public static final int VOD_STOREFRONT = 2;
    public static final int RECOMMENDATIONS = 1;
    public static final int RECORDING = 3;

    /**
     * One Row per stripe, in allStripes order and built by createRows; index i here, index i in
     * allStripes and key i in mRowsAdapter all refer to the same stripe.
     */
    private List<Row> allRows = new ArrayList<>();
    /**
     * Stripes of the page on screen. StripeListRowPresenter keeps this same list object, so
     * openStripes refills it in place rather than assigning a new list.
     */
    private List<Stripe> allStripes;
    /**
     * Sparse adapter keyed by stripe index: a key is set when its stripe has items and cleared
     * when the stripe is empty or filtered out, so visible rows keep stripe order and skip gaps.
     * Null until the first refresh arrival calls initAdapter.
     */
    private SparseArrayObjectAdapter mRowsAdapter;
    /**
     * Holds every promise subscription made by this fragment; dropped in onDestroyView so no
     * callback outlives the view.
     */
    private Promise.Holder hopes;
    /**
     * Pager over allStripes that delivers the list of stripes to show; mCallback is subscribed to
     * it recurringly, and openStripes cancels, resets and pokes it when the page changes.
     */
    private PagerPromise<List<Stripe>> parentObjects;


    /**
     * Snapshots of earlier pages, pushed by openStripes when it moves to another page id and
     * popped by handleBackKey.
     */
    private Stack<PageEntry> pageStack = new Stack<>();
    /**
     * Default alignment comes from lb_browse_rows_margin_top; the current value may be raised by
     * createCardRow when the first stripe is a superhero, is reapplied in onStart, and the default
     * is restored in onDestroy.
     */
    private int mainFragmentAlignmentDefault;
    private int mainFragmentAlignmentValue;
    /**
     * Read from resources in onCreate; when false, setExpand ignores collapse requests.
     */
    private boolean rowScalingEnabled;
    /**
     * Set only in newInstance; openStripes updates the ARG_FRAGMENT_TYPE argument but not this
     * field.
     */
    private int fragmentType;

    /**
     * Registered in onResume and unregistered in onPause, so parental changes are only heard while
     * the fragment is resumed.
     */
    private BroadcastReceiver parentalChangeReceiver;

    /**
     * Posted with a 750 ms delay by refresh when there are no rows yet, and removed when results
     * or an error arrive, so the spinner appears only on slow loads.
     */
    private Runnable mShowLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            // Both view getters return null once the view is gone, so a late run does nothing
            // then.
            if ((mRowsAdapter == null || mRowsAdapter.size() == 0)
                    && getNoResultsView() != null && getLoadingView() != null) {
                // Keeps the spinner from appearing on top of a no-results message that is already
                // shown.
                if (getNoResultsView().getVisibility() != View.VISIBLE) {
                    getLoadingView().setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Stripes delivered while the parental lock state differed from lastLockedState; the next
     * result for each such stripe is applied with refresh set to true and the stripe is then
     * removed from this list.
     */
    private List<Stripe> forceRefreshStripes = new ArrayList<>();
    private ActionListener clickListener;
    /**
     * Parental lock state seen at the last pager delivery; false when the session has no parental
     * object.
     */
    private boolean lastLockedState;
    /**
     * Set on each refresh arrival before initAdapter and createRows run, since both pass it to
     * presenters they create.
     */
    private ManagerHolder managers;
    /**
     * Built in onCreate; subscribed to parentObjects only by the first openStripes call, while
     * allRows is still empty.
     */
    private Promise.UICallback<List<Stripe>> mCallback;
    /**
     * Content id of the last clicked CommonInfo item; subscribe reselects that item when its
     * stripe reloads and then clears it.
     */
    private String mSelectedItemId;

    /**
     * Item selection reports the selected stripe to parentObjects and the item's index to that
     * stripe's own paging promise through itemHit, then hands the item to the activity as its
     * focused asset. Null items, such as an emptied selection, are ignored.
     */
    public VodStorefrontFragment() {
        setOnItemViewSelectedListener(new BaseOnItemViewSelectedListener() {
            @Override
            public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Object row) {
                if (item == null) {
                    return;
                }
                if (row instanceof StripeSourcedListRow) {
                    StripeSourcedListRow stripeRow = (StripeSourcedListRow) row;
                    Stripe stripe = stripeRow.getStripe();
                    parentObjects.itemHit(stripe);
                    // The index counts every entry of the row's adapter, including a leading
                    // stripe header item when subscribe added one; with a header present the first
                    // asset has index 1.
                    int itemPosition = ((CustomObjectAdapter) stripeRow.getAdapter()).indexOf(item);
                    stripe.getPagingPromise().itemHit(itemPosition);
                }
                // getActivity() is null once the fragment is detached, so the focus update is
                // skipped then.
                SingleActivity activity = (SingleActivity) getActivity();
                if (activity != null) {
                    activity.setFocusedAsset(item);
                }
            }
        });
    }

    /**
     * Uses the page's stripes and id and passes 0 as the no-results message, which leaves the
     * view's own text in place.
     */
    public static VodStorefrontFragment newInstance(ActionListener clickListener, NavigationPage page, String pageTitle, int fragmentType) {
        return newInstance(clickListener, page.getStripes(), page.id, pageTitle, fragmentType, 0);
    }

    /**
     * Stripes are copied into a new list, so the in-place edits openStripes makes to allStripes
     * never reach the caller's list. The listener, stripes and pager live in fields; only page id,
     * title, type and message id go into the arguments Bundle.
     */
    public static VodStorefrontFragment newInstance(ActionListener clickListener, List<Stripe> stripes, String pageId, String pageTitle, int fragmentType, int noResultsMessageId) {
        Bundle bundle = new Bundle();
        final VodStorefrontFragment instance = new VodStorefrontFragment();
        instance.clickListener = clickListener;
        instance.allStripes = new ArrayList<>(stripes);
        // The pager is built over the copy, the same list object the presenters will hold.
        instance.parentObjects = GroupPager.makePromise(instance.allStripes);
        instance.fragmentType = fragmentType;
        bundle.putInt(ARG_NO_RESULTS_MESSAGE_RESOURCE, noResultsMessageId);
        bundle.putString(ARG_PAGE_ID, pageId);
        bundle.putString(ARG_PAGE_TITLE, pageTitle);
        bundle.putInt(ARG_FRAGMENT_TYPE, fragmentType);
        instance.setArguments(bundle);
        return instance;
    }

    /**
     * The click listener is created here because it needs the hosting SingleActivity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        final SingleActivity fragmentActivity = (SingleActivity) getActivity();
        setOnItemViewClickedListener(new StripeOnItemViewClickListener(fragmentActivity) {
            @Override
            public void willClick(Object item) {
                // Only a Stripe item itself, such as a header card or an adult placeholder,
                // records the click and pauses the superhero handler before the click is handled.
                if (item instanceof Stripe) {
                    setClickedItem(item);
                    SuperheroListRowPresenter.SUPERHERO_HANDLER.pause();
                }
            }

            @Override
            public Stripe getStripe(Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
                // A Stripe item stands for its own stripe; any other item takes the stripe that
                // onBindRowViewHolder stored on the row's StripeRowViewHolder.
                return item instanceof Stripe ? (Stripe) item : ((StripeRowViewHolder) rowViewHolder).getStripe();
            }

            @Override
            public ManagerHolder getManagerHolder() {
                return managers;
            }

            @Override
            public ContentSelectedObject getContentSelectedObject(Row stripeListRow, Object item, RowPresenter.ViewHolder rowViewHolder) {
                // Analytics positions are 1-based: the row's index in mRowsAdapter plus one and
                // the selected card plus one, so the first card of the third row reports 3 and 1;
                // the last value is the adapter size plus one.
                return new ContentSelectedObject(mRowsAdapter.indexOf(stripeListRow) + 1, ((StripeRowViewHolder) rowViewHolder).getSelectedPosition() + 1, getArguments().getString(ARG_PAGE_TITLE), "Stripes_Config_Page", mRowsAdapter.size() + 1);
            }

        });
    }

    /**
     * Returns the live list, which openStripes may refill later.
     */
    public List<Stripe> getStripeList() {
        return allStripes;
    }

    /**
     * Anything that is not CommonInfo, including null, clears the remembered id, which stops
     * subscribe from reselecting anything.
     */
    private void setClickedItem(Object item) {
        if (item instanceof CommonInfo) {
            mSelectedItemId = ((CommonInfo) item).getContentId();
        } else {
            mSelectedItemId = null;
        }

    }

    /**
     * Passes this fragment as the RowsAdapterProvider so presenters can look up neighbouring rows;
     * when the first stripe is a quota stripe the presenter also gets the recording alignment
     * facet.
     */
    private StripeListRowPresenter makeStripePresenter(int numItems, int rowHeight) {
        StripeListRowPresenter stripeListRowPresenter = new StripeListRowPresenter(numItems, rowHeight, allStripes, parentObjects, this, true);
        if (isNdvrQuotaFirstPos()) {
            setupRecordingFacetItemAlignment(stripeListRowPresenter);
        }
        return stripeListRowPresenter;
    }

    /**
     * Builds one presenter per row class that createCardRow can return and registers them in a
     * ClassPresenterSelector. Row heights come from AssetCardView for each item style (1, 2 or 4)
     * and poster scaling (32, 64 or 128); the with-metadata presenters add the title height to the
     * card height. Must run after managers is set, because the superhero hover presenters receive
     * it.
     */
    private SparseArrayObjectAdapter initAdapter() {
        //stripes metadata: small
        final int mediumStyleTitleHeight = AssetCardView.getTitleHeight(getActivity(),
                4, 32);
        // Card height uses the horizontal spacing for the same scaling value, the one
        // onBindRowViewHolder later applies to the row grid.
        final int mediumStyleCardHeight = AssetCardView.calculatePosterSize(getActivity(),
                StripeStyle.getHorizontalSpacing(32),
                4, 32).getHeight();
        // Square and vertical presenters are built with 2 as their first argument, horizontal ones
        // with 1.
        StripeListRowPresenter squareSmallWithMetadataPresenter = makeStripePresenter(2, mediumStyleCardHeight + mediumStyleTitleHeight);
        StripeListRowPresenter squareSmallNoMetadataPresenter = makeStripePresenter(2, mediumStyleCardHeight);

        //stripes metadata: medium
        final int largeStyleTitleHeight = AssetCardView.getTitleHeight(getActivity(),
                4, 64);
        final int largeStyleCardHeight = AssetCardView.calculatePosterSize(getActivity(),
                StripeStyle.getHorizontalSpacing(64),
                4, 64).getHeight();
        StripeListRowPresenter squareMediumWithMetadataPresenter = makeStripePresenter(2, largeStyleCardHeight + largeStyleTitleHeight);
        StripeListRowPresenter squareMediumNoMetadataPresenter = makeStripePresenter(2, largeStyleCardHeight);



        //stripes metadata: large
        final int senchaStyleTitleHeight = AssetCardView.getTitleHeight(getActivity(),
                4, 128);
        final int senchaStyleCardHeight = AssetCardView.calculatePosterSize(getActivity(),
                StripeStyle.getHorizontalSpacing(128),
                4, 128).getHeight();
        StripeListRowPresenter squareLargeWithMetadataPresenter = makeStripePresenter(2, senchaStyleCardHeight + senchaStyleTitleHeight);
        StripeListRowPresenter squareLargeNoMetadataPresenter = makeStripePresenter(2, senchaStyleCardHeight);


        //stripes metadata: small
        final int normalStyleTitleHeight = AssetCardView.getTitleHeight(getActivity(), 1, 32);
        final int normalStyleCardHeight = AssetCardView.calculatePosterSize(getActivity(),
                StripeStyle.getHorizontalSpacing(32),
                1, 32).getHeight();
        StripeListRowPresenter horizontalSmallWithMetadataPresenter = makeStripePresenter(1, normalStyleCardHeight + normalStyleTitleHeight);
        StripeListRowPresenter horizontalSmallNoMetadataPresenter = makeStripePresenter(1, normalStyleCardHeight);



        //stripes metadata:medium
        final int smallStyleTitleHeight = AssetCardView.getTitleHeight(getActivity(), 1, 64);
        final int smallStyleCardHeight = AssetCardView.calculatePosterSize(getActivity(),
                StripeStyle.getHorizontalSpacing(64),
                1, 64).getHeight();
        StripeListRowPresenter horizontalMediumWithMetadataPresenter = makeStripePresenter(1, smallStyleCardHeight + smallStyleTitleHeight);
        StripeListRowPresenter horizontalMediumNoMetadataPresenter = makeStripePresenter(1, smallStyleCardHeight);

        final int tvEpgStyleTitleHeight = AssetCardView.getTitleHeight(getActivity(),
                1, 128);
        final int tvEpgStyleCardHeight = AssetCardView.calculatePosterSize(getActivity(),
                StripeStyle.getHorizontalSpacing(128),
                1, 128).getHeight();
        StripeListRowPresenter horizontalLargeWithMetadataPresenter = makeStripePresenter(1, tvEpgStyleTitleHeight + tvEpgStyleCardHeight);
        StripeListRowPresenter horizontalLargeNoMetadataPresenter = makeStripePresenter(1, tvEpgStyleCardHeight);

        //stripes metadata: small
        final int vodStyleTitleHeight = AssetCardView.getTitleHeight(getActivity(),
                2, 32);
        final int vodCardHeight = AssetCardView.calculatePosterSize(getActivity(),
                StripeStyle.getHorizontalSpacing(32),
                2, 32).getHeight();
        StripeListRowPresenter verticalSmallWithMetadataPresenter = makeStripePresenter(2, vodCardHeight + vodStyleTitleHeight);
        StripeListRowPresenter verticalSmallNoMetadataPresenter = makeStripePresenter(2, vodCardHeight);


        //stripes metadata: medium
        final int vodStyleTitleHeightM = AssetCardView.getTitleHeight(getActivity(),
                2, 64);
        final int vodCardHeightM = AssetCardView.calculatePosterSize(getActivity(),
                StripeStyle.getHorizontalSpacing(64),
                2, 64).getHeight();
        StripeListRowPresenter verticalMediumWithMetadataPresenter = makeStripePresenter(2, vodCardHeightM + vodStyleTitleHeightM);
        StripeListRowPresenter verticalMediumNoMetadataPresenter = makeStripePresenter(2, vodCardHeightM);


        //stripes metadata: large
        final int vodStyleTitleHeightB = AssetCardView.getTitleHeight(getActivity(),
                2, 128);
        final int vodCardHeightB = AssetCardView.calculatePosterSize(getActivity(),
                StripeStyle.getHorizontalSpacing(128),
                2, 128).getHeight();
        StripeListRowPresenter verticalLargeWithMetadataPresenter = makeStripePresenter(2, vodCardHeightB + vodStyleTitleHeightB);
        StripeListRowPresenter verticalLargeNoMetadataPresenter = makeStripePresenter(2, vodCardHeightB);


                        // The plain superhero presenter serves superhero rows after the first; the
                        // second one, built with the extra true flag, serves
                        // FirstPositionSuperheroSourcedListRow. Both get a hover card presenter
                        // tied to this fragment's life.
                        SuperheroListRowPresenter superheroListRowPresenter = new SuperheroListRowPresenter(getActivity(), allStripes, parentObjects, this);
                        superheroListRowPresenter.setHoverCardPresenterSelector(new SuperheroHoverPresenter(managers, Promise.Fragile.from(this)));

                        SuperheroListRowPresenter first = new SuperheroListRowPresenter(getActivity(), allStripes, parentObjects, true, this);
                        first.setHoverCardPresenterSelector(new SuperheroHoverPresenter(managers, Promise.Fragile.from(this)));

        AdvertisingListRowPresenter advertisingListRowPresenter = new AdvertisingListRowPresenter(getActivity(), allStripes, parentObjects, this);

        // ClassPresenterSelector looks a row's class up and then walks its superclasses, so each
        // class registered below gets its own presenter; a new row class from createCardRow needs
        // an entry here or a registered superclass.
        ClassPresenterSelector presenterSelector = new ClassPresenterSelector();
        presenterSelector.addClassPresenter(HorizontalMetadataSmallListRow.class, horizontalSmallWithMetadataPresenter);
        presenterSelector.addClassPresenter(HorizontalNoMetadataSmallListRow.class, horizontalSmallNoMetadataPresenter);

        presenterSelector.addClassPresenter(HorizontalMetadataMediumListRow.class, horizontalMediumWithMetadataPresenter);
        presenterSelector.addClassPresenter(HorizontalNoMetadataMediumListRow.class, horizontalMediumNoMetadataPresenter);

        presenterSelector.addClassPresenter(HorizontalMetadataLargeListRow.class, horizontalLargeWithMetadataPresenter);
        presenterSelector.addClassPresenter(HorizontalNoMetadataLargeListRow.class, horizontalLargeNoMetadataPresenter);

        presenterSelector.addClassPresenter(VerticalMetadataSmallListRow.class, verticalSmallWithMetadataPresenter);
        presenterSelector.addClassPresenter(VerticalNoMetadataSmallListRow.class, verticalSmallNoMetadataPresenter);

        presenterSelector.addClassPresenter(VerticalMetadataMediumListRow.class, verticalMediumWithMetadataPresenter);
        presenterSelector.addClassPresenter(VerticalNoMetadataMediumListRow.class, verticalMediumNoMetadataPresenter);

        presenterSelector.addClassPresenter(VerticalMetadataLargeListRow.class, verticalLargeWithMetadataPresenter);
        presenterSelector.addClassPresenter(VerticalNoMetadataLargeListRow.class, verticalLargeNoMetadataPresenter);

        presenterSelector.addClassPresenter(SquareMetadataSmallListRow.class, squareSmallWithMetadataPresenter);
        presenterSelector.addClassPresenter(SquareNoMetadataSmallListRow.class, squareSmallNoMetadataPresenter);

        presenterSelector.addClassPresenter(SquareMetadataMediumListRow.class, squareMediumWithMetadataPresenter);
        presenterSelector.addClassPresenter(SquareNoMetadataMediumListRow.class, squareMediumNoMetadataPresenter);

        presenterSelector.addClassPresenter(SquareMetadataLargeListRow.class, squareLargeWithMetadataPresenter);
        presenterSelector.addClassPresenter(SquareNoMetadataLargeListRow.class, squareLargeNoMetadataPresenter);



        // Registered separately from its superclass so the first-position row gets the presenter
        // built with the extra flag.
        presenterSelector.addClassPresenter(FirstPositionSuperheroSourcedListRow.class, first);
        presenterSelector.addClassPresenter(SuperheroSourcedListRow.class, superheroListRowPresenter);

        presenterSelector.addClassPresenter(QuotaRow.class, new QuotaRowPresenter(getActivity()));
        presenterSelector.addClassPresenter(AdvertisingListRow.class, advertisingListRowPresenter);


        // Row ids serve as adapter ids; with stable ids, RecyclerView can match rows across the
        // set and clear calls made as stripes reload.
        SparseArrayObjectAdapter sparseArrayObjectAdapter = new SparseArrayObjectAdapter(presenterSelector) {
            @Override
            public long getId(int position) {
                Row row = (Row) get(position);
                ItvLog.d(TAG, "mRowsAdapter.getId() (id: %d) (pos: %d) (row: %s)", row.getId(), position, row);
                return row.getId();
            }
        };
        sparseArrayObjectAdapter.setHasStableIds(true);
        // Attaching the adapter here makes getAdapter, and with it getRowsAdapter, return it.
        setAdapter(sparseArrayObjectAdapter);
        return sparseArrayObjectAdapter;
    }

    /**
     * Aligns items by a fixed pixel offset measured from their top edge, since the percent part is
     * zero.
     */
    protected void setupRecordingFacetItemAlignment(Presenter stripeListRowPresenter) {
        ItemAlignmentFacet itemAlignment = new ItemAlignmentFacet();
        ItemAlignmentFacet.ItemAlignmentDef itemDef = new ItemAlignmentFacet.ItemAlignmentDef();
        itemDef.setItemAlignmentOffset(getResources().getDimensionPixelOffset(R.dimen.recordings_fragment_item_alignment_offset));
        itemDef.setItemAlignmentOffsetPercent(0.0F);
        itemAlignment.setAlignmentDefs(new ItemAlignmentFacet.ItemAlignmentDef[]{itemDef});
        stripeListRowPresenter.setFacet(ItemAlignmentFacet.class, itemAlignment);
    }

    /**
     * Runs before any refresh, so hopes, lastLockedState and mCallback exist before the first
     * openStripes call needs them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rowScalingEnabled = getResources().getBoolean(R.bool.row_scaling_enabled);
        ItvLog.d(TAG, "onCreate()");
        mainFragmentAlignmentValue = mainFragmentAlignmentDefault = (int) getResources().getDimension(R.dimen.lb_browse_rows_margin_top);
        hopes = new Promise.Holder(Promise.Fragile.from(this));
        lastLockedState = ItvSession.getInstance().getParental() != null && ItvSession.getInstance().getParental().isLocked();

        // With a quota stripe first, 1 is passed to setMaxFocusedRowIndexToShowTitle.
        if (isNdvrQuotaFirstPos()) {
            setMaxFocusedRowIndexToShowTitle(1);
        }

        parentalChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only a parental-change broadcast whose PARENTAL_LOCKED extra is true, or missing
                // (the default is true), triggers a refresh.
                if ("com.vallenex.itvfusion.tv.yourtv.PARENTAL_CHANGE".equals(intent.getAction())) {
                    if (intent.getBooleanExtra("PARENTAL_LOCKED", true)) {
                        refresh();
                    }
                }
            }
        };

        mCallback = new Promise.UICallback<List<Stripe>>(this) {

            @Override
            protected void onArrival(List<Stripe> stripes) {
                ItvLog.d(TAG, "Receive result with size " + stripes.size());

                forceRefreshStripes.clear();
                // Smart highlight live stripes are skipped while the activity has smart highlights
                // off. If the lock state changed since the last delivery, each stripe is marked
                // for a forced refresh before it is subscribed.
                for (int i = 0; i < stripes.size(); i++) {
                    Stripe stripe = stripes.get(i);
                    if (VodStorefrontManager.isSmartHighlightLiveStripe(stripe) && !((SingleActivity) getActivity()).isSmartHighlightEnabled()) {
                        continue;
                    }
                    if (ItvSession.getInstance().getParental() != null && lastLockedState != ItvSession.getInstance().getParental().isLocked()) {
                        forceRefreshStripes.add(stripe);
                    }
                    subscribe(stripe);
                }
                // Updated only after the loop, so every stripe of this batch is compared with the
                // same earlier state.
                lastLockedState = ItvSession.getInstance().getParental() != null && ItvSession.getInstance().getParental().isLocked();
                // hide smart highlights row when smart highlights not active

                for (int i = allStripes.size() - 1; i >= 0; i--) {
                    final Stripe stripe = allStripes.get(i);
                    if (!stripes.contains(stripe)) {
                        mRowsAdapter.clear(i);
                    } else if (stripe != null && stripe.contentType == Stripe.ContentType.PPV) {
                        mRowsAdapter.notifyArrayItemRangeChanged(0, stripe.maxItems);
                    } else if (VodStorefrontManager.isSmartHighlightLiveStripe(stripe) && !((SingleActivity) getActivity()).isSmartHighlightEnabled()) {
                        mRowsAdapter.clear(i);
                    }
                }

                // Starts from the delivered stripe count and subtracts one per QuotaRow in the
                // adapter, so a page holding only a quota stripe still shows the no-results view.
                // A QuotaRow may take focus only when it is neither the first nor the last row: in
                // three rows, a quota at index 1 may take focus but one at index 0 may not.
                int nonNullAssetCount = stripes.size();
                for (int i = mRowsAdapter.size() - 1, last = i; i >= 0; i--) {
                    Object object = mRowsAdapter.get(i);
                    if (object instanceof QuotaRow) {
                        nonNullAssetCount--;
                        ((QuotaRow) object).setAllowFocus(i != 0 && i != last);
                    }
                }

                getLoadingView().setVisibility(View.GONE);
                getNoResultsView().setVisibility(nonNullAssetCount == 0 ? View.VISIBLE : View.GONE);

                // Undoes the pause made in onPause or on a stripe click.
                SuperheroListRowPresenter.SUPERHERO_HANDLER.resume();
                // Stops a pending spinner from appearing after results are already in.
                getView().removeCallbacks(mShowLoadingRunnable);
            }
            @Override
            protected void onError(Exception e) {
                ItvLog.d(TAG, "Unable to show results", e);
                getLoadingView().setVisibility(View.GONE);
                getNoResultsView().setVisibility(View.VISIBLE);
                getView().removeCallbacks(mShowLoadingRunnable);
            }
        };
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A zero id leaves the layout's default no-results text unchanged.
        int noResultsMessageResourceId = getArguments().getInt(ARG_NO_RESULTS_MESSAGE_RESOURCE);
        if (noResultsMessageResourceId != 0) {
            ((TextView) getNoResultsView()).setText(noResultsMessageResourceId);
        }

        VerticalGridView verticalGridView = getVerticalGridView();
        // Only a MinervaVerticalGridView gets the drawing order callback, and its answer depends
        // on whether the selected row is a superhero row.
        if (verticalGridView instanceof MinervaVerticalGridView) {
            verticalGridView.setChildDrawingOrderCallback(
                    new RecyclerView.ChildDrawingOrderCallback() {
                        @Override
                        public int onGetChildDrawingOrder(int childCount, int i) {
                            int  selectedPos = getSelectedPosition();
                            if (selectedPos >= 0 && selectedPos < getAdapter().size()
                                    && getAdapter().get(selectedPos) instanceof SuperheroSourcedListRow) {
                                return i;
                            }  else {
                                return -1;
                            }
                        }
                    });
        }
    }

    /**
     * Reapplies the alignment, which createCardRow may have changed for a page whose first stripe
     * is a superhero.
     */
    @Override
    public void onStart() {
        super.onStart();
        setMainFragmentAlignment(mainFragmentAlignmentValue);
    }

    /**
     * Reloads on every resume, and listens for parental changes only while resumed, matching the
     * unregister call in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        refresh();
        getActivity().registerReceiver(parentalChangeReceiver, new IntentFilter("com.vallenex.itvfusion.tv.yourtv.PARENTAL_CHANGE"));
    }

    /**
     * The activity check keeps an unregister call from running without a host.
     */
    @Override
    public void onPause() {
        SuperheroListRowPresenter.SUPERHERO_HANDLER.pause();
        if (getActivity() != null) {
            getActivity().unregisterReceiver(parentalChangeReceiver);
        }
        super.onPause();
    }


    /**
     * Hides the no-results view, schedules the spinner when there is nothing to show, and waits
     * for the session's ManagerHolder before opening the page. With no view, nothing happens.
     */
    @Override
    public void refresh() {
        ItvLog.d(TAG, "refresh()");
        if (getView() == null) {
            return;
        }
        getNoResultsView().setVisibility(View.GONE);

        if (mRowsAdapter == null || mRowsAdapter.size() == 0) {
            getView().postDelayed(mShowLoadingRunnable, 750);
        }


        // Holding the promise in hopes ties the subscription to this fragment's view life.
        hopes.hold(ItvSession.getInstance().home()).subscribe(new Promise.UICallback<ManagerHolder>(getActivity()) {
            @Override
            protected void onArrival(ManagerHolder managerHolder) {
                // Stored before initAdapter and createRows run, since both hand it to presenters
                // they build.
                VodStorefrontFragment.this.managers = managerHolder;

                //init stripes loading
                if (mRowsAdapter == null)
                    mRowsAdapter = initAdapter();

                // A non-empty page id found in the configuration opens that page's current
                // stripes; a null or empty id, or an id with no page, reopens the stripes held
                // since newInstance.
                String pageId = getArguments().getString(ARG_PAGE_ID);
                String title = getArguments().getString(ARG_PAGE_TITLE);
                int fragmentType = getArguments().getInt(ARG_FRAGMENT_TYPE);

                NavigationPage page = null;
                if (!TextUtils.isEmpty(pageId)) {
                    page = VodStorefrontFragment.this.managers
                            .itvSession
                            .getConfigurationsManager()
                            .getPage(pageId);
                }
                if (page != null) {
                    openPage(page, title, fragmentType);
                }
                else {
                    // Passing allStripes itself makes stripes and allStripes the same object, so
                    // openStripes skips its list replacement.
                    openStripes(allStripes, title, pageId, fragmentType, false, 0);
                }


                // The host is told data is ready on both outcomes, so it never waits on a failed
                // load.
                getMainFragmentAdapter().getFragmentHost().notifyDataReady(getMainFragmentAdapter());

            }

            @Override
            protected void onError(Exception e) {
                ItvLog.d(TAG, "Won't resume  because of error", e);
                getMainFragmentAdapter().getFragmentHost().notifyDataReady(getMainFragmentAdapter());
            }

        });
    }

    /**
     * Subscribes recurringly to one stripe's paging promise; each result rebuilds that stripe's
     * row items and then sets or clears the row in mRowsAdapter.
     */
    private void subscribe(final Stripe stripe) {
        hopes.hold(stripe.getPagingPromise()).subscribeRecurring(new Promise.UICallback<List<?>>(this) {
            @Override
            protected void onArrival(List<?> result) {
                // The index is looked up at arrival, because allStripes may have changed since
                // subscribing; a stripe no longer listed gives -1, and that result, like one for a
                // row that is missing or not a SourcedListRow, is ignored.
                int stripePosition = allStripes.indexOf(stripe);
                Row rowItem = null;

                if (stripePosition >= 0 && stripePosition < allRows.size()) {
                    rowItem = allRows.get(stripePosition);
                }

                if (!(rowItem instanceof SourcedListRow)) {
                    return;
                }

                ItvParentObject category = stripe.category;

            // For a normal stripe with maxItems 10, a header item shown and a CONDITIONAL button,
            // a result of 15 items gives the stripe, the first 10 items and the category, 12
            // entries in all. An adult stripe with items shows only the stripe itself; an adult
            // stripe with no items falls to the normal branch.
            final List<Object> goodItems = new ArrayList<>();
            // Ad and quota stripes show only their first item. An empty result adds no item.
            if (isAdvertisingStripe(stripe) || isQuotaRowStripe(stripe)) { //display only the first item of ad and quota stripes
                if (!result.isEmpty()) {
                    goodItems.add(result.get(0));
                }
            } else if (stripe.isAdult() && result.size() > 0) {
                goodItems.add(stripe);
            } else {
                // Superhero stripes never get the leading header item or the trailing category
                // button.
                if(!isSuperhero(stripe) && (stripe.header != null) && (stripe.header.isHeaderItemPresented)) {
                    goodItems.add(stripe);
                }

                if (result.size() > stripe.maxItems) {
                    goodItems.addAll(result.subList(0, stripe.maxItems));
                } else {
                    goodItems.addAll(result);
                }
                if(!isSuperhero(stripe)) {
                    // The category goes at the end when the button is always shown, or when it is
                    // conditional and the result holds more than maxItems items.
                    if (stripe.button.visibility.equals(StripeButton.Visibility.SHOWN)) {
                        goodItems.add(category);
                    } else if (stripe.button.visibility.equals(StripeButton.Visibility.CONDITIONAL)
                            && result.size() > stripe.maxItems) {
                        goodItems.add(category);
                    }
                }
            }

                // A forced refresh from a parental change is used once and removed, so later
                // results for the stripe fall back to the style's progress bar setting.
                boolean refresh = stripe.style.isProgressBarVisible();
                if (forceRefreshStripes.contains(stripe)) {
                    forceRefreshStripes.remove(stripe);
                    refresh = true;
                }

                SourcedListRow rowItem1 = (SourcedListRow) rowItem;
                CustomObjectAdapter customObjectAdapter = rowItem1.getCustomObjectAdapter();
                customObjectAdapter.replaceAll(goodItems, refresh);

            // A non-empty result keeps the row at the stripe's key. An empty favorites stripe,
            // when the session wants it shown, gets the placeholder appended after any header or
            // button entries; any other empty stripe loses its row.
            if (!result.isEmpty()) {
                mRowsAdapter.set(stripePosition, rowItem1);
            } else if (VodStorefrontManager.isFavoriteStripe(stripe.category) && ItvSession.getInstance().showEmptyWatchListStripe()) {
                goodItems.add(WatchListEmptyRow.INSTANCE);
                rowItem1.getCustomObjectAdapter().replaceAll(goodItems);
                mRowsAdapter.set(stripePosition, rowItem1);
            } else {
                mRowsAdapter.clear(stripePosition);
                ItvLog.d(TAG, "Filter empty stripe " + stripe.getTitle());
            }

            // quota row
                updateQuota(rowItem1);

                // reselect the clicked item in the selected stripe
                int stripeRowPosition = getSelectedPosition();
                // After a reload, if the selected row shows this stripe and an item was clicked,
                // the first entry with the same content id is selected again; the id is cleared
                // afterwards whether or not a match was found.
                RowPresenter.ViewHolder stripeRowViewHolder = getRowViewHolder(stripeRowPosition);
                if (stripeRowViewHolder instanceof StripeRowViewHolder) {
                    StripeRowViewHolder viewHolder = (StripeRowViewHolder) stripeRowViewHolder;
                    if (viewHolder.getStripe() == stripe && !TextUtils.isEmpty(mSelectedItemId)) {
                        for (int i = 0; i < goodItems.size(); i++) {
                            Object object = goodItems.get(i);
                            if (object instanceof CommonInfo && mSelectedItemId.equals(((CommonInfo) object).getContentId())) {
                                ItvLog.d(TAG, "Select item at position " + i + " : " + object);
                                new ListRowPresenter.SelectItemViewHolderTask(i).run(viewHolder);
                                break;
                            }
                        }
                        setClickedItem(null);
                    }
                }

            }

            // Errors are ignored, so the row keeps whatever it last showed.
            @Override
            protected void onError(Exception e) {

            }
        });
    }

    /**
     * False for a null or empty stripe list. newInstance sets allStripes before onCreate and
     * makeStripePresenter call this.
     */
    public boolean isNdvrQuotaFirstPos() {
        return allStripes != null && !allStripes.isEmpty()
                && allStripes.get(0).category instanceof NdvrQuotaParent;
    }

    /**
     * Height of a header card for this stripe, used to size the empty watch list placeholder.
     */
    private int getWatchListCardHeightDimension(Stripe stripe) {
        RegularStripeAssetViewPresenter.ImageCardViewImageDimensions stripeDimensions = new RegularStripeAssetViewPresenter.ImageCardViewImageDimensions(getContext(), stripe, false);
        return stripeDimensions.getHeaderCardHeight();
    }

    /**
     * Converts dp to pixels before setting the margin, for example 24 dp at density 2.0 becomes 48
     * px; other fragment types are left alone.
     */
    private void setNoResultsViewBottomMargin(final int noResultsViewMarginDp) {
        if (fragmentType == RECORDING) {
            TextView noResultsView = (TextView) getNoResultsView();
            int marginPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    noResultsViewMarginDp, getResources().getDisplayMetrics());
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) noResultsView.getLayoutParams();
            marginLayoutParams.bottomMargin = marginPixels;
            noResultsView.setLayoutParams(marginLayoutParams);
        }
    }

    /**
     * Appends one row per stripe to allRows, so callers clear allRows first. Superhero and
     * advertising stripes use asset presenters with their own themes, favorites use a selector
     * that can also draw the empty placeholder, and every other stripe, quota stripes included,
     * uses the regular asset presenter.
     */
    private void createRows() {
        FragmentActivity fragmentActivity = getActivity();
        for (int i = 0; i < allStripes.size(); i++) {
            Presenter cardPresenter = null;
            Stripe stripe = allStripes.get(i);

            CustomObjectAdapter customObjectAdapter = null;

            boolean isSuperhero = isSuperhero(stripe);
            if (isSuperhero) {
                cardPresenter = new AssetViewPresenter(Promise.Fragile.from(this), fragmentActivity, R.style.SuperheroCardTheme, ImageView.ScaleType.FIT_CENTER, 32768, stripe.style);
                AssetViewPresenter superHeroCardPresenter = (AssetViewPresenter)cardPresenter;
                superHeroCardPresenter.setImageTagsMandatory(stripe.style.imageTagsMandatory);
                superHeroCardPresenter.setImageTagsOptional(stripe.style.imageTagsOptional);
            } else if (isAdvertisingStripe(stripe)) {
                cardPresenter = new AssetViewPresenter(Promise.Fragile.from(this), fragmentActivity, R.style.AdvertisingCardTheme, ImageView.ScaleType.FIT_CENTER, 32768, stripe.style);
            } else if (VodStorefrontManager.isFavoriteStripe(stripe.category)) {
                // Items of any other type throw IllegalArgumentException, so a new kind of entry
                // added in subscribe needs a branch here.
                PresenterSelector presenterSelector = new PresenterSelector() {
                    Presenter regularPresenter = new RegularStripeAssetViewPresenter(managers, Promise.Fragile.from(VodStorefrontFragment.this), fragmentActivity, stripe);
                    Presenter emptyWatchListPresenter = new EmptyWatchListPresenter(stripe);

                    @Override
                    public Presenter getPresenter(Object item) {
                        if (item instanceof CommonInfo || item instanceof Stripe) {
                            return regularPresenter;
                        } else if (item instanceof WatchListEmptyRow) {
                            return emptyWatchListPresenter;
                        }

                        throw new IllegalArgumentException("Can't find presenter for " + item.getClass());
                    }
                };

                customObjectAdapter = new CustomObjectAdapter(presenterSelector);
            } else {
                cardPresenter = new RegularStripeAssetViewPresenter(managers, Promise.Fragile.from(this), fragmentActivity, stripe);
            }

            // cardPresenter is null only on the favorites branch, which has already built its
            // adapter.
            if (cardPresenter != null) {
                customObjectAdapter = new CustomObjectAdapter(cardPresenter);
            }
            // Rows start empty; subscribe fills them when the stripe's paging promise delivers.
            Row stripeRow = createCardRow(stripe, new ItvList<CommonInfo>(), customObjectAdapter, i);
            allRows.add(stripeRow);
        }
    }

    private static boolean isSuperhero(Stripe stripe) {
        return stripe.style.isSuperhero();
    }

    private static boolean isAdvertisingStripe(Stripe stripe) {
        return StripeStyle.isPageAd(stripe.style.stripeType);
    }

    /**
     * Picks the row class, which in turn picks the presenter in initAdapter. Superhero,
     * advertising and quota stripes come first; the rest go by item style (1 horizontal, 4 square,
     * anything else vertical), then by whether metadata is shown always or on focus, then by
     * scaling (32 small, 128 large, anything else medium). For example, item style 4 with metadata
     * on focus and scaling 64 gives SquareMetadataMediumListRow.
     */
    private Row createCardRow(Stripe stripe, ItvList<CommonInfo> init, ArrayObjectAdapter objectAdapter, int index) {
        String title;
        title = stripe.isTitleShown() ? stripe.getTitle() : "";
        final HeaderItem headerItem = new HeaderItem(title);
        objectAdapter.addAll(0, init);
        if (isSuperhero(stripe)) {
            Row row;
            // Only a superhero at index 0 becomes the first-position row; later ones get an empty
            // header.
            if (index > 0) {
                row = new SuperheroSourcedListRow(new HeaderItem(""), objectAdapter, stripe);
            } else {
                // Stored as well as applied so onStart can reapply it; openStripes resets the
                // default before createRows, so only a page whose first stripe is a superhero
                // keeps this value.
                mainFragmentAlignmentValue = (int) getResources().getDimension(R.dimen.lb_browse_rows_margin_top_no_space) + (int) getResources().getDimension(R.dimen.safe_zone_vertical);
                setMainFragmentAlignment(mainFragmentAlignmentValue);
                clearMainFragmentTitle("");
                row = new FirstPositionSuperheroSourcedListRow(objectAdapter, stripe);
            }
            return row;
        } else if (isAdvertisingStripe(stripe)) {
            return new AdvertisingListRow(headerItem, objectAdapter, stripe);
        } else if (isQuotaRowStripe(stripe)) {
            return new QuotaRow(objectAdapter, stripe);
        }

        if (stripe.style.itemStyle == 1) {
            if (stripe.style.isMetadataVisible() || stripe.style.isMetadataVisibleOnFocus()) {
                if (stripe.style.posterScaling == 32){
                    return new HorizontalMetadataSmallListRow(headerItem, objectAdapter, stripe);
                } else if (stripe.style.posterScaling == 128) {
                    return new HorizontalMetadataLargeListRow(headerItem, objectAdapter, stripe);
                } else {
                    return new HorizontalMetadataMediumListRow(headerItem, objectAdapter, stripe);
                }
            } else {
                if (stripe.style.posterScaling == 32){
                    return new HorizontalNoMetadataSmallListRow(headerItem, objectAdapter, stripe);
                } else if (stripe.style.posterScaling == 128) {
                    return new HorizontalNoMetadataLargeListRow(headerItem, objectAdapter, stripe);
                } else {
                    return new HorizontalNoMetadataMediumListRow(headerItem, objectAdapter, stripe);
                }
            }
        } else if (stripe.style.itemStyle == 4) {
            if (stripe.style.isMetadataVisible() || stripe.style.isMetadataVisibleOnFocus()) {
                if (stripe.style.posterScaling == 32){
                    return new SquareMetadataSmallListRow(headerItem, objectAdapter, stripe);
                } else if (stripe.style.posterScaling == 128) {
                    return new SquareMetadataLargeListRow(headerItem, objectAdapter, stripe);
                } else {
                    return new SquareMetadataMediumListRow(headerItem, objectAdapter, stripe);
                }
            } else {
                if (stripe.style.posterScaling == 32){
                    return new SquareNoMetadataSmallListRow(headerItem, objectAdapter, stripe);
                } else if (stripe.style.posterScaling == 128) {
                    return new SquareNoMetadataLargeListRow(headerItem, objectAdapter, stripe);
                } else {
                    return new SquareNoMetadataMediumListRow(headerItem, objectAdapter, stripe);
                }
            }
        } else {
            if (stripe.style.isMetadataVisible() || stripe.style.isMetadataVisibleOnFocus()) {
                if (stripe.style.posterScaling == 32) {
                    return new VerticalMetadataSmallListRow(headerItem, objectAdapter, stripe);
                } else if (stripe.style.posterScaling == 128) {
                    return new VerticalMetadataLargeListRow(headerItem, objectAdapter, stripe);
                } else {
                    return new VerticalMetadataMediumListRow(headerItem, objectAdapter, stripe);
                }
            } else {
                if (stripe.style.posterScaling == 32) {
                    return new VerticalNoMetadataSmallListRow(headerItem, objectAdapter, stripe);
                } else if (stripe.style.posterScaling == 128) {
                    return new VerticalNoMetadataLargeListRow(headerItem, objectAdapter, stripe);
                } else {
                    return new VerticalNoMetadataMediumListRow(headerItem, objectAdapter, stripe);
                }
            }
        }
    }

    private static boolean isQuotaRowStripe(Stripe stripe) {
        return stripe.category instanceof NdvrQuotaParent;
    }

    /**
     * Row presenter for the regular stripe rows: it wraps view holders as StripeRowViewHolder,
     * stores each row's stripe on bind, reports the stripe to the pager and sets grid spacing from
     * the poster scaling. On parent bind it pulls a row up under the shadow of a superhero row
     * just above it.
     */
    static class StripeListRowPresenter extends CustomListRowPresenter {
        final List<Stripe> allStripes;
        final PagerPromise<List<Stripe>> parentObjects;
        final RowsAdapterProvider rowsAdapterProvider;
        private int superheroBottomShadowHeight;

        StripeListRowPresenter(int i, int j, List<Stripe> allStripes, PagerPromise<List<Stripe>> parentObjects, RowsAdapterProvider rowsAdapterProvider, boolean isZoomEnabled) {
            super(i, j, isZoomEnabled);
            this.allStripes = allStripes;
            this.parentObjects = parentObjects;
            this.rowsAdapterProvider = rowsAdapterProvider;
            // Read once from the application resources when the presenter is built.
            superheroBottomShadowHeight = AndroidTvApp.getInstance().getResources().getDimensionPixelSize(R.dimen.superhero_gradient_mirror_height);
        }

        @Override
        protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent) {
            // Reuses the views built by the superclass so later casts to StripeRowViewHolder
            // succeed.
            ListRowPresenter.ViewHolder viewHolder = (ListRowPresenter.ViewHolder)super.createRowViewHolder(parent);
            return new StripeRowViewHolder(viewHolder.view, viewHolder.getGridView(), this);
        }

        @Override
        protected void onBindRowViewHolder(RowPresenter.ViewHolder vh, Object item) {
            super.onBindRowViewHolder(vh, item);
            // Every row class registered with these presenters extends StripeSourcedListRow, which
            // makes this cast hold.
            Stripe stripe = ((StripeSourcedListRow) item).getStripe();
            StripeRowViewHolder stripeViewHolder = (StripeRowViewHolder) vh;
            stripeViewHolder.setStripe(stripe);
            if (parentObjects != null) {
                parentObjects.itemHit(stripe);
            }
            Resources resources = stripeViewHolder
                    .getGridView()
                    .getContext()
                    .getResources();
            // The spacing value is in dp and is converted to pixels for the grid.
            int horizontalSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    StripeStyle.getHorizontalSpacing(stripe.style.posterScaling), resources.getDisplayMetrics());
            stripeViewHolder.getGridView().setHorizontalSpacing(horizontalSpacing);
        }

        /**
         * The top margin is reset to 0 on each bind because row views are recycled; it becomes
         * minus the shadow height, for example -40 px for a 40 px shadow, only when the row just
         * above in the rows adapter is a superhero row.
         */
        @Override
        public void onBindParentViewHolder(Presenter.ViewHolder vh, Object item) {
            super.onBindParentViewHolder(vh, item);
            Object previousRow = null;
            RowsAdapterProvider rowsAdapterProvider = this.rowsAdapterProvider;
            ObjectAdapter objectAdapter;
            int currentIndex;
            if (rowsAdapterProvider != null && (objectAdapter = rowsAdapterProvider.getRowsAdapter()) != null
                    && (currentIndex = findAdapterIndex(objectAdapter, item)) >= 1) {
                previousRow = objectAdapter.get(currentIndex - 1);
            }
            ViewGroup.LayoutParams layoutParams = vh.view.getLayoutParams();
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                marginLayoutParams.topMargin = 0;
                if (previousRow instanceof SuperheroSourcedListRow) {
                    marginLayoutParams.topMargin = -superheroBottomShadowHeight;
                }
            }
        }

        /**
         * Searches by identity, not equals, and returns -1 when absent; the caller needs an index
         * of at least 1 to have a row above.
         */
        private int findAdapterIndex(ObjectAdapter adapter, Object object) {
            int count = adapter.size();
            for (int i = 0; i < count; i++) {
                if (adapter.get(i) == object) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * Carries the stripe of the bound row so click and analytics code can find it from the view
     * holder.
     */
    static class StripeRowViewHolder extends ListRowPresenter.ViewHolder {
        protected Stripe stripe;

        StripeRowViewHolder(View view, HorizontalGridView gridView, ListRowPresenter rowPresenter) {
            super(view, gridView, rowPresenter);
        }

        void setStripe(Stripe stripe) {
            this.stripe = stripe;
        }

        public Stripe getStripe() {
            return stripe;
        }
    }

    /**
     * The size and layout row classes add no behaviour; their distinct types let the
     * ClassPresenterSelector choose a presenter with the matching row height.
     */
    private static class HorizontalMetadataSmallListRow extends StripeSourcedListRow {
        HorizontalMetadataSmallListRow(HeaderItem headerItem, ObjectAdapter objectAdapter, Stripe stripe) {
            super(headerItem, objectAdapter, stripe);
        }
    }
    private static class HorizontalNoMetadataSmallListRow extends StripeSourcedListRow {
        HorizontalNoMetadataSmallListRow(HeaderItem headerItem, ObjectAdapter objectAdapter, Stripe stripe) {
            super(headerItem, objectAdapter, stripe);
        }
    }
    private static class HorizontalMetadataMediumListRow extends StripeSourcedListRow {
        HorizontalMetadataMediumListRow(HeaderItem headerItem, ObjectAdapter objectAdapter, Stripe stripe) {
            super(headerItem, objectAdapter, stripe);
        }
    }
    private static class HorizontalNoMetadataMediumListRow extends StripeSourcedListRow {
        HorizontalNoMetadataMediumListRow(HeaderItem headerItem, ObjectAdapter objectAdapter, Stripe stripe) {
            super(headerItem, objectAdapter, stripe);
        }
    }
    private static class HorizontalMetadataLargeListRow extends StripeSourcedListRow {
        HorizontalMetadataLargeListRow(HeaderItem headerItem, ObjectAdapter objectAdapter, Stripe stripe) {
            super(headerItem, objectAdapter, stripe);
        }
    }
    private static class HorizontalNoMetadataLargeListRow extends StripeSourcedListRow {
        HorizontalNoMetadataLargeListRow(HeaderItem headerItem, ObjectAdapter objectAdapter, Stripe stripe) {
            super(headerItem, objectAdapter, stripe);
        }
    }
    private static class VerticalMetadataSmallListRow extends StripeSourcedListRow {
        VerticalMetadataSmallListRow(HeaderItem headerItem, ObjectAdapter objectAdapter, Stripe stripe) {
            super(headerItem, objectAdapter, stripe);
        }
    }
    private static class VerticalNoMetadataSmallListRow extends StripeSourcedListRow {
        VerticalNoMetadataSmallListRow(HeaderItem headerItem, ObjectAdapter objectAdapter, Stripe stripe) {
            super(headerItem, objectAdapter, stripe);
        }
    }
    private static class VerticalMetadataMediumListRow extends StripeSourcedListRow {
        VerticalMetadataMediumListRow(HeaderItem headerItem, ObjectAdapter objectAdapter, Stripe stripe) {
            super(headerItem, objectAdapter, stripe);
        }
    }
    private static class VerticalNoMetadataMediumListRow extends StripeSourcedListRow {
        VerticalNoMetadataMediumListRow(HeaderItem headerItem, ObjectAdapter objectAdapter, Stripe stripe) {
            super(headerItem, objectAdapter, stripe);
        }
    }
    private static class VerticalMetadataLargeListRow extends StripeSourcedListRow {
        VerticalMetadataLargeListRow(HeaderItem headerItem, ObjectAdapter objectAdapter, Stripe stripe) {
            super(headerItem, objectAdapter, stripe);
        }
    }
    private static class VerticalNoMetadataLargeListRow extends StripeSourcedListRow {
        VerticalNoMetadataLargeListRow(HeaderItem headerItem, ObjectAdapter objectAdapter, Stripe stripe) {
            super(headerItem, objectAdapter, stripe);
        }
    }
    private static class SquareMetadataSmallListRow extends StripeSourcedListRow {
        SquareMetadataSmallListRow(HeaderItem headerItem, ObjectAdapter objectAdapter, Stripe stripe) {
            super(headerItem, objectAdapter, stripe);
        }
    }
    private static class SquareNoMetadataSmallListRow extends StripeSourcedListRow {
        SquareNoMetadataSmallListRow(HeaderItem headerItem, ObjectAdapter objectAdapter, Stripe stripe) {
            super(headerItem, objectAdapter, stripe);
        }
    }
    private static class SquareMetadataMediumListRow extends StripeSourcedListRow {
        SquareMetadataMediumListRow(HeaderItem headerItem, ObjectAdapter objectAdapter, Stripe stripe) {
            super(headerItem, objectAdapter, stripe);
        }
    }
    private static class SquareNoMetadataMediumListRow extends StripeSourcedListRow {
        SquareNoMetadataMediumListRow(HeaderItem headerItem, ObjectAdapter objectAdapter, Stripe stripe) {
            super(headerItem, objectAdapter, stripe);
        }
    }
    private static class SquareMetadataLargeListRow extends StripeSourcedListRow {
        SquareMetadataLargeListRow(HeaderItem headerItem, ObjectAdapter objectAdapter, Stripe stripe) {
            super(headerItem, objectAdapter, stripe);
        }
    }
    private static class SquareNoMetadataLargeListRow extends StripeSourcedListRow {
        SquareNoMetadataLargeListRow(HeaderItem headerItem, ObjectAdapter objectAdapter, Stripe stripe) {
            super(headerItem, objectAdapter, stripe);
        }
    }

    /**
     * Extends SuperheroSourcedListRow, so instanceof checks for superhero rows, as in drawing
     * order and shadow margins, also match it.
     */
    private static class FirstPositionSuperheroSourcedListRow extends VodStorefrontFragment.SuperheroSourcedListRow {
        FirstPositionSuperheroSourcedListRow(ObjectAdapter objectAdapter, Stripe stripe) {
            super(objectAdapter, stripe);
        }
    }

    /**
     * Public because other code checks rows against it with instanceof.
     */
    public static class SuperheroSourcedListRow extends StripeSourcedListRow {
        SuperheroSourcedListRow(ObjectAdapter objectAdapter, Stripe stripe) {
            super(objectAdapter, stripe);
        }
        public SuperheroSourcedListRow(HeaderItem headerItem, ObjectAdapter objectAdapter, Stripe stripe) {
            super(headerItem, objectAdapter, stripe);
        }
    }
    private static class AdvertisingListRow extends StripeSourcedListRow {
        AdvertisingListRow(HeaderItem headerItem, ObjectAdapter objectAdapter, Stripe stripe) {
            super(headerItem, objectAdapter, stripe);
        }
    }

    /**
     * With row scaling off, only expanding is passed on, so rows never collapse.
     */
    @Override
    public void setExpand(boolean expand) {
        if (rowScalingEnabled || expand) {
            super.setExpand(expand);
        }
    }

    /**
     * Drops subscriptions and a pending spinner while getView() still returns the view, before
     * super tears it down.
     */
    @Override
    public void onDestroyView() {
        hopes.drop();
        getView().removeCallbacks(mShowLoadingRunnable);
        SuperheroListRowPresenter.SUPERHERO_HANDLER.clear();
        super.onDestroyView();
    }

    /**
     * Gives the activity back its default alignment, which createCardRow may have changed.
     */
    @Override
    public void onDestroy() {
        setMainFragmentAlignment(mainFragmentAlignmentDefault);
        super.onDestroy();
    }

    /**
     * Hosts other than SingleActivity are ignored.
     */
    private void setMainFragmentAlignment(int alignment) {
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity instanceof SingleActivity) {
            ((SingleActivity) fragmentActivity).setMainFragmentCustomAlignment(alignment);
        }
    }

    private void clearMainFragmentTitle(String title) {
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity instanceof SingleActivity) {
            ((SingleActivity) fragmentActivity).setMainFragmentCustomTitle(title);
        }
    }

    /**
     * Both view getters return null once the fragment has no view, and callers check for that.
     */
    private View getNoResultsView() {
        View view = getView();
        return view != null ? view.findViewById(R.id.no_content) : null;
    }

    private View getLoadingView() {
        View view = getView();
        return (view != null ? view.findViewById(R.id.loading_progress) : null);
    }

    /**
     * Answers presenters through RowsAdapterProvider; null until initAdapter has run.
     */
    @Override
    public ObjectAdapter getRowsAdapter() {
        return getAdapter();
    }
    public void openPage(NavigationPage page, String title, int fragmentType) {
        openStripes(page.getStripes(), title, page.id, fragmentType, false, 0);
    }

    /**
     * With the same stripes and rows already built, it only refreshes the pager at CRITICAL
     * priority. Otherwise, on a new page id it snapshots the current page unless returning from
     * the back stack, updates the arguments and clears the rows. It then stops the old stripe
     * promises, refills allStripes in place, resets the pager, rebuilds allRows and, for a
     * selected row above 0, selects it after the next delivery.
     */
    private void openStripes(final List<Stripe> stripes, String title, String pageId, int fragmentType, boolean returningFromBackStack, int selectedRow) {
        boolean isAdapterEmpty = allRows.isEmpty();
        // List.equals compares element by element, so a fresh list holding the same stripes counts
        // as the same page.
        if (allStripes.equals(stripes) && !isAdapterEmpty) {
            parentObjects.refresh(Pipeline.Priority.CRITICAL);
            return;
        }

        Bundle arguments = getArguments();
        String currentTitle = arguments.getString(ARG_PAGE_TITLE);
        String currentPageId = arguments.getString(ARG_PAGE_ID);
        // A null page id, or the current one, never pushes a snapshot or clears the rows.
        if (pageId != null && !pageId.equals(currentPageId)) {
            if (!returningFromBackStack) {
                arguments.putInt(ARG_SELECTED_ROW, getSelectedPosition());
                // Both the stripe list and the Bundle are copied, so the in-place edits below do
                // not alter the saved entry.
                pageStack.push(new PageEntry(new ArrayList<>(allStripes), new Bundle(arguments)));
            }

            arguments.putString(ARG_PAGE_ID, pageId);
            arguments.putInt(ARG_FRAGMENT_TYPE, fragmentType);
            arguments.putString(ARG_PAGE_TITLE, title);
            setArguments(arguments);
            mSelectedItemId = null;
            setSelectedPosition(0);
            mRowsAdapter.clear();
        }
        // currentTitle was read before the arguments were updated, so this compares the old title
        // with the new one.
        if (!currentTitle.equals(title)) {
            clearMainFragmentTitle(title);
        }
        setMainFragmentAlignment(mainFragmentAlignmentDefault);

        // With rows already built, old paging promises are cancelled and unsubscribed so their
        // late results cannot reach the new rows.
        if (!isAdapterEmpty) {
            for (Stripe stripe : allStripes) {
                stripe.getPagingPromise().cancel();
                stripe.getPagingPromise().unsubscribe(this);
            }
            parentObjects.cancel();

            // Clears keys past the new stripe count; for example 8 old stripes and 5 new clear
            // keys 5, 6 and 7, while lower keys are set or cleared again by the new stripe
            // callbacks.
            if (stripes != allStripes) {
                for (int i = stripes.size(); i < allStripes.size(); i++) {
                    mRowsAdapter.clear(i);
                }
                allStripes.clear();
                allStripes.addAll(stripes);
            }
            // Forgetting the cached result and poking make the pager deliver a fresh list to
            // mCallback, which is already subscribed.
            parentObjects.forgetResult(Promise.Amnesia.FULL);
            parentObjects.poke();

            // Emptied before createRows appends the rows for the new stripes.
            allRows.clear();
        } else {
            // Reached only while allRows is empty, on the first open, so mCallback is subscribed
            // once.
            hopes.hold(parentObjects).subscribeRecurring(mCallback);
        }

        createRows();

        // restore the selected row once the stripes have arrived
        if (selectedRow > 0) {
            hopes.hold(parentObjects).subscribe(new Promise.AbstractCallback<List<Stripe>>() {
                @Override
                protected void onArrival(List<Stripe> stripes) {
                    ItvLog.d(TAG, "openStripes setSelectedPosition, selectedRow" + selectedRow);
                    setSelectedPosition(selectedRow, false);
                }

                @Override
                protected void onError(Exception e) {
                }
            });
        }
    }

    /**
     * Pops the last page and reopens it flagged as returning, so nothing new is pushed; false with
     * an empty stack lets the caller handle the back key.
     */
    @Override
    public boolean handleBackKey() {
        if (!pageStack.isEmpty()) {
            PageEntry entry = pageStack.pop();
            openStripes(entry.allStripes,
                    entry.arguments.getString(ARG_PAGE_TITLE),
                    entry.arguments.getString(ARG_PAGE_ID),
                    entry.arguments.getInt(ARG_FRAGMENT_TYPE),
                    true,
                    entry.arguments.getInt(ARG_SELECTED_ROW));
            return true;
        }
        return false;
    }

    /**
     * Snapshot of a page: its stripe list and its arguments, including title, id, type and
     * selected row.
     */
    private static class PageEntry {
        final List<Stripe> allStripes;
        final Bundle arguments;

        PageEntry(List<Stripe> allStripes, Bundle arguments) {
            this.allStripes = allStripes;
            this.arguments = arguments;
        }
    }

    /**
     * Only quota rows are updated, and only when the presenter reports that the quota pair needs
     * an update.
     */
    private void updateQuota(SourcedListRow listRow) {
        if (listRow instanceof QuotaRow) {
            QuotaRowPresenter rowPresenter = getQuotaRowPresenter();
            QuotaRow quotaRow = (QuotaRow) listRow;
            Pair<Long, Long> quotaPair = quotaRow.getQuotaPair();
            if (rowPresenter != null && rowPresenter.isUpdateRequired(quotaPair)) {
                rowPresenter.update(quotaPair, quotaRow.isAllowFocus());
            }
        }
    }

    /**
     * Returns the first QuotaRowPresenter registered in the selector, or null when the adapter is
     * missing or empty.
     */
    private QuotaRowPresenter getQuotaRowPresenter() {
        if (mRowsAdapter != null && mRowsAdapter.size() > 0) {
            for (Presenter presenter: mRowsAdapter.getPresenterSelector().getPresenters()) {
                if (presenter instanceof QuotaRowPresenter) {
                    return (QuotaRowPresenter) presenter;
                }
            }
        }
        return null;
    }

    /**
     * Source-only retention: the annotation serves lint checks and is gone after compilation.
     */
    @IntDef({VOD_STOREFRONT, RECOMMENDATIONS, RECORDING})
    @Retention(RetentionPolicy.SOURCE)
    @interface StripeFragmentType {}

    /**
     * Single marker item added to an empty favorites stripe so EmptyWatchListPresenter draws the
     * placeholder.
     */
    public static class WatchListEmptyRow {
        static WatchListEmptyRow INSTANCE = new WatchListEmptyRow();

        private WatchListEmptyRow() {
        }
    }

    /**
     * Inner class because it sizes its card with the fragment's getWatchListCardHeightDimension.
     * The placeholder is a vertical layout as wide as the display and as tall as a header card,
     * holding an icon, a title and a description whose text sizes scale with that height.
     */
    public class EmptyWatchListPresenter extends Presenter {
        private int cardHeight;


        public EmptyWatchListPresenter(Stripe stripe) {
            this.cardHeight =  getWatchListCardHeightDimension(stripe);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            TextView badge = new TextView(parent.getContext());
            TextView title = new TextView(parent.getContext());
            TextView description = new TextView(parent.getContext());
            LinearLayout content = new LinearLayout(parent.getContext());
            // A NullPointerException while building is printed and the partly built layout is
            // still returned.
            try {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                WindowManager mWindowManager = (WindowManager) parent.getContext().getSystemService(Context.WINDOW_SERVICE);
                mWindowManager.getDefaultDisplay().getMetrics(displayMetrics);
                int width = displayMetrics.widthPixels;
                LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(width, this.cardHeight);
                contentParams.gravity = (Gravity.CENTER);
                content.setLayoutParams(contentParams);
                content.setOrientation(LinearLayout.VERTICAL);
                content.setGravity(Gravity.CENTER);

                ViewGroup.LayoutParams itemParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                badge.setLayoutParams(itemParams);
                badge.setGravity(Gravity.CENTER);
                // setTextSize takes scaled pixels; a 264 px card gives a badge of 30, a title of
                // 15 and a description of 11.
                badge.setTextSize(getBadgeSize(cardHeight));
                badge.setPadding(8, 8, 8, 16);
                badge.setTypeface(TextDrawable.getIcoFont(parent.getContext()));
                // Glyph from the icon font set on the line above.
                badge.setText("\ue9e4");
                content.addView(badge);

                title.setLayoutParams(itemParams);
                title.setGravity(Gravity.CENTER);
                title.setTextSize(getTitleSize(cardHeight));
                title.setTypeface(null, Typeface.BOLD);
                title.setText(R.string.watch_list_empty_title);
                title.setTextColor(parent.getContext().getResources().getColor(R.color.gray_10));
                content.addView(title);

                description.setLayoutParams(itemParams);
                description.setGravity(Gravity.CENTER);
                description.setTextSize(getDescriptionSize(cardHeight));
                description.setText(R.string.watch_list_empty_description);
                description.setTextColor(parent.getContext().getResources().getColor(R.color.gray_40));
                content.addView(description);
            } catch(NullPointerException e) {
                e.printStackTrace();
            }

            return new ViewHolder(content);
        }

        /**
         * Nothing to bind: every placeholder shows the same fixed content.
         */
        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {

        }

        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {

        }

    }

    /**
     * Each size divides the card height by a fixed ratio and truncates toward zero, so the badge
     * is the largest of the three texts and the description the smallest.
     */
    private int getBadgeSize(int cardHeight) {

        return  (int) ((double) cardHeight / 8.8);

    }
    private int getDescriptionSize(int cardHeight) {

        return  (int) ((double) cardHeight / 22.8);

    }
    private int getTitleSize(int cardHeight) {

        return  (int) ((double) cardHeight / 16.8);

    }

}
