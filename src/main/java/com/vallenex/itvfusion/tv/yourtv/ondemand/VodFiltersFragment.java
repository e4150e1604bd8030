/*
 * Shows a paged grid of catalog items for one Stripe and, when the stripe's category is a filter
 * stripe, adds a filter orb, a strip of applied-filter chips and a child FiltersFragment. Data
 * flows one way: getPagerPromise builds a PagerPromise, loadData subscribes to it, each result
 * replaces mItems and the applied filters, and syncAdapter pushes mItems into mAdapter once
 * scrolling has stopped. The appliedFilters list is a single instance shared with the chip
 * adapter, the filter page factory and FiltersFragment, so it is changed in place and a pager
 * refresh follows each change. setupRowAdapter runs from onAttach and creates mAdapter only after
 * the session's ManagerHolder arrives, while onViewCreated waits for that same promise before
 * loadData. Whether the child tagged "FiltersFragment" is present decides focus movement, back-key
 * handling and whether the title may show.
 */
package com.vallenex.itvfusion.tv.yourtv.ondemand;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.leanback.widget.LeanbackGridAccess;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.PagerPromise;
import com.vallenex.android.analytics.AnalyticsEventListenerImpl;
import com.vallenex.android.analytics.ContentSelectedObject;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.backoffice.configurables.StripeItemParent;
import com.vallenex.android.backoffice.configurables.StripeStyle;
import com.vallenex.android.backoffice.vod.VodFilterItem;
import com.vallenex.android.backoffice.vod.VodFilterResult;
import com.vallenex.android.backoffice.vod.VodStorefrontManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Refreshable;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.Pipeline;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.CustomObjectAdapter;
import com.vallenex.itvfusion.tv.yourtv.GridFragment;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.RegularStripeAssetViewPresenter;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.StripeOnItemViewClickListener;
import com.vallenex.itvfusion.tv.yourtv.shared.BaseTvActivity;
import com.vallenex.itvfusion.tv.yourtv.widget.BadgeTitleView;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own selection listener to report positions to the pager, as a Refreshable for
 * outside refresh requests, and as the click listener for the applied-filter chips.
 */
