/*
 * Shows a fullscreen purchase page for one PurchasePageItem on top of the leanback error screen.
 * Its logo view becomes a full-size background image and its single button becomes either Buy or
 * Back. No purchase logic runs until the session's home promise delivers the ManagerHolder in
 * onViewCreated. That arrival sets the button's action and label, starts the background download,
 * and shows a not-available message when a purchase is required but not allowed. A Buy click hands
 * the item to PpvUiMgr, which reports back through the PPV status listener methods.
 */
package com.vallenex.itvfusion.tv.yourtv.purchase.page.fullscreen;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.app.BrowseSupportFragment.FragmentHost;
import androidx.leanback.app.BrowseSupportFragment.MainFragmentAdapter;
import androidx.leanback.app.ErrorSupportFragment;

import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.PurchasePageItem;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.ppv.Ppv;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.home.HomeFragment;
import com.vallenex.itvfusion.tv.yourtv.ppv.PpvUiMgr;
import com.vallenex.itvfusion.tv.yourtv.purchase.page.utils.PurchaseCommon;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

public class FullscreenPurchasePageFragment extends ErrorSupportFragment implements Promise.Hopeful, BrowseSupportFragment.MainFragmentAdapterProvider, PpvUiMgr.PpvTxStatusListener {
    private static final String TAG = FullscreenPurchasePageFragment.class.getSimpleName();
    private static final int LAYOUT_ERROR_MESSAGE = R.layout.fullscreen_purchase_page_error;

    /**
     * Created in onCreate; every promise passed to hope is held here, so hope must not be used
     * before onCreate.
     */
    private Promise.Holder mHopes = null;

    private MainFragmentAdapter<FullscreenPurchasePageFragment> mMainFragmentAdapter;

    private ImageView mBackgroundView;
    private Button mButton;

    /**
     * Stays null until the home promise arrives; initActionButton, getButtonText and
     * setErrorMessageVisibility all dereference it.
     */
    private ManagerHolder mManagers;

    private PurchasePageItem mPurchaseItem;

    /**
     * Holds one of the Actions constants, chosen in initActionButton and read by the click
     * listener at click time.
     */
    private int mAction;

    private PurchaseCommon mCommon;

    private TextView errorView;

    public static FullscreenPurchasePageFragment newInstance(PurchasePageItem purchase) {
        FullscreenPurchasePageFragment fragment = new FullscreenPurchasePageFragment();
        // The item is kept in a field, not in the arguments Bundle, which is left empty.
        fragment.mPurchaseItem = purchase;
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHopes = new Promise.Holder(Promise.Fragile.from(this));

        mCommon = new PurchaseCommon();

        // getMainFragmentAdapter creates the adapter on first use; the host is non-null only when
        // a BrowseSupportFragment has attached one, and then the title is hidden and the host is
        // told this view is ready.
        final FragmentHost fragmentHost = getMainFragmentAdapter().getFragmentHost();
        if (fragmentHost != null) {
            fragmentHost.showTitleView(false);
            fragmentHost.notifyViewCreated(getMainFragmentAdapter());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = (FrameLayout) super.onCreateView(inflater, container, savedInstanceState);
        mButton =  root.findViewById(R.id.button);
        mBackgroundView = modifyLogoToBackgroundImageView(root.findViewById(R.id.logo));

        // With a non-null root, inflate attaches the layout to root and returns root itself, so
        // errorMessage is the same FrameLayout and the error text view is found inside it.
        FrameLayout errorMessage = (FrameLayout) inflater.inflate(LAYOUT_ERROR_MESSAGE, root);
        errorView = errorMessage.findViewById(R.id.details_error_message);

        final int topMargin = getResources().getDimensionPixelSize(R.dimen.fs_purchase_button_top_margin);
        setTopMargin(mButton, topMargin);

        // Clears the error screen's own image and badge so that only the background view, button
        // and message remain.
        setImageDrawable(null);
        setBadgeDrawable(null);
        showTitle(false);
        return errorMessage;
    }

    /**
     * Turns the error screen's logo view into a black, centre-cropped, full-size background with
     * no margins or gravity; it stays INVISIBLE until a downloaded image is set on it.
     */
    private ImageView modifyLogoToBackgroundImageView(ImageView logoView){
        logoView.setBackgroundColor(Color.BLACK);
        logoView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) logoView.getLayoutParams();
        lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
        lp.height = FrameLayout.LayoutParams.MATCH_PARENT;
        lp.setMargins(0 ,0, 0,0);
        lp.setMarginEnd(0);
        lp.gravity = Gravity.NO_GRAVITY;
        logoView.setLayoutParams(lp);
        logoView.setVisibility(View.INVISIBLE);
        return logoView;
    }

