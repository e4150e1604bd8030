/*
 * Shows a full-width leanback details page for one purchase item, with a background image, a
 * poster, a description and a single action button that either starts a pay-per-view purchase or
 * goes back. Lifecycle callbacks drive the page: onCreateView adds the extra background views,
 * onViewCreated builds the presenters and the row adapter, and onResume calls refresh. refresh
 * waits for the session's manager holder, then downloads both images and rebuilds the action
 * button from the item's purchase state. A broadcast receiver, registered only between onResume
 * and onPause, refreshes the page when parental control becomes locked. Promise callbacks are held
 * in a holder that is dropped when the view is destroyed.
 */
package com.vallenex.itvfusion.tv.yourtv.purchase.page.detailed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.app.DetailsSupportFragment;
import androidx.leanback.app.DetailsSupportFragmentBackgroundController;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.DetailsOverviewLogoPresenter;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.FullWidthDetailsOverviewSharedElementHelper;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.OnActionClickedListener;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.SparseArrayObjectAdapter;

import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.PurchasePageItem;
import com.vallenex.android.TrailerStripeObject;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.backoffice.configurables.StripeStyle;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Refreshable;
import com.vallenex.android.ppv.Ppv;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.ActionListener;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.login.LoadingFragment;
import com.vallenex.itvfusion.tv.yourtv.ondemand.AssetViewPresenter;
import com.vallenex.itvfusion.tv.yourtv.ppv.PpvUiMgr;
import com.vallenex.itvfusion.tv.yourtv.purchase.page.utils.PurchaseCommon;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;
import com.vallenex.itvfusion.tv.yourtv.widget.AssetCardView;
import com.vallenex.itvfusion.tv.yourtv.widget.BadgeTitleView;
import com.vallenex.itvfusion.tv.yourtv.widget.CustomListRowPresenter;

import java.util.List;
import java.util.Locale;

/**
 * Shows the details of a purchasable item on the screen: a description, a background and poster image,
 * and an action button to purchase the item or go back. An optional trailer stripe can be shown below.
 */