public class VodFiltersFragment extends GridFragment implements OnItemViewSelectedListener,
        Refreshable, OnFilterClickListener {

    public static final String TAG = "VodFiltersFragment";
    public static final int THEME = R.style.GridTheme;
    /**
     * Used both as the page type in ContentSelectedObject and as the prefix of the analytics
     * screen name and page name, joined to a title with "_".
     */
    public static final String PAGE_TYPE_GOP = "GOP";
    private static final int ANIM_SCALE_UP = 0;
    private static final int ANIM_SCALE_DOWN = 1;
    private static final int SCALE_ANIM_DURATION_MS = 100;
    private static final float SCALE_ANIM_PIVOT_CENTER = 0.5f;
    private static final float ORB_SCALE_NORMAL = 1.0f;
    private static final float ORB_SCALE_SCALED = 1.2f;
    /**
     * Passed as the focus zoom factor of the VerticalGridPresenter built in onCreate.
     */
    private static final int ZOOM_FACTOR = 3;

    private FrameLayout filterBtnParent;
    private FiltersFragment filtersFragment;

    private HorizontalGridView appliedFiltersGridView;
    /**
     * Every promise this fragment subscribes to is held here; onDestroyView drops them so no
     * callback runs against a destroyed view.
     */
    private final Promise.Holder hopes = new Promise.Holder(Promise.Fragile.from(this));
    private PagerPromise<VodFilterResult> pagerPromise;
    private boolean isScrolling;
    /**
     * This one list object is handed to vodFilterItemRecyclerAdapter below, to the filter page
     * factory and to FiltersFragment, so it is only ever cleared and refilled, never reassigned.
     */
    private List<VodFilterItem> appliedFilters = new ArrayList<>();
    private boolean showTitle = true;
    /**
     * Filters defined by the stripe itself; filled on the first getPagerPromise call in the filter
     * model and compared in setTitle to decide which title to show.
     */
    protected List<VodFilterItem> predefinedItems = null;
    private List<CommonInfo> mItems;
    private boolean isRtl;
    /**
     * Set the first time syncAdapter moves focus into the grid, so later data updates do not pull
     * focus back from wherever the user has moved it.
     */
    private boolean initialFocusOnVodsFlag;
    private CustomObjectAdapter mAdapter;
    private TextView mNoContentAvailableTv;
    private BroadcastReceiver parentalChangeReceiver;
    private BadgeTitleView mTitleView;
    private BrowseFrameLayout mGridFrame;
    private ManagerHolder managers;
    /**
     * Built with the appliedFilters field itself, so it sees the same list the rest of the
     * fragment changes.
     */
    private VodFilterItemRecyclerAdapter vodFilterItemRecyclerAdapter = new VodFilterItemRecyclerAdapter(appliedFilters, this);
    /**
     * Stays -1 until the first VodFilterResult arrives; it is reported as the total count in
     * ContentSelectedObject.
     */
    private int matchingVodCount = -1;

    private Stripe stripe;

    /**
     * The stripe is kept only in a field, not in the arguments Bundle; nearly every method reads
     * stripe, so the fragment must be made through this method.
     */
    public static VodFiltersFragment newInstance(Stripe stripe) {
        VodFiltersFragment fragment = new VodFiltersFragment();
        fragment.stripe = stripe;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the grid and title styles resolve against it.
        getActivity().setTheme(THEME);

        super.onCreate(savedInstanceState);

        mItems = new ArrayList<>();

        final VerticalGridPresenter gridPresenter;

        gridPresenter = new VerticalGridPresenter(ZOOM_FACTOR, false);

        // Column count comes from StripeStyle: superhero stripes always use the arguments (1, 64),
        // other stripes use their own item style and poster scaling, and a missing stripe falls
        // back to (2, 64).
        if(stripe != null) {
            if (stripe.style.isSuperhero())
                gridPresenter.setNumberOfColumns(StripeStyle
                        .getNumColumns(1, 64));
            else
                gridPresenter.setNumberOfColumns(StripeStyle.getNumColumns(stripe.style.itemStyle, stripe.style.posterScaling));
        } else {
            //Default column number
            gridPresenter.setNumberOfColumns(StripeStyle.getNumColumns(2, 64));
        }
        //Disable shadows
        gridPresenter.setShadowEnabled(false);
        // The presenter must be set here, before the view is created, since getPagerPromise later
        // reads its column count.
        setGridPresenter(gridPresenter);

        //Refreshing the content when parental lock is turned on
        parentalChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the parental-change action is handled; a missing PARENTAL_LOCKED extra
                // counts as locked, so the pager is asked to refresh.
                if ("com.vallenex.itvfusion.tv.yourtv.PARENTAL_CHANGE".equals(intent.getAction())) {
                    boolean status = intent.getBooleanExtra("PARENTAL_LOCKED", true);

                    //Parental is on
                    if (status) {
                        pagerPromise.checkRefresh();
                    }
                }
            }
        };
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Listeners are set and the adapter promise subscribed as soon as the fragment attaches,
        // so both are in place before the grid view is built.
        setupRowAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The theme is applied again right before inflation, since the activity may have switched
        // themes after onCreate.
        getActivity().setTheme(THEME);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read once here; addFiltersContainer and updateTitleContainerPadding use it to mirror
        // their start and end paddings.
        isRtl = view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        final ViewGroup root = (ViewGroup) getView();

        // The title view has to be installed before browse_title_group is looked up a few lines
        // below.
        installTitleView(inflater, root, savedInstanceState);

        mGridFrame = view.findViewById(R.id.grid_frame);

        //Adjusting the title according to the design
        int gopTitleAdditionalPadding	=	getContext().getResources().getDimensionPixelSize(R.dimen
                .gop_card_title_height);
        // When the title height dimension is non-zero, the grid is pushed down by that much here
        // and its top padding is later set to minus that value, so the first row keeps its place
        // while the grid starts lower.
        if (gopTitleAdditionalPadding != 0)
        {
            FrameLayout.LayoutParams gridLayoutParams	=	(FrameLayout.LayoutParams) getGridView().getLayoutParams();
            gridLayoutParams.setMargins(gridLayoutParams.leftMargin, gridLayoutParams.topMargin + gopTitleAdditionalPadding,
                    gridLayoutParams.rightMargin, gridLayoutParams.bottomMargin);
        }

        mTitleView = view.findViewById(R.id.browse_title_group);
        mNoContentAvailableTv = view.findViewById(R.id.vods_no_content_tv);

        setupDpadNavigation();

        // The plain title is hidden in the filter model, where the orb and chip strip take its
        // place.
        mTitleView.showTitle(!isFilterModel());

        getGridView().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // isScrolling makes syncAdapter hold back adapter updates during a scroll; when
                // the state returns to idle, this call applies the pending mItems.
                isScrolling = (newState != RecyclerView.SCROLL_STATE_IDLE);
                syncAdapter(false);
            }
        });

        // Spacing follows the stripe's poster scaling, converted from dp to pixels, and is used
        // for both axes.
        int itemSpace = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                StripeStyle.getHorizontalSpacing(stripe.style.posterScaling), getResources().getDisplayMetrics());
        getGridView().setHorizontalSpacing(itemSpace);
        getGridView().setVerticalSpacing(itemSpace);
        if (gopTitleAdditionalPadding != 0)
        {
            getGridView().setPadding(getGridView().getPaddingLeft(), -gopTitleAdditionalPadding,
                    getGridView().getPaddingRight(), getGridView().getPaddingBottom());
        }

        // The orb goes in first because addFilterButton inserts it at index 1 of the title view,
        // while the chip container is appended after it.
        if(isFilterModel()) {
            addFilterButton();
            addFiltersContainer();
            updateTitleContainerPadding(true);
        }

        //Making sure that a ManagerHolder is present
        hopes.hold(ItvSession.getInstance().home()).subscribe(new Promise.UICallback<ManagerHolder>(this) {
            @Override
            protected void onArrival(ManagerHolder managers) {
                loadData();
            }

            @Override
            protected void onError(Exception e) {

            }
        });
        setTitle();

        // A restored selection below the first row hides the title, just as scrolling past the
        // first row would.
        if (getGridView().getSelectedPosition() >= StripeStyle
                .getNumColumns(stripe.style.itemStyle, stripe.style.posterScaling)) {
            mTitleView.setVisibility(View.INVISIBLE);
        }
        // 10dp is added on top of the current top padding, which may already be negative; for
        // example, a 40px title height on a 2x screen gives -40 + 20 = -20px.
        final int titleAdditionalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                10,
                getResources().getDisplayMetrics());
        getGridView().setPadding(getGridView().getPaddingLeft(),
                getGridView().getPaddingTop()+titleAdditionalPadding, getGridView().getPaddingRight(),
                getGridView().getPaddingBottom());

        getGridView().setItemAnimator(null); // leanback's grid always runs predictive animations: no item animations
        // The grid lays out an extra card height of items beyond the visible area.
        getGridView().setExtraLayoutSpace(getResources().getDimensionPixelSize(R.dimen.default_image_card_height));
    }

    /**
     * Subscribes for every result the pager produces, including those after checkRefresh or
     * refresh, and not only the first page.
     */
    private void loadData()
    {
        hopes.hold(getPagerPromise()).subscribeRecurring(new Promise.UICallback<VodFilterResult>(this)
        {
            @Override
            protected void onArrival(VodFilterResult vodFilterResult)
            {
                //Getting the promise data
                mItems = vodFilterResult.getFilteredVodList();
                matchingVodCount = vodFilterResult.getMatchingVodCount();
                //Updating the filters title
                setAppliedFilters(vodFilterResult.getActiveVodFilters());

                // A short first page starts at the leading edge, and anything else is centered;
                // for example, with 5 columns and 3 items on page 0 the grid gets START | TOP.
                final FrameLayout.LayoutParams gridLayoutParam = (FrameLayout.LayoutParams) getGridViewHolder().view
                        .getLayoutParams();
                //Adjusting the gravity according to the content
                if (pagerPromise.getRequestedPageNumber() == 0 && mItems.size() < StripeStyle
                    .getNumColumns(stripe.style.itemStyle, stripe.style.posterScaling)) {
                    // Align top start
                    gridLayoutParam.gravity = Gravity.START | Gravity.TOP;
                } else
                {
                    // Align top center
                    gridLayoutParam.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                }
                // The reset flag is passed only while the pager's requested page is 0, so loading
                // later pages uses the plain replaceAll.
                syncAdapter(pagerPromise != null && pagerPromise.getRequestedPageNumber() == 0);
            }

            @Override
            protected void onError(Exception e)
            {

            }
        });
    }

    /**
     * If the stripe defines filters and the user removed any of them, the generic all-titles
     * string is shown; otherwise the stripe header title is used, and with no header the title
     * stays unchanged.
     */
    private void setTitle() {
        if(predefinedItems != null && !appliedFilters.containsAll(predefinedItems))
            setTitle(getActivity().getResources().getString(R.string.filters_all_titles));
        else {
            if(stripe.header != null)
                setTitle(stripe.header.getTitle());
        }
    }

    private ItvParentObject getParentCategory(){
        return stripe.category;
    }

    /**
     * The filter UI and the filter page factory are chosen only by the runtime type of the
     * stripe's category.
     */
    private boolean isFilterModel() {
        return getParentCategory() instanceof VodStorefrontManager.VodStorefrontFilterStripe;
    }

    /**
     * Builds the orb in code: a focusable circle frame holding the icon and a small indicator at
     * the bottom end corner that stays hidden until showActiveFiltersIndic turns it on.
     */
    private void addFilterButton(){
        FrameLayout.LayoutParams params;

        int size =  getResources().getDimensionPixelSize(R.dimen.lb_search_orb_size);
        int indSize =  getResources().getDimensionPixelSize(R.dimen.filter_orb_indicator_size);

        //Add filter button to container view
        filterBtnParent = new FrameLayout(getActivity());
        filterBtnParent.setId(R.id.filter_orb);
        params = new FrameLayout.LayoutParams(size, size);
        params.leftMargin = 0;
        params.topMargin = getResources().getDimensionPixelSize(R.dimen.filter_orb_top_margin);
        filterBtnParent.setLayoutParams(params);
        filterBtnParent.setFocusable(true);

        //Add button background
        filterBtnParent.setBackgroundResource(R.drawable.vod_filter_btn_circle_shape);

        //Add image button
        ImageView imgView = new ImageView(getActivity());
        imgView.setId(R.id.filter_orb_icon);
        imgView.setImageBitmap(UIUtils.convertToBitmap(getActivity(), R.drawable.filters_btn_icon));
        imgView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        filterBtnParent.addView(imgView);

        //Add active indicator
        ImageView indView = new ImageView(getActivity());
        indView.setId(R.id.filter_orb_active_indicator);
        indView.setImageResource(R.drawable.filter_btn_has_active_filters_shape);
        indView.setVisibility(View.GONE);
        FrameLayout.LayoutParams indParams = new FrameLayout.LayoutParams(indSize, indSize);
        indParams.gravity = Gravity.BOTTOM | Gravity.END;
        filterBtnParent.addView(indView, indParams);

        //Add button to main frame
        mTitleView.addView(filterBtnParent, 1);

        //Add focus listener
        filterBtnParent.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    filterBtnParent.startAnimation(getScaleAnimation(ANIM_SCALE_UP));
                } else{
                    filterBtnParent.startAnimation(getScaleAnimation(ANIM_SCALE_DOWN));
                }
            }
        });

        filterBtnParent.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clicking the orb opens the filter selector as a child fragment over the grid.
                presentFiltersFragment();
            }
        });

        //Reserving space for the title
        mTitleView.setUseAdditionalTitlePadding(true);
    }

    /**
     * Builds a 32dp-high strip of applied-filter chips in the title view, started just past the
     * orb and faded at both edges.
     */
    private void addFiltersContainer(){
        int startPadd = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                10,
                getResources().getDisplayMetrics());

        int endPadd = (int) getResources().getDimension(R.dimen.safe_zone);

        int size =  getResources().getDimensionPixelSize(R.dimen.lb_search_orb_size);

        FrameLayout.LayoutParams currentFiltersContainerParams  =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                32,
                                getResources().getDisplayMetrics()));
        // The start margin clears the orb and half its width again, minus half the start padding;
        // for example, a 56px orb with 20px padding gives 56 + 28 - 10 = 74px.
        currentFiltersContainerParams.setMarginStart(size + (size / 2) -  (startPadd / 2) );
        currentFiltersContainerParams.gravity = Gravity.CENTER_VERTICAL;

        FrameLayout currentFiltersContainer = new FrameLayout(getContext());
        currentFiltersContainer.setLayoutParams(currentFiltersContainerParams);

        //Creating the horizontal scrollable grid view
        appliedFiltersGridView = new HorizontalGridView(getContext());
        appliedFiltersGridView.setId(R.id.applied_filters_grid);
        appliedFiltersGridView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // The leading side gets the 10dp padding and the trailing side the safe-zone padding,
        // swapped for right-to-left layouts.
        appliedFiltersGridView.setPadding(isRtl ? endPadd : startPadd, 0, isRtl ? startPadd :  endPadd, 0 );

        //Allowing elements to be drawn inside the padding
        appliedFiltersGridView.setClipToPadding(false);

        //Defining fading edges
        appliedFiltersGridView.setFadingLeftEdge(true);
        appliedFiltersGridView.setFadingRightEdge(true);
        appliedFiltersGridView.setFadingLeftEdgeLength(startPadd);
        appliedFiltersGridView.setFadingRightEdgeLength(startPadd);
        // Only the trailing edge's fade is offset, by the difference between the safe-zone padding
        // and the 10dp padding, since that side has the larger padding.
        if (!isRtl)
            appliedFiltersGridView.setFadingRightEdgeOffset( endPadd - startPadd);
        else
            appliedFiltersGridView.setFadingLeftEdgeOffset(endPadd - startPadd);

        appliedFiltersGridView.setHasFixedSize(true);

        int itemSpace = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                StripeStyle.getHorizontalSpacing(stripe.style.posterScaling), getResources().getDisplayMetrics());
        appliedFiltersGridView.setHorizontalSpacing(itemSpace);
        LeanbackGridAccess.setFocusOutAllowed(appliedFiltersGridView, true, true);

        //Setting the applied filters adapter
        appliedFiltersGridView.setAdapter(vodFilterItemRecyclerAdapter);

        //Adding the filters container to the parent frame layout
        currentFiltersContainer.addView(appliedFiltersGridView);
        mTitleView.addView(currentFiltersContainer);
    }

    /**
     * With useSafeZone true, only the leading side keeps the safe-zone padding (left in
     * left-to-right, right in right-to-left); with false, both sides keep it.
     */
    private void updateTitleContainerPadding(boolean useSafeZone)
    {
        final int safeZonePadding = (int) this.getResources().getDimension(R.dimen.safe_zone);
        this.mTitleView.setPadding(
                this.isRtl && useSafeZone ? 0 : safeZonePadding,
                this.mTitleView.getPaddingTop(),
                this.isRtl || !useSafeZone ? safeZonePadding : 0,
                this.mTitleView.getPaddingBottom());
    }

    /**
     * Rebuilds the chip strip from the visible filters; a pseudo filter with id "-1" is added only
     * when more than one filter is visible, so 2 visible filters give 3 chips and 1 gives just 1.
     */
    private void updateCurrentFiltersView(){
        //With more than one visible filter, add the "-1" filter to be able to clear all of them
        List<VodFilterItem> visibleFiltersList = UIUtils.removeHiddenFilters(appliedFilters, true);
        if(visibleFiltersList.size() > 1)
            visibleFiltersList.add(new VodFilterItem("-1", getString(R.string.filters_clear_all), 0));
        vodFilterItemRecyclerAdapter.setItems(visibleFiltersList);

        if (appliedFiltersGridView != null)
        {
            appliedFiltersGridView.setVisibility(visibleFiltersList.size() > 0 ? View.VISIBLE : View.GONE);
            // An empty strip is hidden and its selection reset to 0, so the next list starts at
            // its first chip.
            if(visibleFiltersList.size() == 0)
                appliedFiltersGridView.setSelectedPosition(0);
        }

    }

    private void reloadFilters() {
        if(pagerPromise != null)
            pagerPromise.checkRefresh();
    }

    @Override
    public void onFilterClicked(VodFilterItem vodFilterItem) {
        if("-1".equals(vodFilterItem.getId())){ // Clear all selected
            UIUtils.clearVisibleAppliedFilters(appliedFilters);
        } else {
            if(!appliedFilters.contains(vodFilterItem)) {
                appliedFilters.add(0, vodFilterItem);
            } else {
                // The index is taken before removal so customFilterItemSelection can tell whether
                // the removed chip was the last one.
                int oldPosition = appliedFilters.indexOf(vodFilterItem);
                appliedFilters.remove(vodFilterItem);
                customFilterItemSelection(oldPosition,appliedFilters.size());
            }
        }
        // Only the pager is refreshed here; the chip strip is rebuilt when the refreshed result
        // comes back through loadData.
        reloadFilters();//Refresh data
        setTitle();
    }

    /**
     * This function is used when a deleted item has index same with list's last index
     *
     * @see com.vallenex.itvfusion.tv.yourtv.ondemand.VodFiltersFragment#onFilterClicked(VodFilterItem)
     */
    private void customFilterItemSelection(int oldFilterItemPosition, int listSize)
    {
        // Only when the removed chip was the last one would the selection point past the end; for
        // example, removing C from [A, B, C] gives old position 2 and size 2, so the strip is
        // rebuilt and index 1 selected, and an empty list is left alone.
        if (oldFilterItemPosition == listSize && listSize>0)
        {
            updateCurrentFiltersView();
            appliedFiltersGridView.setSelectedPosition(listSize-1);
        }
    }

    /**
     * Builds a 100ms decelerating scale around the view's center, between 1.0 and 1.2 in the
     * requested direction.
     */
    private Animation getScaleAnimation(int direction){

        float startScale;
        float endScale;

        //Scale up or down
        if (direction == ANIM_SCALE_UP){
            startScale = ORB_SCALE_NORMAL;
            endScale = ORB_SCALE_SCALED;
        } else {
            startScale = ORB_SCALE_SCALED;
            endScale = ORB_SCALE_NORMAL;
        }

        Animation scaleAnim = new ScaleAnimation(startScale, endScale, startScale, endScale,
                                            Animation.RELATIVE_TO_SELF, SCALE_ANIM_PIVOT_CENTER,
                                            Animation.RELATIVE_TO_SELF, SCALE_ANIM_PIVOT_CENTER);

        scaleAnim.setFillAfter(true); //Leaves animation on smallest or biggest edge
        scaleAnim.setDuration(SCALE_ANIM_DURATION_MS);
        scaleAnim.setInterpolator(new DecelerateInterpolator());

        return scaleAnim;
    }

        @Override
    public void onResume() {
        super.onResume();
            // While the filter selector is open, the title and analytics screen are not restored;
            // the back handling in setupDpadNavigation does that when the selector closes.
            if(!isShowingFilters())
                onViewAppear();

        if (getActivity() != null) {
            ((BaseTvActivity) getActivity()).clearBackground();
            // Registered on every resume and unregistered in onPause, so the parental receiver is
            // only active while the fragment is in the foreground.
            getActivity().registerReceiver(parentalChangeReceiver,
                    new IntentFilter("com.vallenex.itvfusion.tv.yourtv.PARENTAL_CHANGE"));
        }

        // Coming back to the fragment re-checks the pager, so a change made elsewhere can reload
        // the grid.
        if (pagerPromise != null)
            pagerPromise.checkRefresh();
    }

    @Override
    public void onPause(){
        if (getActivity() != null) {
            // Must pair with the registration in onResume; both use the same getActivity null
            // guard.
            getActivity().unregisterReceiver(parentalChangeReceiver);
        }
        super.onPause();
    }

    private boolean isShowingFilters(){
        // Uses the same tag that presentFiltersFragment gives the child when it adds it.
        return getChildFragmentManager().findFragmentByTag("FiltersFragment") != null;
    }

    /**
     * Does nothing outside the filter model, where the orb is never built.
     */
    private void showActiveFiltersIndic(boolean visible){
        if(filterBtnParent != null) {
            int vis = visible ? View.VISIBLE : View.GONE;
            filterBtnParent.findViewById(R.id.filter_orb_active_indicator).setVisibility(vis);
        }
    }

    private int getColor(int color){
        return ResourcesCompat.getColor(getResources(), color, null);
    }

    /**
     * Installs the click and selection listeners right away, and builds the grid adapter once the
     * ManagerHolder is available.
     */
    private void setupRowAdapter() {
        // Set up single item tracking
        setOnItemViewClickedListener(new StripeOnItemViewClickListener((SingleActivity) getActivity()) {
            @Override
            public Stripe getStripe(Object asset, RowPresenter.ViewHolder itemViewHolder, Row row) {
                // A clicked Stripe is reported as itself; any other asset is reported against this
                // fragment's stripe.
                if (asset instanceof Stripe) return (Stripe) asset;
                return VodFiltersFragment.this.stripe;
            }

            @Override
            public ManagerHolder getManagerHolder() { return managers; }

            @Override
            public ContentSelectedObject getContentSelectedObject(Row row, Object asset, RowPresenter.ViewHolder cardViewHolder) {
                // The 1-based index is split into a row number and a position within the row; for
                // example, with 5 columns, adapter index 6 gives index 7, row ceil(7/5) = 2 and
                // position 7 - 5 = 2.
                int assetIndex = mAdapter.indexOf(asset) + 1;

                int numColumns = StripeStyle.getNumColumns(stripe.style.itemStyle,
                        stripe.style.posterScaling);
                // Get assets current page number
                int assetPageNumber = (int) Math.ceil(assetIndex / (double) (numColumns));
                // Get assets relative assetPosition
                int assetPosition = assetIndex - (assetPageNumber - 1) * numColumns;

                return new ContentSelectedObject(assetPageNumber, assetPosition,
                        PAGE_TYPE_GOP + "_" + getTitle(), PAGE_TYPE_GOP, matchingVodCount);
            }

            @Override
            public void willClick(Object asset) { /** no op */ }
        });

        setOnItemViewSelectedListener(this);

        // Without a stripe the listeners are set but no adapter is ever created.
        if (stripe == null)
            return;

        hopes.hold(ItvSession.getInstance().home()).subscribe(new Promise.UICallback<ManagerHolder>(getActivity()) {
            @Override
            protected void onArrival(ManagerHolder managers) {
                VodFiltersFragment.this.managers = managers;

                RegularStripeAssetViewPresenter regularStripePresenter =
                        new RegularStripeAssetViewPresenter(VodFiltersFragment.this.managers,
                                Promise.Fragile.from(VodFiltersFragment.this),
                                getContext(), stripe, true);
                mAdapter = new CustomObjectAdapter(regularStripePresenter);
                // Items in the app library root category are built without stable ids.
                if (getParentCategory() instanceof AppLibraryItem.AppLibraryRoot) {
                    mAdapter.setHasStableIds(false);
                }
                setAdapter(mAdapter);
            }

            @Override
            protected void onError(Exception e) {
                ItvLog.d(TAG, "Won't resume  because of error", e);
                SingleActivity activity = (SingleActivity) getActivity();
                if (activity != null) {
                    // When the ManagerHolder cannot be obtained, this fragment is popped off the
                    // activity's back stack before finishIfForbidden handles the error.
                    activity.getSupportFragmentManager().popBackStack();
                }
                UIUtils.finishIfForbidden(e, managers, getActivity());
            }
        });
    }

    /**
     * Reports the selected adapter index to the pager, whose minimum remaining items
     * getPagerPromise sets to the column count, and marks the item as the activity's focused
     * asset.
     */
    @Override
    public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                               RowPresenter.ViewHolder rowViewHolder, Row row) {
        if (item == null) {
            return;
        }
        getPagerPromise().itemHit(mAdapter.indexOf(item));
        SingleActivity activity = (SingleActivity) getActivity();
        if (activity != null) {
            activity.setFocusedAsset(item);
        }
    }

    /**
     * During a scroll, updates are skipped and the idle callback in onViewCreated calls this again
     * with reset false; the reset flag is only passed on for results of page 0.
     */
    private void syncAdapter(boolean reset) {
        if (!isScrolling) {
            if (reset) {
                mAdapter.replaceAll(mItems, true);
            } else {
                mAdapter.replaceAll(mItems);
            }

            //Moving the initial focus to the grid
            if (getGridView() != null) {
                getGridView().requestLayout();
                // Focus goes to the grid only on the first sync, and not while the filter selector
                // is open.
                if (!isShowingFilters() && !initialFocusOnVodsFlag) {
                    initialFocusOnVodsFlag = true;
                    getGridView().requestFocus();
                }
            }

        }
        // Runs even during a scroll, so the empty-state message follows mItems at once.
        showNoContentMessage(mItems.isEmpty());
    }

    private void showNoContentMessage(boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;
        mNoContentAvailableTv.setVisibility(visibility);

        // With nothing to show, focus moves to the filter orb, which is the only useful target;
        // this is skipped while the selector is open or the fragment is detached.
        if (isAdded() && isNoContentMessageVisible() && !isShowingFilters() && filterBtnParent != null) {
            filterBtnParent.requestFocus();
        }
    }

    private boolean isNoContentMessageVisible() {
        return  mNoContentAvailableTv.getVisibility() == View.VISIBLE;
    }

    /**
     * The base class's show and hide requests are ignored while showTitle is false, which
     * presentFiltersFragment sets while the selector is open.
     */
    @Override
    protected void showOrHideTitle(boolean show) {
        if(!canShowTitle())
            return;

        if(show)
            showTitle(true);
        else
            showTitle(false);
    }

    @Override
    public void onDestroyView() {
        // Promises are dropped before the view is torn down so no held callback reaches views that
        // are gone.
        hopes.drop();
        super.onDestroyView();
    }

    /**
     * The selector is created once and reused; it receives the same pager and the shared
     * applied-filter list, so its choices change what this grid loads.
     */
    public void presentFiltersFragment() {
        if(filtersFragment == null)
            filtersFragment = FiltersFragment.newInstance(getActivity(), getPagerPromise(), getAppliedFilters());

        // Added into grid_frame on the back stack under the tag isShowingFilters and the focus
        // listeners look for.
        getChildFragmentManager().beginTransaction().add(R.id.grid_frame, filtersFragment, "FiltersFragment")
                .addToBackStack("FiltersFragment").commit();

        showTitle(false);
        // Locking the title stops showOrHideTitle from bringing it back while the selector covers
        // the grid.
        setShowTitle(false);

        AnalyticsEventListenerImpl.screenPresented("FilterSelector");
    }

    /**
     * Restores the title, unlocks it and reports the screen; called from onResume and after the
     * back key closes the selector.
     */
    void onViewAppear() {
        setTitle();
        showTitle(true);
        setShowTitle(true);

        // Same empty-state focus rule as showNoContentMessage, applied when the grid becomes
        // visible again.
        if (isNoContentMessageVisible() && filterBtnParent != null) {
            filterBtnParent.requestFocus();
        }

        AnalyticsEventListenerImpl.screenPresented(PAGE_TYPE_GOP + "_" + stripe.getTitle());
    }

    private void setAppliedFilters(List<VodFilterItem> appliedFilters) {
        // The identity check matters: calling this with the field itself would clear the list
        // before addAll and leave it empty.
        if(appliedFilters != this.appliedFilters) {
            this.appliedFilters.clear();
            this.appliedFilters.addAll(appliedFilters);
        }

        // The orb indicator shows only when at least one filter is visible after hidden ones are
        // removed.
        showActiveFiltersIndic(!UIUtils.removeHiddenFilters(this.appliedFilters, true).isEmpty());
        updateCurrentFiltersView();
    }

    public List<VodFilterItem> getAppliedFilters() {
        return appliedFilters;
    }

    public boolean canShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    /**
     * Builds the pager lazily on its first call, from loadData, onItemSelected,
     * presentFiltersFragment or refresh, and returns the same instance after that.
     */
    protected PagerPromise<VodFilterResult> getPagerPromise() {
        if(pagerPromise == null) {
            ItvSession session = ItvSession.getInstance();
            PagerPromise.PageFactory pageFactory;
            if(isFilterModel()){
                // In the filter model, the stripe's own filters are copied into appliedFilters
                // before the page factory receives that list.
                predefinedItems =  VodFilterItem.forStripe(getParentCategory());
                if(predefinedItems != null)
                    setAppliedFilters(predefinedItems);

                pageFactory = new PagerPromise.VodFilterPageFactory(session, getParentCategory(),appliedFilters);
            } else {
                // The page factory depends on the category type: app library root, mixed stripe
                // parent, or a plain category as the fallback.
                if (getParentCategory() instanceof AppLibraryItem.AppLibraryRoot)
                    pageFactory = new PagerPromise.AppItemGOPPageFactory(session, getParentCategory());
                else if (getParentCategory() instanceof StripeItemParent)
                    pageFactory = new PagerPromise.MixedStripeGOPPagerFactory(session, (StripeItemParent) getParentCategory());
                else
                    pageFactory = new PagerPromise.CategoryGOPPageFactory(session, getParentCategory());
            }

            pagerPromise = new PagerPromise<>(session, pageFactory);
            // Page size is copied from the category's own paging promise so both page the same
            // way.
            pagerPromise.setPageSize(getParentCategory().getPagingPromise().getPageSize());

            int numberOfColumns = 0;
            if (getGridPresenter() != null)
                numberOfColumns = getGridPresenter().getNumberOfColumns();
            // Asks the pager to keep at least one row of items left; the check skips this if the
            // presenter reports no columns.
            if (numberOfColumns > 0)
                pagerPromise.setMinRemainingItems(numberOfColumns);

        }

        return pagerPromise;
    }

    private void setupDpadNavigation() {
        // Back or Escape while the selector is open pops it and restores the title here, consuming
        // the key; any other key goes on as normal.
        this.mGridFrame.setOnDispatchKeyListener((focus, keyCode, event) -> {
            // Check if we have to manually return to the Grid Fragment.
            if (VodFiltersFragment.this.isShowingFilters() &&
                    (keyCode == KeyEvent.KEYCODE_BACK /* BACK EVENT */ ||
                            keyCode == KeyEvent.KEYCODE_ESCAPE /* keyCode 111 */)) {
                // Return to Grid Fragment
                VodFiltersFragment.this.getChildFragmentManager().popBackStack();
                VodFiltersFragment.this.onViewAppear();
                return true;
            }
            return false;
        });
        this.mGridFrame.setOnFocusSearchListener((focused, direction) -> {

            // If we are showing the filters dialog, then we shouldn't really attempt any other movement rather than inside the dialog.
            final Fragment fragmentByTag = VodFiltersFragment.this.getChildFragmentManager().findFragmentByTag("FiltersFragment");
            // While the selector is open, focus search returns the focused view, so D-pad moves
            // cannot leave the selector through this frame.
            if (fragmentByTag != null) return focused;

            final View filterBtn = VodFiltersFragment.this.filterBtnParent;
            // Moving up from the grid always lands on the filter orb when it exists; other moves
            // use the title helper's usual search.
            if (direction == View.FOCUS_UP && filterBtn != null) return filterBtn;

            return VodFiltersFragment.this.getTitleHelper()
                    .getOnFocusSearchListener().onFocusSearch(focused, direction);
        });

        this.mGridFrame.setOnChildFocusListener(new BrowseFrameLayout.OnChildFocusListener() {
            @Override
            public boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
                Fragment fragmentByTag = getChildFragmentManager().findFragmentByTag("FiltersFragment");
                // Focus entering the frame is handed to the selector while it is shown; returning
                // false otherwise keeps the default handling.
                if (fragmentByTag instanceof FiltersFragment)
                    return ((FiltersFragment) fragmentByTag).tryFocusInDescendants(direction, previouslyFocusedRect);
                return false;
            }

            @Override
            public void onRequestChildFocus(View child, View focused) {}
        });
    }


    /**
     * Unlike checkRefresh, this always reloads the pager, using CRITICAL priority.
     */
    @Override
    public void refresh() {
        getPagerPromise().refresh(Pipeline.Priority.CRITICAL);
    }
}