    /**
     * Needs mManagers. The action defaults to BACK and becomes BUY only when the item requires a
     * purchase and edge allows purchases, the same test getButtonText uses for the label, so label
     * and action agree.
     */
    private void initActionButton() {
        final String buttonText = getButtonText();
        mAction = Actions.ACTION_BACK;
        if (TvUtils.isPurchaseRequired(mPurchaseItem)) {
            if (mManagers.edge.isPurchaseAllowed()) {
                mAction = Actions.ACTION_BUY;
            }
        }
        setButtonText(buttonText);
        setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (mAction) {
                    case Actions.ACTION_BUY:
                        ItvLog.d(TAG, "Purchase click");
                        // This fragment is passed both as the host for the purchase steps and as
                        // the listener that later receives OnPpvPurchase or OnPpvCancelPurchase.
                        PpvUiMgr.getInstance().startPurchaseProcess(getActivity().getSupportFragmentManager(), FullscreenPurchasePageFragment.this
                                , mPurchaseItem, FullscreenPurchasePageFragment.this);
                        break;

                    case Actions.ACTION_BACK:
                        if (getActivity() != null) {
                            getActivity().onBackPressed();
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The callback is bound to this fragment; all page setup waits for the ManagerHolder
        // because the button and error logic read mManagers.edge.
        ItvSession.getInstance().home().subscribe(new Promise.UICallback<ManagerHolder>(this) {
            @Override
            protected void onArrival(ManagerHolder value) {
                mManagers = value;

                initActionButton();

                downloadBackgroundImage();
                setErrorMessageVisibility(mPurchaseItem, true);
                // When the not-available message is shown, the button is removed from the layout
                // so the message stands alone.
                if (errorView.getVisibility() == View.VISIBLE) {
                    mButton.setVisibility(View.GONE);
                    mButton.requestFocus();

                }
            }

            @Override
            protected void onError(Exception error) {
                // Without managers, only the default background is applied and no action is
                // assigned to the button.
                setDefaultBackground(false);
            }
        });
    }

    /**
     * Sets a black fallback first, so the page has a background even when no image is given or the
     * download fails.
     */
    private void downloadBackgroundImage() {
        // Set default background
        setBackgroundDrawable(new ColorDrawable(Color.BLACK));

        // download override background image if specified
        if (mPurchaseItem.getBackgroundImageId() == -1L) {
            // An id of -1 means no image is configured, so the home progress bar is hidden here
            // because no download callback will do it.
            ItvLog.d(TAG, "Set default background image: no given image id.");
            hideHomeProgress();
            return;
        }
        Promise.UICallback <ImagePromise.Result> downloadCallback = new Promise.UICallback<ImagePromise.Result>(this) {
            @Override
            protected void onArrival(ImagePromise.Result result) {
                mBackgroundView.setVisibility(View.VISIBLE);
                // A ready drawable is preferred over the raw bitmap when the result carries both.
                if(result.drawable !=null) {
                    mBackgroundView.setImageDrawable(result.drawable);
                }else{
                    mBackgroundView.setImageBitmap(result.bitmap);
                }
                hideHomeProgress();
            }

            @Override
            protected void onError(Exception error) {
                setDefaultBackground(false);
                // The progress bar is hidden on failure as well as on success.
                hideHomeProgress();
                ItvLog.d(TAG, "Background image: downloaded failed :" + error);
            }
        };

        Size size = mCommon.getWindowSize(getActivity());
        // Portrait windows pick the vertical image: 1080x1920 gives width < height, so vertical;
        // 1920x1080, or an equal width and height, picks the horizontal one.
        long imageID = size.getWidth()< size.getHeight() ? mPurchaseItem.getFullscreenVerticalImageId(): mPurchaseItem.getFullscreenHorizontalImageId();
        mCommon.downloadImage(mManagers.edge, imageID, size, downloadCallback);
    }

    @Override
    public String getButtonText() {
        // Starts from the Back label. For a purchasable item the item's own button text is used,
        // or buy_now if that is null. The result is upper-cased, so "Buy now" becomes "BUY NOW".
        String buttonText = getString(R.string.back);
        if (TvUtils.isPurchaseRequired(mPurchaseItem)) {
            if (mManagers.edge.isPurchaseAllowed()) {
                buttonText = mPurchaseItem.getButtonText();
                if (buttonText == null) {
                    buttonText = getString(R.string.buy_now);
                }
            }
        }
        return buttonText.toUpperCase();
    }

    /**
     * Accepts any TextView, which includes the Button. The view's layout params must be
     * MarginLayoutParams or the cast fails.
     */
    private static void setTopMargin(TextView textView, int topMargin) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
        lp.topMargin = topMargin;
        textView.setLayoutParams(lp);
    }

    @Override
    public MainFragmentAdapter<FullscreenPurchasePageFragment> getMainFragmentAdapter() {
        if (mMainFragmentAdapter == null) {
            mMainFragmentAdapter = new MainFragmentAdapter<>(this);
        }
        return mMainFragmentAdapter;
    }

    @Override
    public <T, P extends Promise<T>> P hope(P promise) {
        return mHopes.hold(promise);
    }

    @Override
    public void OnPpvPurchase(CommonInfo ppv, Ppv.PpvPurchaseTxnStatus result) {
        // Every transaction status, success or not, is passed on to the result screen.
        PpvUiMgr.getInstance().showPurchaseResultFragment(result);
    }

    @Override
    public void OnPpvCancelPurchase(CommonInfo ppv, Ppv.PpvPurchaseTxnStatus result) {

    }

    private void hideHomeProgress(){
        // The cast assumes the host activity is SingleActivity; a detached fragment or a missing
        // HomeFragment is skipped silently.
        SingleActivity rootActivity = (SingleActivity)getActivity();
        if(rootActivity !=null) {
            HomeFragment homeFragment = rootActivity.getHomeFragment();
            if(homeFragment !=null){
                homeFragment.getProgressBarManager().hide();
            }
        }
    }

    public void setErrorMessageVisibility(PurchasePageItem purchase, boolean isVisible){
        String errorMessage = null;
        // The message is set only when a purchase is required but not allowed. Otherwise a view
        // that is VISIBLE or INVISIBLE is left unchanged, and a GONE view gets a null message,
        // which keeps it GONE.
        if (TvUtils.isPurchaseRequired(purchase) && !mManagers.edge.isPurchaseAllowed()) {
            errorMessage = getString(R.string.fire_tv_purchase_not_available_error);
        } else if (errorView.getVisibility()!=View.GONE) {
            return;
        }
        showPurchaseErrorMessage(errorMessage, isVisible);
    }

    private void showPurchaseErrorMessage(String errorMessage, boolean isVisible) {
        // Shows the text only when asked to and the message is non-empty; null or "" hides the
        // view completely.
        if (isVisible && !TextUtils.isEmpty(errorMessage)) {
            errorView.setText(errorMessage);
            errorView.setVisibility(View.VISIBLE);
        } else {
            errorView.setVisibility(View.GONE);
        }
    }

    private static class Actions {
        public static final int ACTION_BUY = 1;
        public static final int ACTION_BACK = 2;
    }
}