public class PurchasePageFragment extends DetailsSupportFragment
    implements Promise.Hopeful, OnActionClickedListener, Refreshable,
               BrowseSupportFragment.MainFragmentAdapterProvider, PpvUiMgr.PpvTxStatusListener {

  /**
   * Tag used for every log line from this fragment.
   */
  public static final String TAG = "PurchasePageFragment";

  /**
   * Transition name given to the shared element helper, so the poster can animate in from the
   * screen that opened this page.
   */
  public static final String SHARED_ELEMENT_NAME_PURCHASE = "purchase";
  /**
   * Action ids double as keys in the sparse action adapter and as the switch cases in
   * onActionClicked.
   */
  public static final int ACTION_PURCHASE = 1;
  public static final int ACTION_BACK = 2;

  /**
   * Timeout in milliseconds handed to the shared element enter transition in setupAdapter.
   */
  private static final long IMAGE_TIMEOUT = 2_000;

  /**
   * Created in onCreate; supplies window size, image download and focus pause/resume helpers.
   */
  PurchaseCommon mCommon;

  private ActionListener clickListener;

  /**
   * Root row adapter: index 0 holds the details overview row, and a trailer ListRow may be
   * appended after it.
   */
  private ArrayObjectAdapter mAdapter;
  private ArrayObjectAdapter trailerListRowAdapter;   // adapter to hold trailer listrow

  /**
   * Created in setupAdapter and re-created in refresh only if it is null; also receives the
   * downloaded poster and the action adapter.
   */
  private DetailsOverviewRow detailsRow;
  private PurchasePageDescriptionPresenter detailsDescriptionPresenter;
  private PurchaseOverviewRowPresenter detailsRowPresenter;

  /**
   * Set only through newInstance; loadTrailerStripe reads element 0 and ignores the rest.
   */
  private List<Stripe> allStripes;  // trailer stripe always the first one

  /**
   * Poster size settings; downloadPosterImage asks for a bitmap of exactly these width and height
   * values.
   */
  private AssetViewPresenter.ImageCardViewImageDimensions imageDimens;

  private BadgeTitleView mBadgeTitleView;
  private ImageView mBackgroundView;

  private HorizontalGridView actionsRowView;
  /**
   * Full-size view filled with the info background colour; must exist before setupAdapter, which
   * hands it to the overview row presenter.
   */
  View infoBackground;
  private BrowseSupportFragment.MainFragmentAdapter<PurchasePageFragment> mMainFragmentAdapter;
  private static Bitmap TRANSITION_POSTER;

  /**
   * Holds every promise passed to hope(); drop() in onDestroyView releases them together.
   */
  private Promise.Holder hopes = null;
  /**
   * Last manager holder delivered by the session; compared by identity in refresh so images are
   * downloaded again only when a different holder arrives.
   */
  private ManagerHolder managers;
  /**
   * False while the action adapter is empty; while false, onSetDetailsOverviewRowStatus leaves the
   * error message visibility unchanged.
   */
  private boolean buttonInitialisationComplete = false;
  private BroadcastReceiver parentalChangeReceiver;  // receiver for parental change
  /**
   * Package-private and false by default, so refresh loads the trailer stripe only when other code
   * sets it to true.
   */
  boolean showTrailerStripe = false;
  private PurchasePageItem mPurchaseItem;


  /**
   * The listener, stripes and item are stored straight into fields; the arguments bundle stays
   * empty and carries none of them.
   */
  public static PurchasePageFragment newInstance(ActionListener clickListener,
                                                 List<Stripe> allStripes, PurchasePageItem mPurchaseItem){
    Bundle args = new Bundle();
    PurchasePageFragment frag = new PurchasePageFragment();
    frag.clickListener = clickListener;
    frag.allStripes = allStripes;
    frag.mPurchaseItem = mPurchaseItem;
    frag.setArguments(args);
    return frag;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mCommon = new PurchaseCommon();
    // The holder is tied to this fragment, so callbacks registered through hope() are bound to its
    // lifetime.
    hopes = new Promise.Holder(Promise.Fragile.from(this));
    DetailsSupportFragmentBackgroundController detailsController = new DetailsSupportFragmentBackgroundController(
            this);
    // The details background shows this solid colour, the same one used for the info background
    // view, and scrolls with parallax.
    detailsController.setSolidColor(getResources().getColor(R.color.purchase_page_info_bg));
    detailsController.enableParallax();
    // Poster dimensions computed for 2 columns with 64 as the spacing argument, matching the
    // values used for the trailer row in setupAdapter.
    imageDimens = new AssetViewPresenter.ImageCardViewImageDimensions(getActivity(), 0, 2, 64);
    // create receiver for parental control changes
    parentalChangeReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        if ("com.vallenex.itvfusion.tv.yourtv.PARENTAL_CHANGE".equals(intent.getAction())) {
          // A missing extra counts as locked, so a broadcast without it still triggers a refresh.
          boolean parentalLocked = intent.getBooleanExtra("PARENTAL_LOCKED", true);
          if (parentalLocked) {
            if (getActivity() instanceof SingleActivity) {
              // refresh page only when shown to prevent unnecessary delays
              if (((SingleActivity) getActivity()).isSecondaryViewToFront()) {
                refresh();
              }
            }
          }
        }
      }
    };

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The leanback root is a BrowseFrameLayout; the extra views go into its existing background
    // and rows dock containers.
    BrowseFrameLayout root = (BrowseFrameLayout) super.onCreateView(inflater, container, savedInstanceState);
    addBackgroundImageView((FrameLayout) root.findViewById(R.id.details_background_view));
    addInfoBackground(root);
    return root;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    mBadgeTitleView = (BadgeTitleView) getTitleView();
    // mPurchaseItem comes from newInstance and must be non-null here.
    setBadgeTitle(mBadgeTitleView, mPurchaseItem.getTitle());
    // Runs after onCreateView, so infoBackground already exists when the row presenter is built.
    setupAdapter();
    // The host is null when the fragment is not inside a BrowseSupportFragment; then the title and
    // view-created notifications are skipped.
    BrowseSupportFragment.FragmentHost host = getMainFragmentAdapter().getFragmentHost();
    if (host != null) {
      host.showTitleView(false);
      host.notifyViewCreated(getMainFragmentAdapter());
    }
  }

  /**
   * Sets the fragment title, then restyles the badge title's text view and pins it to the top
   * start corner of its frame.
   */
  private void setBadgeTitle(BadgeTitleView view, String title) {
    setTitle(title);
    view.showTitle(true);
    TextView titleTextView = view.getTextView();
    FrameLayout.LayoutParams layoutParams =
        (FrameLayout.LayoutParams) titleTextView.getLayoutParams();
    TextViewCompat.setTextAppearance(
        titleTextView, R.style.PurchasePageTitle);
    layoutParams.gravity = Gravity.START | Gravity.TOP;
    titleTextView.setLayoutParams(layoutParams);
  }

  /**
   * Adds a black, centre-cropped, full-size image view once; later calls reuse mBackgroundView,
   * and a null container leaves it unset.
   */
  private void addBackgroundImageView(FrameLayout mDetailBackground) {
    if(mDetailBackground == null) return;
    if (mBackgroundView == null) {
      mBackgroundView = new ImageView(getContext());
      mBackgroundView.setBackgroundColor(Color.BLACK);
      mBackgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
      ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      mDetailBackground.addView(mBackgroundView, layoutParams);
    }
  }

  private void addInfoBackground(View root) {
    if(root == null) return;
    // Unlike the background container, this container is not null-checked before addView.
    FrameLayout mDetailBackground = root.findViewById(R.id.details_rows_dock);

    if(infoBackground == null) {
      infoBackground = new View(getActivity());
      ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      infoBackground.setBackgroundResource(R.color.purchase_page_info_bg);
      mDetailBackground.addView(infoBackground, layoutParams);
    }
  }

  /**
   * Fetches the background image at the window size and shows it in mBackgroundView; an id of -1
   * means the item has none, and nothing is requested.
   */
  private void downloadBackgroundImage() {
    final PurchasePageItem parentInfo = mPurchaseItem;
    long bgImgId = parentInfo.getBackgroundImageId();
    if (-1 == bgImgId) {
      ItvLog.d(TAG, "Set default background image: no given image id.");
      return;
    }
    final Promise.UICallback downloadCallback = new Promise.UICallback<ImagePromise.Result>(this) {
      @Override
      protected void onArrival(ImagePromise.Result result) {
        // A drawable result takes precedence; the bitmap is used only when no drawable came back.
        if (result.drawable != null) {
          mBackgroundView.setImageDrawable(result.drawable);
        } else {
          mBackgroundView.setImageBitmap(result.bitmap);
        }
      }

      @Override
      protected void onError(Exception error) {
        // On failure the background keeps whatever it showed before, the black colour for a new
        // view.
        ItvLog.d(TAG, "Background image: downloaded failed :" + error);
      }
    };

    Size size = mCommon.getWindowSize(getActivity());
    mCommon.downloadImage(managers.edge, bgImgId, size, downloadCallback);
  }

  /**
   * Always shows the default portrait poster first, so a missing id (-1) or a failed download
   * leaves that placeholder in place.
   */
  private void downloadPosterImage() {

    // 1. reset the image holder
    drawEmptyImage(getActivity(), imageDimens, detailsRow, false);

    // 2. download poster image
    final PurchasePageItem parentInfo = mPurchaseItem;
    long posterImgId = parentInfo.getPosterImageId();
    if (-1 == posterImgId) {
      ItvLog.d(TAG, "Set default poster image: no given image id.");
      return;
    }
    Promise.UICallback downloadCallback = new Promise.UICallback<ImagePromise.Result>(this) {
      @Override
      protected void onArrival(ImagePromise.Result result) {
        if (result.drawable != null) {
          detailsRow.setImageDrawable(result.drawable);
        } else {
          detailsRow.setImageBitmap(getContext(), result.bitmap);
        }
      }

      @Override
      protected void onError(Exception error) {
        ItvLog.d(TAG, "Poster image: downloaded failed :" + error);
        drawEmptyImage(getActivity(), imageDimens, detailsRow, false);
      }
    };
    // Requests the poster at the card bitmap size, not the window size used for the background.
    Size size = new Size(imageDimens.getBitmapWidth(), imageDimens.getBitmapHeight());
    mCommon.downloadImage(managers.edge, posterImgId, size, downloadCallback);
  }

  @Override
  public void onStart() {
    // Focus handling is paused before super.onStart and resumed after it, so any focus changes
    // leaf back views make while starting happen inside the pause.
    mCommon.onFragmentFocusPause((ViewGroup) getView());
    super.onStart();
    mCommon.onFragmentFocusResume((ViewGroup) getView());
    ((SingleActivity) getActivity()).hidePlayback();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Refreshes on every resume, so the button and images reflect purchase or session changes made
    // while the page was hidden.
    refresh();

    if (getActivity() != null) {
      // Registered here and unregistered in onPause, so the parental receiver only runs while the
      // fragment is resumed.
      getActivity().registerReceiver(
          parentalChangeReceiver, new IntentFilter("com.vallenex.itvfusion.tv.yourtv.PARENTAL_CHANGE"));
    }
  }

  @Override
  public void onPause() {
    ItvLog.d(TAG, "onPause()");

    if (getActivity() != null && parentalChangeReceiver != null) {
      getActivity().unregisterReceiver(parentalChangeReceiver);
    }
    super.onPause();
  }

  @Override
  public void onDestroyView() {
    // Drops held promises before the views go away, so pending image or data callbacks cannot
    // reach destroyed views.
    hopes.drop();
    super.onDestroyView();
  }

  @Override // from Refreshable
  public void refresh() {

    // Hides the host title and reports data ready each time, matching onViewCreated.
    BrowseSupportFragment.FragmentHost host = getMainFragmentAdapter().getFragmentHost();
    if (host != null) {
      host.showTitleView(false);
      host.notifyDataReady(getMainFragmentAdapter());
    }

    // Clears the buttons and the ready flag before rebuilding, so the description's error message
    // is not updated against stale actions.
    if (detailsRow != null) {
      buttonInitialisationComplete = false;
      detailsRow.setActionsAdapter(new SparseArrayObjectAdapter());
    }
    // The home promise delivers the manager holder; the identity check below limits image
    // downloads to the first holder and to any replacement.
    ItvSession.getInstance().home().subscribe(new Promise.UICallback<ManagerHolder>(this) {
      @Override
      protected void onArrival(ManagerHolder managers) {
        if (PurchasePageFragment.this.managers != managers) {
          PurchasePageFragment.this.managers = managers;
          detailsDescriptionPresenter.setManagersHolder(PurchasePageFragment.this.managers);
          downloadBackgroundImage();
          downloadPosterImage();
        }
      }

      @Override
      protected void onError(Exception error) {

      }
    });

    // Normally detailsRow already exists from setupAdapter, so only its item is replaced; the null
    // branch re-creates it and adds it to mAdapter.
    if (detailsRow == null) {
      detailsRow = new DetailsOverviewRow(mPurchaseItem);
      mAdapter.add(detailsRow);
    } else {
      detailsRow.setItem(mPurchaseItem);
    }
    // Reads managers.edge directly, so it relies on the managers field already holding a holder
    // when refresh runs.
    setActionButtons();



    if (showTrailerStripe) {
      loadTrailerStripe();
    }

  }

  // implement click handler
  @Override
  public void onActionClicked(Action action) {
    ItvLog.d(TAG, "onActionClicked() " + action);
    // Action ids are longs in leanback; they are narrowed to int to switch on ACTION_PURCHASE and
    // ACTION_BACK.
    int actionId = (int) action.getId();
    switch (actionId) {
      case ACTION_PURCHASE: {
        PpvUiMgr ppvObj = PpvUiMgr.getInstance();
        // This fragment is passed both as the host fragment and as the status listener, so the
        // outcome comes back through OnPpvPurchase or OnPpvCancelPurchase.
        ppvObj.startPurchaseProcess(getActivity().getSupportFragmentManager(), this, mPurchaseItem, this);
      } break;
      case ACTION_BACK: {
          if (getActivity() != null)
            getActivity().onBackPressed();
      } break;
      default: {
        // Unknown action ids only show the action's text in a short toast.
        Toast.makeText(getActivity(), action.toString(), Toast.LENGTH_SHORT).show();
      }
    }
  }

  @Override
  protected void onSetRowStatus(RowPresenter presenter, RowPresenter.ViewHolder viewHolder, int adapterPosition, int selectedPosition, int selectedSubPosition) {
    super.onSetRowStatus(presenter, viewHolder, adapterPosition, selectedPosition, selectedSubPosition);
    ItvLog.d(TAG, String.format(Locale.ROOT, "onSetRowStatus() (presenter: %s) (viewHolder: %s) (adapterPosition: %d) (selectedPosition: %d) (selectedSubPosition: %d)",
            presenter, viewHolder, adapterPosition, selectedPosition, selectedSubPosition));
  }

  @Override
  protected void onSetDetailsOverviewRowStatus(FullWidthDetailsOverviewRowPresenter presenter, FullWidthDetailsOverviewRowPresenter.ViewHolder viewHolder, int adapterPosition, int selectedPosition, int selectedSubPosition) {
    super.onSetDetailsOverviewRowStatus(presenter, viewHolder, adapterPosition, selectedPosition, selectedSubPosition);
      // Caches the actions row grid whenever the overview row state changes.
      ViewGroup actionsRow = viewHolder.getActionsRow();
      if (actionsRow instanceof HorizontalGridView) {
        actionsRowView = (HorizontalGridView) actionsRow;
      }
      if (detailsDescriptionPresenter != null && buttonInitialisationComplete) {
        // The error message is hidden in the half state and shown otherwise, but only once
        // setActionButtons has filled the action adapter.
        detailsDescriptionPresenter.setErrorMessageVisibility(mPurchaseItem, viewHolder.getState() != FullWidthDetailsOverviewRowPresenter.STATE_HALF);
      }
      if (detailsDescriptionPresenter != null) {
        // the top space above the description depends on whether the overview row is in full state
        boolean stateFull = FullWidthDetailsOverviewRowPresenter.STATE_FULL == viewHolder.getState();

        detailsDescriptionPresenter.updateContentTopSpace(stateFull ?
            actionsRow.getResources().getDimensionPixelSize(
                R.dimen.lb_details_v2_description_margin_top)
            : actionsRow.getResources().getDimensionPixelSize(
                R.dimen.safe_zone_vertical));
      }
  }

  /**
   * clearImage true removes the poster bitmap; false shows the default portrait poster drawable,
   * which is what both callers request.
   */
  private static void drawEmptyImage(Context context, AssetViewPresenter.ImageCardViewImageDimensions imageDimens, DetailsOverviewRow detailsRow, boolean clearImage) {
    if(clearImage) {
      detailsRow.setImageBitmap(context, null);
    } else {
      Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.default_poster_portrait, context.getTheme());
      detailsRow.setImageDrawable(drawable);
    }
  }

  /**
   * Builds the presenter selector: the overview row presenter for DetailsOverviewRow and a two-row
   * custom presenter for ListRow, then sets the adapter with the details row at index 0.
   */
  private void setupAdapter() {
    DetailsOverviewLogoPresenter detailsOverviewLogoPresenter = new DetailsOverviewLogoPresenter();
    // Set detail background and style.
    detailsDescriptionPresenter = new PurchasePageDescriptionPresenter(getActivity());
    detailsRowPresenter = new PurchaseOverviewRowPresenter(getActivity(), detailsDescriptionPresenter, detailsOverviewLogoPresenter, infoBackground);
    detailsRowPresenter.setActionsBackgroundColor(ContextCompat.getColor(getActivity(), R.color.details_action_btn_bar));

    // Hook up transition element.
    FullWidthDetailsOverviewSharedElementHelper sharedElementHelper = new FullWidthDetailsOverviewSharedElementHelper();
    sharedElementHelper.setSharedElementEnterTransition(
        getActivity(), SHARED_ELEMENT_NAME_PURCHASE, IMAGE_TIMEOUT);
    ItvLog.d(TAG, "prepareEntranceTransition");

    detailsRowPresenter.setListener(sharedElementHelper);
    // The overview row presenter takes no part in the entrance transition; only the shared element
    // helper animates the poster.
    detailsRowPresenter.setParticipatingEntranceTransition(false);
    detailsRowPresenter.setOnActionClickedListener(this);

    ClassPresenterSelector presenterSelector = new ClassPresenterSelector();
    mAdapter = new ArrayObjectAdapter(presenterSelector);

    presenterSelector.addClassPresenter(DetailsOverviewRow.class, detailsRowPresenter);
    // ListRow height is the poster height for 2 columns with spacing 64 plus the medium card title
    // height, so trailer cards fit with their titles.
    int assetPannelHeight = AssetCardView.calculatePosterSize(getActivity(), StripeStyle.getHorizontalSpacing(64), 2, 64).getHeight();
    assetPannelHeight += this.getContext().getResources().getDimensionPixelSize(R.dimen.card_title_medium_height);
    presenterSelector.addClassPresenter(ListRow.class, new CustomListRowPresenter(2, assetPannelHeight, true));

    detailsRow = new DetailsOverviewRow(mPurchaseItem);
    mAdapter.add(detailsRow);

    setAdapter(mAdapter);
  }

  /**
   * Builds a fresh adapter holding one action: PURCHASE when the item needs purchase and the edge
   * manager allows buying, otherwise BACK.
   */
  private void setActionButtons() {
    SparseArrayObjectAdapter actionAdapter = new SparseArrayObjectAdapter();
    /* set action button - Purchase button if purchase required, else Back */
    String buttonText = getButtonText();
    // Example: purchase required but not allowed gives ACTION_BACK with the text from
    // getButtonText, which uses the same condition.
    int actionId = TvUtils.isPurchaseRequired(mPurchaseItem) &&
                   managers.edge.isPurchaseAllowed() ? ACTION_PURCHASE : ACTION_BACK;

    Action action = new Action(actionId, buttonText);
    setAction(actionAdapter, action);

    detailsRow.setActionsAdapter(actionAdapter);
    buttonInitialisationComplete = true;
  }

  /**
   * Back text by default; when purchase is required and allowed, the item's own text, or buy_now
   * if that is null; the result is upper-cased in the default locale.
   */
  private String getButtonText() {
    String buttonText;
    buttonText = getString(R.string.back);
    if (TvUtils.isPurchaseRequired(mPurchaseItem) && managers.edge.isPurchaseAllowed()) {
      buttonText = mPurchaseItem.getButtonText();
      if(buttonText == null) buttonText = getString(R.string.buy_now);
    }
    return buttonText.toUpperCase();
  }

  /**
   * Stores the action under its id unless an action with the same id and label is already there;
   * on the fresh adapter from setActionButtons it is always stored.
   */
  private void setAction(SparseArrayObjectAdapter actionAdapter, Action action) {
    int id = (int) action.getId();
    int index = actionAdapter.indexOf(id);
    if (index < 0 || !((Action) actionAdapter.get(index)).getLabel1().equals(action.getLabel1())) {
      actionAdapter.set(id, action);
    }
  }

  protected void loadTrailerStripe() {
    // Returns early once a trailer row adapter exists, so later refreshes do not reload the
    // stripe.
    if (trailerListRowAdapter != null)
      return;
      /* load trailer stripe data */
    if (allStripes != null && allStripes.size() > 0) {
      final Stripe stripe = allStripes.get(0); // Trailer stripe is always expected to be first one in the list
      TrailerStripeObject trailerItem = new TrailerStripeObject(getActivity(), ItvObjectType.TRAILER,
              stripe.getTitle(), stripe.category.getUri());
      // Recurring subscription: the callback runs for each page the trailer promise delivers, and
      // empty pages add no row.
      trailerItem.getPagingPromise().subscribeRecurring(new Promise.UICallback<List<CommonInfo>>(PurchasePageFragment.this) {
        @Override
        protected void onArrival(final List<CommonInfo> datas) {
          if(!datas.isEmpty()) {
            HeaderItem header = new HeaderItem(stripe.getTitle());
            AssetViewPresenter titlePresenter1 = new AssetViewPresenter(Promise.Fragile.from(PurchasePageFragment.this));
            // Each non-empty delivery creates a new row adapter and appends a new ListRow after
            // the details row.
            trailerListRowAdapter = new ArrayObjectAdapter(titlePresenter1);
            trailerListRowAdapter.addAll(0, datas);
            mAdapter.add(new ListRow(header, trailerListRowAdapter));
          }
        }
        @Override
        protected void onError(Exception error) {
        }
      });
    }
  }

  /**
   * Removes the fragment tagged LoadingFragment and pops the back stack entry that
   * showLoadingFragment pushed.
   */
  private void hideLoadingFragment() {
    FragmentManager fragmentManager = getFragmentManager();

    if ( fragmentManager != null ){
      Fragment loadingFrag = fragmentManager
          .findFragmentByTag("LoadingFragment");
      if (loadingFrag != null) {
        fragmentManager.beginTransaction()
            .remove(loadingFrag)
            .commit();
        // pop out the loading fragment from back stack
        fragmentManager.popBackStack();
      }
    }
  }

  /// show loading fragment
  private void showLoadingFragment() {
    // Adds a loading fragment only if none with the tag exists, replacing the details root content
    // and pushing a back stack entry so hideLoadingFragment can pop it.
    FragmentManager fragmentManager = getFragmentManager();
    if ( fragmentManager != null &&
        fragmentManager.findFragmentByTag("LoadingFragment") == null) {
      fragmentManager.beginTransaction()
          .replace(R.id.details_fragment_root,
              LoadingFragment.newInstance(false),
              "LoadingFragment")
          .addToBackStack("LoadingFragment")
          .commit();
    }
  }

  // region Hopeful

  @Override
  public <T, P extends Promise<T>> P hope(P promise) {
    // Registers the promise with the holder so it is dropped in onDestroyView.
    return hopes.hold(promise);
  }
  //endregion

  @Override
  public BrowseSupportFragment.MainFragmentAdapter<PurchasePageFragment> getMainFragmentAdapter() {
    // Created lazily and then reused, so refresh and onViewCreated notify the host with the same
    // adapter instance.
    if (mMainFragmentAdapter == null) {
      mMainFragmentAdapter = new BrowseSupportFragment.MainFragmentAdapter<PurchasePageFragment>(this);
    }
    return mMainFragmentAdapter;
  }

  @Override
  public void OnPpvPurchase(CommonInfo comInfo, Ppv.PpvPurchaseTxnStatus purchaseStatus) {
    PpvUiMgr ppvUiMgr = PpvUiMgr.getInstance();
    // Only the transaction status is used; the purchased item is ignored and the page is not
    // refreshed here.
    ppvUiMgr.showPurchaseResultFragment(purchaseStatus);
  }

  @Override
  public void OnPpvCancelPurchase(CommonInfo comInfo, Ppv.PpvPurchaseTxnStatus purchaseStatus) {
    // Do Nothing
  }

}
