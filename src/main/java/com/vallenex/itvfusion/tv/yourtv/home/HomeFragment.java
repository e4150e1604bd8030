/*
 * Builds the home screen's navigation panel on a Leanback browse fragment. Once the session's
 * managers arrive, each configured navigation item becomes a header row: a page row, a clickable
 * action row, a divider, the full-screen row or the parental row. Selecting a page row makes the
 * nested factory build the matching content fragment. A reflective handle to the base class's
 * private row-selection method lets the header listener skip disabled rows before passing the
 * selection on. Focus in the header panel is shared between the header list and the profile menu
 * view, tracked through the last focused custom view. Deep-link strings from the activity intent
 * are mapped to header positions, and analytics screen names are reported when the header panel
 * opens or closes.
 */
package com.vallenex.itvfusion.tv.yourtv.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.FocusFinder;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.app.CustomizableBrowseSupportFragment;
import androidx.leanback.app.HeadersSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.DiffCallback;
import androidx.leanback.widget.DividerRow;
import androidx.leanback.widget.FocusHighlightHelper;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.PageRow;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowHeaderPresenter;
import androidx.leanback.widget.RowHeaderView;
import androidx.leanback.widget.SearchOrbView;
import androidx.leanback.widget.TitleViewAdapter;
import androidx.leanback.widget.VerticalGridView;

import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.analytics.AnalyticsEventListenerImpl;
import com.vallenex.android.backoffice.configurables.NavItem;
import com.vallenex.android.backoffice.configurables.NavigationPage;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.backoffice.configurables.Stripe.ContentType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Refreshable;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.ActionListener;
import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;
import com.vallenex.itvfusion.tv.yourtv.BackNavigation;
import com.vallenex.itvfusion.tv.yourtv.ClickableRow;
import com.vallenex.itvfusion.tv.yourtv.GoFullscreenRow;
import com.vallenex.itvfusion.tv.yourtv.ParentalRow;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.ondemand.VodStorefrontFragment;
import com.vallenex.itvfusion.tv.yourtv.purchase.page.detailed.PurchasePageFragment;
import com.vallenex.itvfusion.tv.yourtv.purchase.page.fullscreen.FullscreenPurchasePageFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.account_settings.AccountSettingsFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.setting.SettingFragment;
import com.vallenex.itvfusion.tv.yourtv.topten.TopTenFragment;
import com.vallenex.itvfusion.tv.yourtv.tv.EpgFragment;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;
import com.vallenex.itvfusion.tv.yourtv.widget.BadgeTitleView;
import com.vallenex.itvfusion.tv.yourtv.widget.BrowseFragmentCustomBrowseFrameLayout;
import com.vallenex.itvfusion.tv.yourtv.widget.ProfileMenuView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HomeFragment extends CustomizableBrowseSupportFragment implements Refreshable, BackNavigation {
    public static final String TAG = "HomeFragment";

    /**
     * Promises subscribed through this holder are tied to the fragment, and hopes.drop() in
     * onDestroyView releases them together with the view.
     */
    private final Promise.Holder hopes = new Promise.Holder(Promise.Fragile.from(this));
    /**
     * Created once in loadData and null until the first onViewCreated; its positions are the
     * header positions used by every lookup below.
     */
    private ArrayObjectAdapter mRowsAdapter;
    private PageRowFragmentFactory mPageRowFactory;
    private ManagerHolder managers;
    /**
     * Given to the GoFullscreenRow only while the activity has playback
     * (setGoFullscreenRowEnabled); a null listener on that row makes header selection and
     * getAdjacentRow treat it as not selectable.
     */
    private View.OnClickListener goFullscreenListener = v -> ((SingleActivity) getActivity())
            .bringPlaybackToFront();
    /**
     * Id of the header last passed on to the base selection; starts at 0. onHeaderSelected uses it
     * to tell the navigation direction, and onHeadersTransitionStop uses it to pick the screen
     * name when the headers close.
     */
    private long lastSelectedHeaderId;
    /**
     * Reflective handle to BrowseSupportFragment's own onRowSelected(int); it stays null if the
     * lookup failed, and onHeaderSelected's catch then absorbs the failed invoke.
     */
    private Method onRowSelectedMethod;
    private ProfilePageRow mProfilePageRow;
    private ActionListener listener;
    private ProfileMenuView profileMenuView;
    private ParentalRow parentalRow;

    /**
     * Direction codes for getAdjacentRow: DOWN steps to position + 1, UP to position - 1.
     */
    private static final int MENU_NAVIGATING_DOWN = 0;
    private static final int MENU_NAVIGATING_UP = 1;

    /**
     * Set when the profile menu view becomes selected. While it is non-null, onHeaderSelected
     * returns early and showing the headers focuses this view; it is cleared when focus lands on a
     * RowHeaderView or a position is set.
     */
    private View lastFocusedCustomViewInMenu;

    /**
     * Both are written by onHeadersTransitionStop and read by reportScreenName; the name is sent
     * to analytics only while reportScreenId is true.
     */
    private boolean reportScreenId;
    private String screenName;
    /**
     * The one content link whose scheme is not stripped in openContent and that handleLaunchIntent
     * leaves in the activity intent after processing.
     */
    public static final String CONTENT_SETTINGS_QUICK = "content://settings/quick";

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ItvLog.d(TAG, "onCreate()");

        super.onCreate(savedInstanceState);

        try {
            // getDeclaredMethod on BrowseSupportFragment.class finds the private method declared
            // there, and setAccessible lets onHeaderSelected call it after its own filtering of
            // disabled rows.
            onRowSelectedMethod = BrowseSupportFragment.class.getDeclaredMethod("onRowSelected",
                    int.class);
            onRowSelectedMethod.setAccessible(true);
        } catch (NoSuchMethodException e) {
            ItvLog.e(TAG, "Can't access super.onRowSelected() method");
        }

        // Scaling of the main fragment comes from a boolean resource, so it can differ per
        // resource configuration.
        enableMainFragmentScaling(getResources().getBoolean(R.bool.row_scaling_enabled));

        // Headers state, search colors, title and the entrance-transition preparation are set
        // before the view exists; startEntranceTransition in loadData's callback completes the
        // transition.
        setupUi();
        // The activity is used as listener only when none was set and it implements
        // ActionListener; otherwise the field may stay null and the factory receives it as it is.
        if (listener == null && getActivity() instanceof ActionListener) {
            listener = (ActionListener) getActivity();
        }

        mPageRowFactory = new PageRowFragmentFactory(listener);

        // PageRow and ProfilePageRow share one factory instance, so its cache of the last created
        // fragment covers both row types.
        getMainFragmentRegistry().registerFragment(PageRow.class, mPageRowFactory);
        getMainFragmentRegistry().registerFragment(ProfilePageRow.class, mPageRowFactory);
        // a header row that acts only on a click (parental, full screen, apps) keeps the page shown
        BrowseSupportFragment.FragmentFactory keepPage = new BrowseSupportFragment.FragmentFactory() {
            @Override
            public Fragment createFragment(Object row) {
                return getCurrentMainFragment();
            }
        };
        for (Class<?> rowClass : new Class<?>[] {ClickableRow.class, ParentalRow.class, GoFullscreenRow.class}) {
            getMainFragmentRegistry().registerFragment(rowClass, keepPage);
        }

        // The start callback toggles the title and notifies the main fragment; the stop callback
        // works out which screen name to report.
        setBrowseTransitionListener(new BrowseSupportFragment.BrowseTransitionListener() {
            @Override
            public void onHeadersTransitionStart(boolean withHeaders) {
                final Fragment currentMainFragment = getCurrentMainFragment();
                if (currentMainFragment != null) {
                    // The title shows only while the headers are hiding, and never for either
                    // purchase page type.
                    boolean titleEnabled = !withHeaders;

                    if (currentMainFragment instanceof PurchasePageFragment
                            || currentMainFragment instanceof FullscreenPurchasePageFragment) {
                        titleEnabled = false;
                    }

                    ((BadgeTitleView) getTitleView()).showTitle(titleEnabled);

                    // A main fragment implementing HeaderFragmentListener is told the direction of
                    // the transition before it plays.
                    if (currentMainFragment instanceof HeaderFragmentListener) {
                        final HeaderFragmentListener listener =
                                (HeaderFragmentListener) currentMainFragment;
                        listener.onHeaderFragmentTransitionStart(withHeaders);
                    }

                    if (currentMainFragment instanceof AccountSettingsFragment && !withHeaders) {
                        // Opening the account page by hiding the headers counts as presenting the
                        // "Account" screen.
                        AnalyticsEventListenerImpl.screenPresented("Account");
                    }

                }
            }

            @Override
            public void onHeadersTransitionStop(boolean withHeaders) {
                super.onHeadersTransitionStop(withHeaders);
                // Opening the headers always reports "NavPanel". Closing them reports only when
                // the last selected header belongs to a nav item that is not CUSTOM_APP; for
                // example, closing on the EPG item sets screenName "EPG" and reportScreenId true,
                // while a custom app item leaves reportScreenId false and nothing is sent.
                reportScreenId = withHeaders;
                screenName = "NavPanel";
                if (!withHeaders) {
                    final long selectedHeaderId = lastSelectedHeaderId;
                    final int headerPosition = getHeaderPosition(selectedHeaderId);
                    if (mRowsAdapter != null && headerPosition >= 0 && headerPosition < mRowsAdapter.size()) {
                        final Row row = (Row) mRowsAdapter.get(headerPosition);
                        final HeaderItem headerItem = row.getHeaderItem();
                        final long headerId = headerItem.getId();
                        screenName = headerItem.getName();
                        // Header ids are the hashCode of the nav item's String id, the same
                        // derivation addRow uses, so this comparison finds the item a row was
                        // built from.
                        for (NavItem navItem : managers.configManager.getNavigation()) {
                            if (navItem.id.hashCode() == headerId
                                    && navItem.contentType != ContentType.CUSTOM_APP) {
                                reportScreenId = true;
                                if (navItem.contentType == ContentType.EPG) {
                                    screenName = "EPG";
                                }
                                break;
                            }
                        }
                    }
                }
                reportScreenName();
            }
        });
        ((SingleActivity) getActivity()).showPushNotificationIfNeeded();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // ClassPresenterSelector looks up the presenter by the row's class and walks up its
        // superclasses, so the Row.class entry serves as the fallback for rows without a more
        // specific mapping.
        PresenterSelector presenterSelector = getHeadersSupportFragment().getPresenterSelector();
        if (presenterSelector instanceof ClassPresenterSelector) {
            ((ClassPresenterSelector)presenterSelector).addClassPresenter(
                    ClickableRow.class, new IconHeaderItemPresenter(getActivity()));
            ((ClassPresenterSelector)presenterSelector).addClassPresenter(
                    ProfilePageRow.class, new ProfileHeaderItemPresenter());
            ((ClassPresenterSelector)presenterSelector).addClassPresenter(
                    Row.class, new IconHeaderItemPresenter(getActivity()));
        }
        // Focus highlight is set on the header bridge adapter with scaling turned off.
        FocusHighlightHelper.setupHeaderItemFocusHighlight(getHeadersSupportFragment()
                .getBridgeAdapter(), false);

        // Data is loaded only the first time; on later view creations the adapter built earlier is
        // kept.
        if (mRowsAdapter == null) {
            loadData();
        }
        // Posted to the view's queue, so the profile menu and headers root are looked up after the
        // current pass has finished.
        view.post(() -> initHeaderFragmentCustomViews(view));

        BrowseFragmentCustomBrowseFrameLayout mBrowseFrame = view.findViewById(R.id.browse_frame);
        mBrowseFrame.setCallbacks(new BrowseFragmentCustomBrowseFrameLayout.Callbacks() {
            @Override
            public View verifyFocusSearch(View currentFocused, int direction, View searchDestination) {
                // Moving down into the profile menu view or a header view is cancelled (null)
                // while the headers are hidden, which keeps the focus inside the main content.
                if(direction == View.FOCUS_DOWN) {
                    if ((searchDestination instanceof ProfileMenuView || searchDestination instanceof RowHeaderView) && !isShowingHeaders()) {
                        ItvLog.v(TAG, "Prevent 'ProfileMenuView' from receiving focus, when menu closed and user navigating down in main fragment");
                        return null;
                    }
                }
                return searchDestination;
            }
        });
    }

    /**
     * Wires the profile menu callbacks and the headers root focus hooks, then fills the profile
     * menu if the managers have already arrived.
     */
    private void initHeaderFragmentCustomViews(@NonNull View rootView){
        profileMenuView = rootView.findViewById(R.id.profile_menu_view);
        if (this.profileMenuView != null) {
            this.profileMenuView.setCallbacks(new ProfileMenuView.Callbacks() {
                @Override
                public void onSelectionChanged(boolean selected) {
                    // Remembering the profile menu as the last focused custom view makes later
                    // header selections return early; the grid relayout refreshes the header list
                    // for that state.
                    if (selected) {
                        lastFocusedCustomViewInMenu = profileMenuView;
                        if (getHeadersSupportFragment() != null) {
                            if (getHeadersSupportFragment().getVerticalGridView() != null) {
                                getHeadersSupportFragment().getVerticalGridView().requestLayout();
                            }
                        }
                    }
                    // Selecting the profile swaps the main fragment to account settings unless it
                    // is already shown or the login is anonymous.
                    if (selected && !(getCurrentMainFragment() instanceof AccountSettingsFragment) && !managers.sessionData.isAnonymousLogin()) {
                        setCustomMainFragment(new AccountSettingsFragment(),getString(R.string.account));
                    }
                }


                @Override
                public void onClicked() {
                    // An anonymous session opens the sign-in flow over the whole content;
                    // otherwise hiding the headers moves focus into the account page already
                    // placed by onSelectionChanged.
                    if (managers.sessionData.isAnonymousLogin()) {
                        ((SingleActivity) getActivity()).showAnonymousLoginFragment(android.R.id.content);
                    } else {
                        startHeadersTransition(false);
                    }

                }
            });
        }

        updateProfileMenuView();

        BrowseFrameLayout headersRoot = rootView.findViewById(R.id.browse_headers_root);
        if (headersRoot != null) {
            headersRoot.setOnFocusSearchListener((focused, direction) -> {
                // only up/down navigation is handled here
                if (direction != View.FOCUS_DOWN && direction != View.FOCUS_UP) {
                    return null;
                }
                // find the next view in up/down direction
                final View nextFocus = FocusFinder.getInstance().findNextFocus(headersRoot, focused, direction);
                // When focus moves onto a header view, the custom view tracking is cleared and the
                // selection jumps to the last selectable row. With 6 rows, the first pass asks
                // getAdjacentRow(6, UP), which clamps to row 5; if row 5 is a divider at the end
                // it gives -1, so the loop retries from 5 and returns 4.
                if (nextFocus instanceof RowHeaderView) {
                    clearLastFocusedCustomViewInMenu();
                    int position = mRowsAdapter.size();
                    if (mRowsAdapter != null && position > 0) {
                        int adjacentPosition;
                        do {
                            adjacentPosition = getAdjacentRow(position, MENU_NAVIGATING_UP);
                            position--;
                        } while (adjacentPosition == -1);
                        setSelectedPosition(adjacentPosition, false);
                    }
                }
                return nextFocus;
            });
            headersRoot.setOnChildFocusListener(new BrowseFrameLayout.OnChildFocusListener() {
                @Override
                public void onRequestChildFocus(View child, View focused) {}

                @Override
                public boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
                    View viewToFocus = getCustomViewToFocusOnShowHeader();
                    if (viewToFocus != null) {
                        return viewToFocus.requestFocus();
                    }
                    return false;
                }
            });
        }
    }

    private void clearLastFocusedCustomViewInMenu() {
        lastFocusedCustomViewInMenu = null;
    }

    /**
     * If the remembered custom view holds focus while the headers show, focus moves to the headers
     * fragment view first, so the new selection shows on a header instead of the profile menu.
     */
    private void clearLastFocusedCustomViewInMenuAndTryFocusToMenu(){
        if (isShowingHeaders() && lastFocusedCustomViewInMenu != null && lastFocusedCustomViewInMenu.isFocused()) {
            clearLastFocusedCustomViewInMenu();
            getHeadersSupportFragment().getView().requestFocus();
        } else {
            clearLastFocusedCustomViewInMenu();
        }
    }

    @Override
    public void setSelectedPosition(int position, boolean smooth) {
        // A selection can replace the main fragment, and fragment transactions after the state is
        // saved are rejected, so the call is dropped then.
        if (isStateSaved()) {
            return;
        }
        clearLastFocusedCustomViewInMenuAndTryFocusToMenu();

        super.setSelectedPosition(position, smooth);
    }

    @Override
    public void setSelectedPosition(int position, boolean smooth, Presenter.ViewHolderTask rowHolderTask) {
        clearLastFocusedCustomViewInMenuAndTryFocusToMenu();

        super.setSelectedPosition(position, smooth, rowHolderTask);
    }

    @Override
    public void setCustomMainFragment(Fragment customMainFragment, CharSequence title) {
        // Resetting the factory's row id makes the next page row selection build a fresh fragment,
        // even when its id equals the one shown before the custom fragment.
        if (mPageRowFactory != null) {
            mPageRowFactory.resetLastCreatedFragmentRowId();
        }
        super.setCustomMainFragment(customMainFragment, title);
    }

    @Override
    public View getCustomViewToFocusOnShowHeader() {
        // The remembered profile menu view takes priority over the base class's choice when the
        // headers are shown.
        if(lastFocusedCustomViewInMenu != null){
            return lastFocusedCustomViewInMenu;
        }
        return super.getCustomViewToFocusOnShowHeader();
    }

    @Override
    public void onStart() {
        super.onStart();

        // keep the selected header vertically centered
        final VerticalGridView headerView = getHeadersSupportFragment().getVerticalGridView();
        // With item offset 0 and window offset at 50%, the selected header sits at mid-height;
        // WINDOW_ALIGN_BOTH_EDGE stops scrolling at the list edges near the first and last
        // headers.
        if (headerView != null) {
            headerView.setItemAlignmentOffsetPercent(VerticalGridView.ITEM_ALIGN_OFFSET_PERCENT_DISABLED);
            headerView.setItemAlignmentOffset(0);
            headerView.setWindowAlignmentOffset(0);
            headerView.setWindowAlignmentOffsetPercent(50f);
            headerView.setWindowAlignment(VerticalGridView.WINDOW_ALIGN_BOTH_EDGE);
        }
    }

    private void handleLaunchIntentDelayed() {
        // Removing before posting merges calls that come within 200 ms into one run; onResume and
        // loadData's arrival can both schedule it, and handleLaunchIntent then runs once.
        getView().removeCallbacks(handleLaunchIntentRunnable);
        getView().postDelayed(handleLaunchIntentRunnable, 200);
    }

    @Override
    public void onResume() {
        super.onResume();

        // On the first resume the rows are not loaded yet; loadData's arrival schedules the intent
        // handling in that case.
        if (mRowsAdapter != null && getView() != null) {
            handleLaunchIntentDelayed();
        }
        AnalyticsEventListenerImpl.screenPresented("NavPanel");

        // A new listener is installed on every resume and replaces the earlier one.
        getHeadersSupportFragment().setOnHeaderViewSelectedListener(
                new HeadersSupportFragment.OnHeaderViewSelectedListener() {
            @Override
            public void onHeaderSelected(RowHeaderPresenter.ViewHolder viewHolder, Row row) {
                final int position = getHeadersSupportFragment().getSelectedPosition();
                ItvLog.d(TAG, "onHeaderSelected() position " + position + ", row:" + row);
                if (row == null) {
                    return;
                }
                // While the profile menu is remembered as focused, header selections are ignored
                // and lastSelectedHeaderId keeps its value.
                if (lastFocusedCustomViewInMenu != null) {
                    ItvLog.d(TAG, "onHeaderSelected() lastFocusedCustomViewInMenu="+lastFocusedCustomViewInMenu);
                    return;
                }
                final HeaderItem headerItem = row.getHeaderItem();
                final long headerId = headerItem.getId();
                final int selectedPosition = getHeaderPosition(headerId);
                // A disabled fullscreen row is skipped: the selection moves on
                // in the current navigation direction
                if (row instanceof GoFullscreenRow
                        && ((GoFullscreenRow) row).getOnClickListener() == null) {

                    // The direction comes from the new position compared with the last selected
                    // header: last at 2 and a disabled fullscreen row at 3 gives DOWN, so
                    // selection moves to 4, or further past dividers. With nothing selectable
                    // below, focus goes to the profile menu view.
                    final int lastPosition = getHeaderPosition(lastSelectedHeaderId);
                    final int direction = selectedPosition > lastPosition ? MENU_NAVIGATING_DOWN
                                                                          : MENU_NAVIGATING_UP;
                    final int newSelectedPosition = getAdjacentRow(selectedPosition, direction);
                    if (newSelectedPosition != -1) {
                        // Posted so the new selection is applied after this selection callback has
                        // returned.
                        viewHolder.view.post(() -> getHeadersSupportFragment()
                                .setSelectedPosition(newSelectedPosition, true));
                    } else if (direction == MENU_NAVIGATING_DOWN && profileMenuView != null) {
                        focusToProfileMenuView();
                    }
                    return;
                }
                try {
                    // Passing the position to the base class's private onRowSelected lets the main
                    // fragment follow the header; any exception is absorbed, and
                    // lastSelectedHeaderId is updated either way.
                    onRowSelectedMethod.invoke(HomeFragment.this, position);
                } catch (Exception e) {
                }
                lastSelectedHeaderId = headerId;
            }
        });
    }

    /**
     * Steps one row in the direction, clamped to 0..size-1, and recurses past dividers and
     * clickable rows without a listener. It returns -1 when such a row is at either end. With rows
     * Home, Divider, EPG, going DOWN from 0 reaches the divider at 1, which is not at an end, so
     * it recurses and returns 2.
     */
    private int getAdjacentRow(int currentPosition, int direction) {
        int nextPosition = Math.max(0,
                Math.min(currentPosition + (direction == MENU_NAVIGATING_DOWN ? 1 : -1),
                        mRowsAdapter.size() - 1));
        final Row row = (Row) mRowsAdapter.get(nextPosition);
        boolean isClickableRowWithoutListener =
                row instanceof ClickableRow && ((ClickableRow) row).getOnClickListener() == null;

        if (isClickableRowWithoutListener || row instanceof DividerRow) {
            if (nextPosition != 0 && nextPosition != mRowsAdapter.size() - 1) {
                return getAdjacentRow(nextPosition, direction);
            } else {
                return -1;
            }
        }
        return nextPosition;
    }

    @Override
    public void onPause() {
        ItvLog.d(TAG, "onPause()");
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        ItvLog.d(TAG, "onDestroyView()");
        // The pending launch-intent runnable is removed while getView() still returns the view,
        // the held promises are dropped and the parental row reference is cleared.
        getView().removeCallbacks(handleLaunchIntentRunnable);
        hopes.drop();
        cleanupParentalRow();
        super.onDestroyView();
    }

    // -------------------- UI ---------------------
    private void setupUi() {
        // Headers start enabled, and Back from the content returns to the headers.
        setHeadersState(HEADERS_ENABLED);
        setHeadersTransitionOnBackEnabled(true);

        int searchAffordanceColor = getColor(R.color.search_normal);
        int selectedColor = getColor(R.color.selected_background);
        int unSelectedColor = getColor(android.R.color.black);

        // The search orb uses the normal search color with the selected background as its bright
        // color and black as the icon color.
        setSearchAffordanceColors(new SearchOrbView.Colors(searchAffordanceColor, selectedColor, unSelectedColor));
        showTitle(TitleViewAdapter.FULL_VIEW_VISIBLE);

        // Paired with startEntranceTransition in loadData's arrival, so the entrance waits until
        // the rows exist.
        prepareEntranceTransition();
    }

    private @ColorInt
    int getColor(@ColorRes int resId) {
        return ResourcesCompat.getColor(getResources(), resId, null);
    }

    private void loadData() {
        // The adapter is installed empty before the asynchronous home() result; rows are appended
        // to it as they are created.
        setAdapter(mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter()));

        hopes.hold(ItvSession.getInstance().home()).subscribe(new Promise.UICallback<ManagerHolder>(this) {
            @Override
            protected void onArrival(ManagerHolder holder) {
                ItvLog.d(TAG, "onArrival() (mRowsAdapter: " + mRowsAdapter);
                // managers must be set before createRows, because addRow reads managers.parental
                // and custom app rows read managers.configManager; selectHome then needs both rows
                // and managers.
                managers = holder;
                createRows(holder, mRowsAdapter::add);
                selectHome();
                updateProfileMenuView();
                startEntranceTransition();
                handleLaunchIntentDelayed();
            }

            @Override
            protected void onError(Exception e) {
                // On failure the result is only logged and the adapter stays empty.
                ItvLog.d(TAG, "Won't resume  because of error", e);
            }
        });
    }

    /**
     * Runs from both initHeaderFragmentCustomViews and loadData's arrival, because either the view
     * or the managers may be ready first; it does nothing until both exist.
     */
    private void updateProfileMenuView() {
        if (profileMenuView != null && managers != null) {
            if (managers.sessionData.isAnonymousLogin()) {
                profileMenuView.setData(getString(R.string.anlogin_btn_sign_in), R.drawable.log_in_avatar_00);
            }else {
                profileMenuView.setData(managers.sessionData.getCurrentAccount());
            }
        }
    }
    @Override
    public void startHeadersTransitionInternal(boolean withHeaders) {
        // On a purchase page that is added but not resumed while the headers show, any request is
        // turned into showing the headers, so a request to hide them leaves them shown.
        boolean startTransition = withHeaders;
        final Fragment currentFragment = getCurrentMainFragment();
        if (currentFragment instanceof PurchasePageFragment || currentFragment instanceof FullscreenPurchasePageFragment) {
            if (isShowingHeaders() && currentFragment.isAdded() && !currentFragment.isResumed()) {
                startTransition = true;
            }
        }
        super.startHeadersTransitionInternal(startTransition);
    }

    @Override
    protected void onEntranceTransitionStart() {
        // The activity is told each time the home entrance transition starts.
        super.onEntranceTransitionStart();
        ((SingleActivity) getActivity()).onHomeEntrance();
    }
    // ---------------------------------------------------

    // ---------------- rows creation --------------------
    private void createRows(ManagerHolder holder, Functions.Consumer<Row> rowHolder) {
        // Rows follow the order of the configured navigation; the full-screen row's state is then
        // set from the activity's playback.
        for (NavItem navItem : holder.configManager.getNavigation()) {
            addRow(navItem, rowHolder);
        }
        setGoFullscreenRowEnabled(((SingleActivity) getActivity()).hasPlayback());
    }

    private void updateNavigation() {
        hopes.hold(ItvSession.getInstance().home()).subscribe(new Promise.UICallback<ManagerHolder>(this) {
            @Override
            protected void onArrival(ManagerHolder holder) {
                updateNavigation(holder);
            }

            @Override
            protected void onError(Exception e) {
                ItvLog.d(TAG, "updateNavigation() failed  because of error", e);
            }
        });
    }

    /**
     * Builds a fresh row list and diffs it into the adapter, so rows judged unchanged keep their
     * bound views.
     */
    private void updateNavigation(ManagerHolder holder) {
        ItvLog.d(TAG, "updateNavigation() with size: " + holder.configManager.getNavigation().size());
        managers = holder;

        List<Row> rows = new ArrayList<>();
        createRows(holder, rows::add);
        mRowsAdapter.setItems(rows, new DiffCallback() {
            // Only IconHeaderItem headers carry a nav item; dividers and other rows give null
            // here.
            private NavItem getNavItem(Object item) {
                final HeaderItem headerItem = ((Row) item).getHeaderItem();
                if (headerItem instanceof IconHeaderItem) {
                    return ((IconHeaderItem)headerItem).getNavItem();
                }
                return null;
            }

            // Rows of these classes are matched by class alone, without a nav item comparison.
            private boolean areSingletons(Object item1, Object item2) {
                for (Class clazz : SINGLETON_ROW_CLASSES) {
                    if (clazz.isInstance(item1) && clazz.isInstance(item2)) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public boolean areItemsTheSame(Object item1, Object item2) {
                final NavItem navItem1 = getNavItem(item1);
                final NavItem navItem2 = getNavItem(item2);
                if (navItem1 != null && navItem2 != null) {
                    return navItem1.id.equals(navItem2.id);
                }
                return areSingletons(item1, item2);
            }

            @Override
            public boolean areContentsTheSame(Object item1, Object item2) {
                // A new ParentalRow is never reported as unchanged, so it is always rebound and
                // shows the lock state after a refresh.
                return (Functions.equals(getNavItem(item1), getNavItem(item2))
                        || areSingletons(item1, item2)) && !(item2 instanceof ParentalRow);
            }
        });
        // createRows' own call ran before setItems, against the old rows; this call reaches the
        // new GoFullscreenRow now in the adapter.
        setGoFullscreenRowEnabled(((SingleActivity) getActivity()).hasPlayback());
    }

    private static final Class[] SINGLETON_ROW_CLASSES = {
            DividerRow.class, GoFullscreenRow.class, ParentalRow.class
    };

    // --------------------------------------------------------------

    // ---------------- headers selection ('hot keys') --------------
    public void selectHome() {
        // The position starts at 1 and is replaced by the home item's header position, or else by
        // the EPG item's; the last branch looks up the search item.
        int selectedPosition = 1;
        long headerId = getHeaderId(true, false, ContentType.UNKNOWN);
        if (headerId == -1L) {
            // not home option - select EPG
            headerId = getHeaderId(false, false, ContentType.EPG);
            if (headerId != -1L) {
                selectedPosition = getHeaderPosition(headerId);
            } else {
                // not home, not epg - select first
                headerId = getHeaderId(false, false, ContentType.SEARCH);
                if (headerId != 0L) {
                    selectedPosition = 0;
                }
            }
        } else {
            selectedPosition = getHeaderPosition(headerId);
        }
        setSelectedPosition(selectedPosition, false);
    }

    public void selectEPG() {
        selectHeader(false, false, ContentType.EPG);
    }

    /**
     * For anything but home, the browse container keeps focus once and the headers close, so focus
     * lands in the content; nothing happens when the item has no row.
     */
    public void selectHeader(boolean home, boolean isVod, ContentType contentType) {
        long headerId = getHeaderId(home, isVod, contentType);
        int selectedPosition = getHeaderPosition(headerId);
        if (selectedPosition >= 0) {
            if (!home) {
                setKeepBrowseContainerFocussedOnce(true);
                //  move focus to main fragment ! and close headers !
                startHeadersTransition(false);
            }
            setSelectedPosition(selectedPosition, false);
        }
    }

    public void selectHeaderByPageId(Stripe stripe) {
        // Only stripe buttons whose targetType is 3 are handled; any other value returns at once.
        if (stripe.button.targetType != 3) {
            return;
        }

        String targetId = stripe.button.targetObjectId;
        NavItem navItem = managers.configManager.getNavItemByPageId(targetId);
        // A missing nav item gives -1, and getHeaderPosition then finds no row.
        long headerId = navItem != null ? navItem.id.hashCode() : -1L;
        int selectedPosition = getHeaderPosition(headerId);
        if (selectedPosition >= 0) {
            setSelectedPosition(selectedPosition, false);
        } else { // no header for this page - open it directly
            // The page opens without a header: a purchase page is presented by the activity, and a
            // page with stripes opens in the current storefront.
            final NavigationPage page = managers.configManager.getPage(targetId);
            if (page != null) {
                if (page.purchasePageItem != null) {
                    final Fragment fragment = createPurchaseFragment(page);
                    ((SingleActivity) getActivity()).presentFragment(fragment,
                            fragment.getClass().getSimpleName());
                } else if (page.getStripes() != null && page.getStripes().size() > 0) {
                    getVodStorefrontFragment().openPage(page, stripe.getTitle(), 2);
                }
            }
        }
    }

    /**
     * Fixed header ids for rows that are not built from a nav item's hash; the factory checks
     * HEADER_SETTINGS directly.
     */
    private static final long HEADER_FULLSCREEN = 500;
    private static final long HEADER_PARENTAL = 600;
    private static final long HEADER_SETTINGS = 700;

    /**
     * Appends a ProfilePageRow for the current account under an icon header with the given id and
     * title, and keeps it in mProfilePageRow.
     */
    private void addProfileRow(long headerId, @StringRes int titleRes) {
        IconHeaderItem item = new IconHeaderItem(headerId, getString(titleRes));
        mProfilePageRow = new ProfilePageRow(item, managers.sessionData.getCurrentAccount());
        mRowsAdapter.add(mProfilePageRow);
    }


    @Override
    public void refresh() {
        // The navigation rebuild is asynchronous; the last page fragment is refreshed at once, but
        // only if it is Refreshable and still has a view.
        updateNavigation();
        if (mPageRowFactory.lastCreatedFragment instanceof Refreshable
                && mPageRowFactory.lastCreatedFragment.getView() != null) {
            ItvLog.d(TAG, "refresh()");
            ((Refreshable)mPageRowFactory.lastCreatedFragment).refresh();
        }
    }

    private final Runnable handleLaunchIntentRunnable = () ->{
        // The runnable fires 200 ms after posting, so it checks that the fragment is still added.
        if (isAdded()) {
            HomeFragment.this.handleLaunchIntent();
        }
    };

    private Row createCustomAppMenuRow(final HeaderItem headerItem) {
        // The row is returned at once without a listener and held in a one-element array for the
        // callback; the app list result later gives it a click action or removes it.
        final ClickableRow[] row = {new ClickableRow(headerItem)};
        ItvSession.getInstance().getSessionData().getAppListPromise()
            .subscribe(new Promise.UICallback<List<CommonInfo>>(getActivity()) {
                @Override
                protected void onArrival(final List<CommonInfo> element) {
                    // The index is looked up when the list arrives, since the adapter may have
                    // changed in the meantime; it is -1 when the row is no longer there.
                    final int index = mRowsAdapter.indexOf(row[0]);
                    Pair<AppLibraryItem, AppLibraryItem.AppEvents> pair =
                        getNavigationAppItem(managers.configManager.getNavigation(),
                                headerItem, element);
                    if (pair != null) {
                        AppLibraryItem appLibraryItem = pair.first;
                        final AppLibraryItem.AppEvents action = pair.second;
                        // The app must match region, device type and service; otherwise its row is
                        // removed.
                        if (appLibraryItem != null && AppLibraryItem.hasRegionMatch(appLibraryItem)
                                && AppLibraryItem.hasDeviceTypeMatch(appLibraryItem)
                                && AppLibraryItem.hasServiceMatch(appLibraryItem)) {
                            row[0].setClickListener(view -> {
                                final String params = AppLibraryItem.constructLinkWithParams(
                                        appLibraryItem, action);
                                TvUtils.startApplication(getActivity(), params);
                            });
                            // Notifying the change rebinds the header with its new click action.
                            if (index < mRowsAdapter.size()) {
                                mRowsAdapter.notifyArrayItemRangeChanged(index, 1);
                            }
                        } else if (index > -1 && index < mRowsAdapter.size()) {
                            mRowsAdapter.removeItems(index, 1);
                        }
                    } else if (index > -1 && index < mRowsAdapter.size()) {
                        mRowsAdapter.removeItems(index, 1);
                    }
                }

                @Override
                protected void onError(Exception e) {
                    ItvLog.e(TAG, "Error with getAppListPromise");
                }
            });
        return row[0];
    }

    private Pair<AppLibraryItem, AppLibraryItem.AppEvents>
        getNavigationAppItem(final List<NavItem> list, final HeaderItem headerItem,
                             final List<CommonInfo> element) {
        // The header id is mapped back to the CUSTOM_APP nav item's appId (the last match wins, ""
        // if none), then the first app with that id is paired with its NavPanelItem event.
        final long id = headerItem.getId();
        String applicationId = "";
        for (NavItem navItem: managers.configManager.getNavigation()) {
            if (navItem.id.hashCode() == id && navItem.contentType == ContentType.CUSTOM_APP) {
                applicationId = navItem.appId;
            }
        }
        for (CommonInfo item : element) {
            AppLibraryItem appLibraryItem = (AppLibraryItem) item;
            if (appLibraryItem.getId().equals(applicationId)) {
                AppLibraryItem.AppEvents event =
                        AppLibraryItem.findEventByAppItem(AppLibraryItem.AppEvents.Source.NavPanelItem,
                        appLibraryItem);
                return new Pair<>(appLibraryItem, event);
            }
        }
        return null;
    }

    private Row createClickabeRow(HeaderItem headerItem, View.OnClickListener onClickListener) {
        ClickableRow row = new ClickableRow(headerItem);
        row.setClickListener(onClickListener);
        return row;
    }

    private ParentalRow createParentalLockRow(ParentalControlManager parentalManager) {
        // Returns null when parental control is disabled; addRow then adds no row.
        if (parentalManager.isDisabled()) {
            return null;
        }

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A locked state starts the activity's unlock flow. An unlocked one cancels the
                // pending lock check, locks and refreshes, which rebuilds the navigation and
                // rebinds the parental row.
                if (parentalManager.isLocked()) {
                    ((SingleActivity) getActivity()).unlockParental(null);
                } else {
                    AndroidTvApp.cancelLockParentalCheck();
                    parentalManager.lock(1);
                    refresh();
                }
            }
        };

        final String title = getString(R.string.parental_unlock_title_short);
        // Uses the fixed HEADER_PARENTAL id rather than a nav item hash, so the DiffCallback
        // matches this row by its class.
        HeaderItem headerItem = new IconHeaderItem(HEADER_PARENTAL, title, R.drawable.ic_parental_white);
        final ParentalRow row = new ParentalRow(headerItem);
        row.setClickListener(listener);
        return row;
    }

    private void addRow(NavItem navItem, Functions.Consumer<Row> rowHolder) {
        // The header id is the hash of the nav item's String id; getHeaderId, the factory and the
        // transition listener all derive it the same way.
        long headerId = navItem.id.hashCode();
        String title = navItem.getTitle();
        HeaderItem headerItem = new IconHeaderItem(headerId, title, navItem);
        Row row = null;
        switch (navItem.contentType) {
            case PARENTAL:
                // parentalRow tracks the row so that onUserUpdated can later remove or add it.
                cleanupParentalRow();
                parentalRow = createParentalLockRow(managers.parental);
                row = parentalRow;
                break;
            case SEARCH:
                row = createClickabeRow(headerItem, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TvUtils.startSearch(getActivity());
                    }
                });
                break;
            case APPS_MENU:
                row = createClickabeRow(headerItem, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TvUtils.openAppsMenu(getActivity());
                    }
                });
                break;
            case DIVIDER:
                row = new DividerRow();
                break;
            case CUSTOM_APP:
                row = createCustomAppMenuRow(headerItem);
                break;
            case FULLSCREEN:
                // FULLSCREEN rows get the fixed HEADER_FULLSCREEN id and a resource title in place
                // of the nav item's title.
                headerItem = new IconHeaderItem(HEADER_FULLSCREEN,
                        getString(R.string.goto_fullscreen),
                        R.drawable.ic_goto_fullscreen_selector);
                row = new GoFullscreenRow(headerItem);
                break;
            // Every other content type becomes a PageRow whose content is built by
            // PageRowFragmentFactory when it is selected.
            default:
                row = new PageRow(headerItem);
                break;
        }
        // Null rows, such as a disabled parental row, are not added.
        if (row != null) {
            rowHolder.accept(row);
        }
    }

    // --------------------------------------------------------------------

    // -----------------------------------------------------
    private void handleLaunchIntent() {
        // Only intents with a data link are handled, and only while SingleActivity is active.
        if (!AndroidTvApp.getInstance().isSingleActivityActive()) {
            return;
        }
        SingleActivity singleActivity = (SingleActivity) getActivity();
        if (singleActivity == null) {
            return;
        }
        final Intent intent = singleActivity.getIntent();
        if (intent != null && intent.getData() != null) {
            String data = intent.getDataString();
            // bring to Home
            if (!singleActivity.tryCloseTopFragments()) {
                return;
            }
            // A handled link is cleared by replacing the intent with an empty one, except for the
            // quick settings link; an unhandled one goes to the activity's key code handling.
            boolean isProcessed = openContent(data);
            if (isProcessed) {
                // the quick settings link stays in the intent
                if (!CONTENT_SETTINGS_QUICK.equals(data)) {
                    singleActivity.setIntent(new Intent());
                }
            } else {
                singleActivity.handleIntentWithKeyCode(intent);
            }
        }
    }

    /**
     * Opens the screen that matches the given content link.
     * @param contentName content link
     * @return true if a navigation header was selected for the link
     */
    public boolean openContent(String contentName) {
        SingleActivity singleActivity = (SingleActivity) getActivity();
        if (singleActivity == null) {
            return false;
        }

        if (!CONTENT_SETTINGS_QUICK.equals(contentName)) {
            contentName = contentName.replaceAll(".*://", "");
        }

        // Only the home link shows the headers afterwards; the other links close them.
        final boolean showHeaders = "content/home".equals(contentName);
        long headerId = -1;
        switch (contentName) {
            case "content/vod": {
                headerId = getHeaderId(false, true, ContentType.VOD);
                break;
            }
            // The live TV and settings cases perform their action directly and leave headerId at
            // -1, so openContent returns false for them.
            case "content/livetv": {
                singleActivity.handleGuideKeyPress();
                break;
            }
            case "content/recordings": {
                headerId = getHeaderId(false, false, ContentType.RECORDINGS);
                break;
            }
            case "content/home": {
                headerId = getHeaderId(true, false, ContentType.UNKNOWN);
                break;
            }
            case "content/settings":
            case CONTENT_SETTINGS_QUICK: {
                navigateToProfileSettings();
                break;
            }
            default: {
                ItvLog.w(TAG, "Can't handle intent data: " + contentName);
                break; // do nothing
            }
        }

        int headerPos = -1;
        if (headerId != -1L) {
            headerPos = getHeaderPosition(headerId);
        }
        // A link counts as handled only when a header row exists for it.
        boolean handled = headerPos != -1;

        if (handled) {
            final int headerPosition = headerPos;
            singleActivity.popBackstackToHome();
            singleActivity.showNavigation();
            if (getSelectedPosition() != headerPosition) {
                setSelectedPosition(headerPosition, false);
            }

            // Waits for the next draw, then 300 ms more, before the headers transition. The
            // listener removes itself so it fires once, and returning false cancels that one draw
            // pass.
            getView().getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    getView().getViewTreeObserver()
                            .removeOnPreDrawListener(this);
                    getView().postDelayed(() -> {
                        if (isAdded()) {
                            startHeadersTransition(showHeaders);
                        }
                    }, 300);
                    return false;
                }
           });
        }
        return handled;
    }

    /**
     * Shows the headers and then focuses the profile menu; nothing happens when the profile view
     * was not found.
     */
    private void navigateToProfileSettings() {
        if (profileMenuView != null) {
            startHeadersTransition(true);
            focusToProfileMenuView();
        }
    }

    private void focusToProfileMenuView() {
        if (profileMenuView != null) {
            // Posted so the focus request comes after the headers transition has started; the
            // activity's content view is then asked to take focus.
            profileMenuView.post(() -> {
                profileMenuView.requestFocus();
                selectContentFragment();
            });
        }
    }

    /**
     * Returns -1 when no nav item matches the flags and content type; otherwise it returns the id
     * hash used for the header rows.
     */
    private long getHeaderId(boolean home, boolean isVod, ContentType contentType) {
        NavItem navItem = NavItem.getByContentType(managers.configManager.getNavigation(),
                home, isVod, contentType);
        return navItem != null ? navItem.id.hashCode() : -1L;
    }

    /**
     * Searches from the end, so with duplicate ids the last row wins; returns -1 when no header
     * has the id.
     */
    private int getHeaderPosition(long headerId) {
        for (int pos = mRowsAdapter.size() - 1; pos >= 0; --pos) {
            HeaderItem headerItem = ((Row) mRowsAdapter.get(pos)).getHeaderItem();
            if (headerItem != null && headerItem.getId() == headerId) {
                return pos;
            }
        }
        return -1;
    }

    // opens the given content link in SingleActivity
    public static void openContent(Context context, String contentName) {
        Intent intent = new Intent(context, SingleActivity.class);
        intent.setData(Uri.parse(contentName));
        context.startActivity(intent);
    }
    // ---------------------------------------------------------

    public void setGoFullscreenRowEnabled(boolean enabled) {
        // Before the first load there are no rows to update.
        if (mRowsAdapter == null) {
            return;
        }

        // Only the first GoFullscreenRow in the adapter is updated.
        GoFullscreenRow foundRow = null;
        int foundRowIndex = 0;
        for (int i = 0; i < mRowsAdapter.size(); i++) {
            if (mRowsAdapter.get(i) instanceof GoFullscreenRow) {
                foundRow = (GoFullscreenRow) mRowsAdapter.get(i);
                foundRowIndex = i;
                break;
            }
        }
        if (foundRow != null) {
            if (enabled) {
                foundRow.setClickListener(goFullscreenListener);
            } else {
                // Disabling the row while it is selected moves the selection up to the nearest
                // selectable row, unless the account page is the main fragment.
                foundRow.setClickListener(null);
                final int headerPosition = getHeaderPosition(foundRow.getId());
                if (getHeadersSupportFragment().getSelectedPosition() == headerPosition
                        && !(getCurrentMainFragment() instanceof AccountSettingsFragment)) {
                    int adjacentRowIndex = getAdjacentRow(headerPosition, MENU_NAVIGATING_UP);
                    setSelectedPosition(adjacentRowIndex, true);
                }
            }
            // Notifying the change makes the header rebind with its new click state.
            mRowsAdapter.notifyItemRangeChanged(foundRowIndex, 1);
        }
     }

    // ------------------- fragment factory ---------------------
    /**
     *  Creates the main content fragment for the selected page row.
     */
    private class PageRowFragmentFactory extends BrowseSupportFragment.FragmentFactory {
        /**
         * lastCreatedFragment is read by refresh and by the fragment getters;
         * lastCreatedFragmentRowId set to 0 means the next row always gets a new fragment.
         */
        private final ActionListener listener;
        Fragment lastCreatedFragment;
        private long lastCreatedFragmentRowId;

        PageRowFragmentFactory(ActionListener listener) {
            this.listener = listener;
        }

        public void resetLastCreatedFragmentRowId() {
            lastCreatedFragmentRowId = 0;
        }

        @Override
        public Fragment createFragment(Object rowObj) {
            Row row = (Row) rowObj;
            HeaderItem headerItem = row.getHeaderItem();
            long id = headerItem.getId();
            ItvLog.d(TAG, String.format(Locale.US, "Selected row (name: %s) (id: %d)!",
                    headerItem.getName(), id));
            // Returning the last created fragment for the same row id keeps the current main
            // fragment instead of rebuilding it; setCustomMainFragment resets the id to 0 so
            // the next page row is always rebuilt.
            if (lastCreatedFragmentRowId == id) {
                return lastCreatedFragment;
            }

            Fragment fragment = null;
            // HEADER_SETTINGS maps straight to SettingFragment without a navigation lookup.
            if (HEADER_SETTINGS == id) {
                fragment = new SettingFragment();
            }
            else {

                // The first nav item with a matching hash decides. Checks run in order: EPG,
                // RECORDINGS without a page, PURCHASE_PAGE, TOP10, any item with a page, then
                // SETTINGS; a matching item of another type with no page leaves fragment null.
                for (NavItem navItem : managers.configManager.getNavigation()) {
                    if (navItem.id.hashCode() != id) {
                        continue;
                    }
                    if (navItem.contentType == ContentType.EPG) {
                        fragment = EpgFragment.newInstance(listener);
                        break;
                    }
                    if (navItem.contentType == ContentType.RECORDINGS && navItem.getPage() == null) {
                        // Recordings without a configured page are built from the recordings
                        // categories instead of page stripes.
                        fragment = VodStorefrontFragment.newInstance(listener, Stripe.buildStripes(getActivity(), managers.recordings_v3.getCategoriesList(), true, true, 20), null, navItem.getTitle(), 3, R.string.stripe_message_no_recordings);
                        break;
                    }
                    if (navItem.contentType == ContentType.PURCHASE_PAGE) {
                        fragment = createPurchaseFragment(navItem.getPage());
                        break;
                    }

                    if (navItem.contentType == ContentType.TOP10) {
                        List<Stripe> stripes = new ArrayList<>();
                        if (navItem.getPage() != null && navItem.getPage().getStripes() != null) {
                            stripes.addAll(navItem.getPage().getStripes());
                        }
                        fragment = TopTenFragment.newInstance(managers, listener, stripes);
                        break;
                    }
                    if (navItem.getPage() != null) {
                        // pageType is 1 for the home item, 3 for recordings and 2 otherwise; only
                        // recordings also get an empty-list message.
                        int pageType = 2;
                        int emptyMessageStringRes = 0;
                        if (navItem.isHome) {
                            pageType = 1;
                        } else if (navItem.contentType == ContentType.RECORDINGS) {
                            pageType = 3;
                            emptyMessageStringRes = R.string.stripe_message_no_recordings;
                        }

                        fragment = VodStorefrontFragment.newInstance(listener, navItem.getPage().getStripes(), navItem.getPage().id, navItem.getTitle(), pageType, emptyMessageStringRes);
                        break;
                    }
                    if (navItem.contentType == ContentType.SETTINGS) {
                        fragment = new SettingFragment();
                    }
                    break;
                }
            }
            if (fragment == null) {
                // No matching item gives an IllegalArgumentException instead of a fragment.
                throw new IllegalArgumentException(String.format(Locale.US,
                        "Can't create fragment for row (name: %s) (id: %d)!",
                        row.getHeaderItem().getName(), id));
            }

            // The badge title and the cache are updated only for a newly built fragment.
            if (fragment != lastCreatedFragment) {
                setTitle(headerItem.getName()); // Badge
                lastCreatedFragment = fragment;
                lastCreatedFragmentRowId = id;
            }
            return fragment;
        }
    }

    Fragment createPurchaseFragment(NavigationPage page) {
        final Fragment fragment;
        // The purchase page item's template chooses between the full-screen and the detailed
        // purchase fragment.
        if (page.purchasePageItem.isFullscreenTemplate()) {
            fragment = FullscreenPurchasePageFragment.newInstance(page.purchasePageItem);
        } else {
            fragment = PurchasePageFragment.newInstance(listener, page.getStripes(), page.purchasePageItem);
        }
        return fragment;
    }

    /**
     * These getters read the factory's lastCreatedFragment, which setCustomMainFragment leaves in
     * place, and return null when its type differs.
     */
    public EpgFragment getEpgFragment() {
        EpgFragment epgFragment = (mPageRowFactory.lastCreatedFragment instanceof EpgFragment)
            ? (EpgFragment)mPageRowFactory.lastCreatedFragment : null;
        return epgFragment;
    }

    public VodStorefrontFragment getVodStorefrontFragment() {
        VodStorefrontFragment storefrontFragment =
            (mPageRowFactory.lastCreatedFragment instanceof VodStorefrontFragment)
                ? (VodStorefrontFragment)mPageRowFactory.lastCreatedFragment : null;
        return storefrontFragment;
    }

    /**
     * Returns whichever purchase page type was built last, or null.
     */
    public Fragment getPurchasePageFragment() {
        PurchasePageFragment pageFragment =
            mPageRowFactory.lastCreatedFragment instanceof PurchasePageFragment
                ? (PurchasePageFragment)mPageRowFactory.lastCreatedFragment
                : null;
        if (pageFragment == null) {
            FullscreenPurchasePageFragment fullscreenPurchasePage = null;
            fullscreenPurchasePage =
                mPageRowFactory.lastCreatedFragment instanceof FullscreenPurchasePageFragment
                    ? (FullscreenPurchasePageFragment)mPageRowFactory.lastCreatedFragment
                    : null;
            return fullscreenPurchasePage;
        }
        return pageFragment;
    }

    public void onUserUpdated() {
        // The parental row is removed when parental control is disabled or the login is anonymous.
        // Otherwise one is added if absent, at size - 1, just ahead of the last row; with 8 rows
        // it goes to index 7.
        if (managers.parental.isDisabled() || managers.sessionData.isAnonymousLogin()) {
            if (parentalRow != null) {
                mRowsAdapter.remove(parentalRow);
                cleanupParentalRow();
            }
        } else {
            if (parentalRow == null) {
                parentalRow = createParentalLockRow(managers.parental);
                mRowsAdapter.add(mRowsAdapter.size() - 1, parentalRow);
            }
        }
        updateProfileMenuView();
    }

    /**
     * Finds the instance by TAG, so the fragment must have been added under that tag.
     */
    public static HomeFragment getHomeFragment(FragmentManager fragmentManager) {
        return (HomeFragment) fragmentManager.findFragmentByTag(HomeFragment.TAG);
    }

    /**
     * Clears only the reference; the adapter is left as it is.
     */
    private void cleanupParentalRow() {
        parentalRow = null;
    }

    /**
     * The storefront is refreshed once if any of its stripes holds PPV content.
     */
    public void invalidatePpvStripes() {
        // refresh ppv stripe if current screen is VOD
        if (mPageRowFactory.lastCreatedFragment != null && mPageRowFactory.lastCreatedFragment instanceof VodStorefrontFragment) {
            VodStorefrontFragment storefrontFragment =
                    mPageRowFactory.lastCreatedFragment instanceof VodStorefrontFragment
                            ? (VodStorefrontFragment)mPageRowFactory.lastCreatedFragment : null;
            if (storefrontFragment != null) {
                List<Stripe> list = storefrontFragment.getStripeList();
                if (list != null) {
                    for (Object object : list) {
                        if (object instanceof Stripe) {
                            Stripe stripe = (Stripe) object;
                            if (stripe.contentType == ContentType.PPV) {
                                storefrontFragment.refresh();
                                break;
                            }
                        }
                    }
                }
            }
        }

    }

    @Override
    public boolean handleBackKey() {
        final Fragment mainFragment = getCurrentMainFragment();
        if (mainFragment instanceof BackNavigation) {
            return  ((BackNavigation)mainFragment).handleBackKey();
        }
        return false;
    }

    /**
     * Requests focus for the view of the fragment in the activity's content container, if it has
     * one.
     */
    private void selectContentFragment() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        Fragment contentFragment = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (contentFragment != null && contentFragment.getView() != null) {
            contentFragment.getView().requestFocus();
        }
    }

    /**
     * Sends the name set by onHeadersTransitionStop, but only while reportScreenId is true.
     */
    public void reportScreenName() {

        if (reportScreenId) {
            AnalyticsEventListenerImpl.screenPresented(screenName);
        }
    }
}
