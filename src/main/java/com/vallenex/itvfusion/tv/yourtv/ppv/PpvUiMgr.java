/*
 * Coordinates the TV pay-per-view purchase and cancellation flows and watches free-preview windows
 * during live playback. A single shared instance stores the fragment manager, program, originating
 * fragment and listener when startPurchaseProcess or startCancelPurchaseProcess opens a
 * confirmation step. Later calls (updatePpvPurchaseConfirmation, updatePpvCancelConfirmation,
 * onSuccess after a PIN check) read that stored state to send the request, close the guided steps,
 * and refresh or start playback. onPlaybackStarted starts a self-reposting timer that checks
 * whether a free preview has run out and then calls switchChannel. processPpvResyncCommand applies
 * a PPV resync and retunes a purchased event if needed.
 */
package com.vallenex.itvfusion.tv.yourtv.ppv;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.leanback.app.GuidedStepSupportFragment;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.PurchasePageItem;
import com.vallenex.android.UxByService;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.EpgProgram;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Refreshable;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvChannelUnit;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.ppv.Ppv;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.CheckLoginPINFragment;
import com.vallenex.itvfusion.tv.yourtv.ErrorFragment;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedStepFragment;
import com.vallenex.itvfusion.tv.yourtv.home.HomeFragment;
import com.vallenex.itvfusion.tv.yourtv.login.OnPinConfirmationListener;
import com.vallenex.itvfusion.tv.yourtv.player.FullScreenPlaybackInfo;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackFragment;
import com.vallenex.itvfusion.tv.yourtv.purchase.page.steps.PurchasePageConfirmationFragment;
import com.vallenex.itvfusion.tv.yourtv.purchase.page.steps.PurchasePagePinFragment;

public class PpvUiMgr implements OnPinConfirmationListener {

    private static final String TAG = "PpvUiMgr";
    /**
     * Lazily created by getInstance; every caller shares this one object and the purchase state
     * held in its fields.
     */
    static PpvUiMgr instance = null;
    SingleActivity singleActivity = null;
    /**
     * Free-preview monitor state: a null program or a zero start time or channel id means no
     * preview is being watched, and processFreePreviewMonitorTimer stops when it sees that.
     */
    CommonInfo ppvFreePreviewProgramInfo = null;
    long freePreviewProgramStartTime = 0;
    int freePreviewChannelId = 0;
    TvChannel freePreviewChannel = null;
    /**
     * Delay passed to postOnUIThread each time a free-preview check is posted or re-posted.
     */
    static final int FREE_PREVIEW_MONITOR_TIMER_INTERVAL = 5000;
    /**
     * Fragment manager from the latest start call, used by result callbacks and handleBackKey to
     * pop or finish the guided steps.
     */
    FragmentManager mFm = null;
    boolean isPpvPurchaseInProgress = false;
    CommonInfo ppvProgramInfo = null;
    Fragment reqOriginatedFragment = null;
    Promise<Ppv.PpvPurchaseTxnStatus> mPurchasePromise = null;
    Promise<Boolean> mCancelPpvPromise = null;
    int fragmentIdBackStackPpvConfirm = 0;
    /**
     * PIN step shown by updatePpvPurchaseConfirmation, kept so onSuccess can show a credit error
     * on it; cleared by finishPurchase and handleBackKey.
     */
    CustomGuidedStepFragment fragmentBackStackPinReq = null;
    /**
     * True from the moment a confirmation step is shown until the user declines, a result arrives,
     * or handleBackKey runs; finishPurchase only acts while it is set.
     */
    boolean is_purchase_process_on = false;
    /**
     * Result dialog from showPurchaseResultFragment; purchasePageResultClick removes it on a
     * failed result.
     */
    ErrorFragment errorFragment;

    public enum PpvItemStatus {

        /**
         * The EPG program is not a PPV program.
         */
        PPV_ITEM_NOT_A_PPV_ITEM,

        /**
         * The PPV program needs to be purchased.
         */
        PPV_ITEM_NEED_PURCHASE,

        /**
         * The PPV program has already been purchased.
         */
        PPV_ITEM_PURCHASED,

        /**
         * The PPV program is a free program.
         */
        PPV_ITEM_FREE_PROGRAM,

        /**
         * The PPV program is currently in a free preview window.
         */
        PPV_ITEM_IN_FREE_PREVIEW,

        /**
         * The PPV program is currently out of purchase window.
         */
        PPV_ITEM_OUT_OF_PURCHASE_WINDOW
    }

    public enum PpvTransactionStatus {

        /**
         * The PPV transaction result is okay.
         */
        PPV_TXN_STATUS_OKAY,

        /**
         * The PPV transaction failed.
         */
        PPV_TXN_STATUS_FAILED

    }

    PpvUiMgr()
    {

    }

    public static PpvUiMgr getInstance()
    {
        if (instance == null)
            instance = new PpvUiMgr();

        return instance;
    }

    public void setContext(Context context)
    {
        // The context must be a SingleActivity or the cast throws ClassCastException; the
        // free-preview and resync code call into it later.
        singleActivity = (SingleActivity)context;
    }

    public Ppv.PpvItemStatus getPpvItemStatus(CommonInfo ppvProgramInfo)
    {
        // Default when the item is neither an EpgProgram nor a buyable PurchasePageItem, including
        // when Ppv.getPpvItem returns null.
        Ppv.PpvItemStatus status = Ppv.PpvItemStatus.PPV_ITEM_FREE_TO_WATCH;
        // Resolves the argument to its PPV item before the type checks, so the argument itself is
        // replaced.
        ppvProgramInfo = Ppv.getPpvItem(ppvProgramInfo);

        if(ppvProgramInfo instanceof  EpgProgram) {
            // EPG programs get their status from the session's PPV controller; purchase-page items
            // are judged only by isEnableBuy.
            status = ItvSession.getInstance().getPpvController().getPpvItemStatus(ppvProgramInfo);
        }
        else if (ppvProgramInfo instanceof PurchasePageItem)
        {
            PurchasePageItem item = (PurchasePageItem) ppvProgramInfo;
            if(item.isEnableBuy())
            {
                status = Ppv.PpvItemStatus.PPV_ITEM_NEED_PURCHASE;
            }
        }

        return status;
    }

    /**
     * Receives the outcome of a purchase or cancellation started through this manager; it is
     * stored per flow and replaced by the next start call.
     */
    public interface PpvTxStatusListener {
        void OnPpvPurchase(CommonInfo ppvProgramInfo, Ppv.PpvPurchaseTxnStatus status);
        void OnPpvCancelPurchase(CommonInfo ppvProgramInfo, Ppv.PpvPurchaseTxnStatus status);
    }

    PpvTxStatusListener txListener = null;


    /**
     * Opens the purchase confirmation only when the item needs purchase or is in a free preview;
     * for any other status nothing changes, yet the method still returns true.
     */
    public boolean startPurchaseProcess(final FragmentManager fm, final Fragment reqOriginatedfragment, CommonInfo ppvProgramInfo, PpvTxStatusListener listener)
    {
        CommonInfo ppvItem = Ppv.getPpvItem(ppvProgramInfo);

        Ppv.PpvItemStatus status = getPpvItemStatus(ppvItem);
        if (Ppv.PpvItemStatus.PPV_ITEM_NEED_PURCHASE == status ||
                Ppv.PpvItemStatus.PPV_ITEM_IN_FREE_PREVIEW == status) {

            is_purchase_process_on = true;
            // The fragment type is chosen from the argument passed in, while the fragment itself
            // is given the resolved PPV item.
            if(ppvProgramInfo instanceof PurchasePageItem){
                PurchasePageConfirmationFragment purchasePagePinFragment = PurchasePageConfirmationFragment.newInstance();
                purchasePagePinFragment.setPpvUiManager(this);
                purchasePagePinFragment.setPpvProgram(ppvItem);
                // The confirmation fragment is given this manager; the user's answer comes back
                // through updatePpvPurchaseConfirmation.
                fragmentIdBackStackPpvConfirm = GuidedStepSupportFragment.add(fm, purchasePagePinFragment);
            } else {
                PpvConfirmation ppvConfirmationFragment = PpvConfirmation.newInstance();
                ppvConfirmationFragment.SetPpvUiManager(this);
                ppvConfirmationFragment.SetPpvProgram(ppvItem);
                ppvConfirmationFragment.SetIsPpvPurchase(true);
                fragmentIdBackStackPpvConfirm = GuidedStepSupportFragment.add(fm, ppvConfirmationFragment);
            }

            reqOriginatedfragment.getActivity().setTheme(R.style.AppTheme);
            // These fields are overwritten on each start call, so only one purchase or
            // cancellation can be tracked at a time.
            mFm = fm;
            isPpvPurchaseInProgress = true;
            this.ppvProgramInfo = ppvProgramInfo;
            reqOriginatedFragment = reqOriginatedfragment;
            txListener = listener;
        }
        return true;
    }


    /**
     * Same as startPurchaseProcess but only for items already purchased, and the fragment type is
     * chosen from the resolved PPV item rather than the argument.
     */
    public boolean startCancelPurchaseProcess(final FragmentManager fm, final Fragment reqOriginatedfragment, CommonInfo ppvProgramInfo, PpvTxStatusListener listener)
    {
        CommonInfo ppvItem = Ppv.getPpvItem(ppvProgramInfo);
        Ppv.PpvItemStatus status = getPpvItemStatus(ppvItem);
        if (Ppv.PpvItemStatus.PPV_ITEM_PURCHASED == status ) {

            is_purchase_process_on = true;
            if(ppvItem instanceof PurchasePageItem){
                PurchasePageConfirmationFragment purchasePagePinFragment = PurchasePageConfirmationFragment.newInstance();
                purchasePagePinFragment.setPpvUiManager(this);
                purchasePagePinFragment.setPpvProgram(ppvItem);
                reqOriginatedfragment.getActivity().setTheme(R.style.AppTheme);
                fragmentIdBackStackPpvConfirm = GuidedStepSupportFragment.add(fm, purchasePagePinFragment);
            }else{
                PpvConfirmation ppvConfirmationFragment = PpvConfirmation.newInstance();
                ppvConfirmationFragment.SetPpvUiManager(this);
                ppvConfirmationFragment.SetPpvProgram(ppvItem);
                reqOriginatedfragment.getActivity().setTheme(R.style.AppTheme);
                ppvConfirmationFragment.SetIsPpvPurchase(false);
                fragmentIdBackStackPpvConfirm = GuidedStepSupportFragment.add(fm, ppvConfirmationFragment);
            }
            mFm = fm;
            isPpvPurchaseInProgress = true;
            this.ppvProgramInfo = ppvProgramInfo;
            reqOriginatedFragment = reqOriginatedfragment;
            txListener = listener;
        }
        return true;
    }

    /**
     * Runs when the purchase result dialog is closed; on success the UI goes back to home,
     * refreshes it and resyncs the session, otherwise only the result dialog is removed.
     */
    private void purchasePageResultClick(Ppv.PpvPurchaseTxnStatus status){
        if(status == Ppv.PpvPurchaseTxnStatus.PPV_PURCHASE_TXN_SUCCESS) {
            singleActivity.popBackstackToHome();
            singleActivity.showNavigation();
            HomeFragment homeFragment = singleActivity.getHomeFragment();
            if (homeFragment != null) {
                homeFragment.selectHome();
                homeFragment.startHeadersTransition(true);
                homeFragment.refresh();
            }
            UxByService.getInstance().setUiUpdateTrigger(UxByService.UxByServiceTrigger.UX_BY_SERVICE_TRIGGER_PURCHASE_SCREEN);
            singleActivity.resyncSession(false);
        }else {
            // commitNow removes the dialog at once, before the back-stack pop that follows in
            // onButtonClicked.
            mFm.beginTransaction().remove(errorFragment).commitNow();
        }
    }

    /**
     * Builds a one-button result dialog: failure text with an OK button by default, swapped for
     * success text and a view button when the status is PPV_PURCHASE_TXN_SUCCESS.
     */
    public void showPurchaseResultFragment(final Ppv.PpvPurchaseTxnStatus status) {
        SingleActivity singleActivity = PpvUiMgr.getInstance().singleActivity;
        String error = singleActivity.getString(R.string.transaction_not_processed);
        String button = singleActivity.getString(R.string.generic_btn_ok);
        if(status == Ppv.PpvPurchaseTxnStatus.PPV_PURCHASE_TXN_SUCCESS){
            error =singleActivity.getString(R.string.transaction_successful);
            button = singleActivity.getString(R.string.view);
        }

        errorFragment = ErrorFragment.newInstance(error,
                null, true, -1,
                button, false);
        errorFragment.setCallbacks(new ErrorFragment.Callbacks() {
            @Override
            public void onButtonClicked() {
                purchasePageResultClick(status);
                // The OK path also pops the back stack entry added below; the back-key path only
                // runs the result handling.
                mFm.popBackStack();
            }

            @Override
            public void onDismissByBackKey() {
                purchasePageResultClick(status);
            }
        });
        FragmentTransaction transaction = mFm.beginTransaction();
        transaction.add(android.R.id.content,errorFragment);
        // Added to the back stack, so the back key reaches onDismissByBackKey and the button
        // handler pops this entry.
        transaction.addToBackStack(null).commit();
    }

    /**
     * Takes the user's answer from the confirmation step: true continues the purchase, false
     * closes the step and ends the flow.
     */
    public void updatePpvPurchaseConfirmation(FragmentManager fm, boolean update)
    {
        if (update) {
            String accountId = ItvSession.getInstance().getSessionData().getAccountId();
            UserAccountObject user = ItvSession.getInstance().getUsers()
                    .getCurrentAccount(accountId);
            //if user needs a PIN then we create the correct UX
            if (user.requiresPin()) {
                CustomGuidedStepFragment guidedStepFragment;
                if(ppvProgramInfo instanceof PurchasePageItem){
                    PurchasePageItem purchaseItem = (PurchasePageItem) ppvProgramInfo;
                    guidedStepFragment = PurchasePagePinFragment.newInstance(user.getPIN(), purchaseItem, this);
                }else{
                    // Non purchase-page items reuse the login PIN check with PPV-specific prompt,
                    // help and wrong-PIN texts.
                    guidedStepFragment = CheckLoginPINFragment.newInstance(user.getPIN(), this);
                    ((CheckLoginPINFragment)guidedStepFragment).setHelpTexts(R.string.ppv_pin_request, R.string.ppv_pin_request_help, R.string.generic_msg_er_incorrect_pin);
                }
                GuidedStepSupportFragment.add(fm, guidedStepFragment);
                fragmentBackStackPinReq = guidedStepFragment;
            } else {

                //send PPV purchase request
                mPurchasePromise = ItvSession.getInstance().getPpvController().purchaseSinglePpv
                        (ppvProgramInfo);
                // UICallback is bound to the originating fragment, so the result is handled on the
                // UI side of that fragment.
                callback = new Promise.UICallback<Ppv.PpvPurchaseTxnStatus>(reqOriginatedFragment) {
                    @Override
                    protected void onArrival(Ppv.PpvPurchaseTxnStatus o) {
                        // finishPurchase only works while the flag is still set, so the flag must
                        // be cleared after it, not before.
                        finishPurchase();
                        is_purchase_process_on = false;
                        String tag = reqOriginatedFragment.getTag();
                        if (tag != null) {
                            //Refresh of particular fragment is controlled by fragment tag
                            if(tag.compareTo("EASFragment") == 0) {
                                SingleActivity.startPlayback(reqOriginatedFragment.getActivity(), ppvProgramInfo, 0, PlayMode.LIVE);
                            } else if (reqOriginatedFragment instanceof Refreshable) {
                                Refreshable refreshableLateral = (Refreshable)reqOriginatedFragment;
                                refreshableLateral.refresh();
                            }
                        }

                        if (txListener != null) {
                            txListener.OnPpvPurchase(ppvProgramInfo, o);
                        }
                    }

                    @Override
                    protected void onError(Exception e) {
                        finishPurchase();
                        if (txListener != null) {
                            txListener.OnPpvPurchase(ppvProgramInfo, Ppv.PpvPurchaseTxnStatus.PPV_PURCHASE_TXN_UNKNOWN_ERROR);
                        }
                    }
                };
                mPurchasePromise.subscribe(callback);
            }
        } else {
            is_purchase_process_on = false;
            fm.popBackStack();
            //The purchase was declined by the user
        }
    }

    /**
     * Handles the user's answer to the cancel confirmation: true sends the cancel request, false
     * closes the step and ends the flow.
     */
    public void updatePpvCancelConfirmation(FragmentManager fm, boolean update)
    {
        if(update){
            mCancelPpvPromise = ItvSession.getInstance().getPpvController().cancelSinglePpvPurchase(ppvProgramInfo);
            callbackCancel = new Promise.UICallback<Boolean>(reqOriginatedFragment) {

                @Override
                protected void onArrival(Boolean o) {
                    is_purchase_process_on = false;
                    mFm.popBackStack();
                    // The step is popped before playback or refresh; playback or refresh happens
                    // only when the controller returns true.
                    String tag = reqOriginatedFragment.getTag();

                    if(o && tag != null && (tag.compareTo("EASFragment") == 0)){
                        SingleActivity.startPlayback(reqOriginatedFragment.getActivity(), ppvProgramInfo, 0, PlayMode.LIVE);
                    }else if(o && (reqOriginatedFragment instanceof  Refreshable)){ //If the cancellation succeeded
                        Refreshable refreshableLateral = (Refreshable)reqOriginatedFragment;

                        refreshableLateral.refresh();
                    }
                    if(txListener != null) {
                        // The listener receives PPV_CANCEL_PURCHASE_TXN_SUCCESS whenever a result
                        // arrives, whatever its boolean value; only a thrown error gives
                        // PPV_CANCEL_PURCHASE_TXN_ERROR.
                        txListener.OnPpvCancelPurchase(ppvProgramInfo, Ppv.PpvPurchaseTxnStatus.PPV_CANCEL_PURCHASE_TXN_SUCCESS);
                    }
                }

                @Override
                protected void onError(Exception e) {
                    is_purchase_process_on = false;
                    mFm.popBackStack();
                    if(txListener != null) {
                        txListener.OnPpvCancelPurchase(ppvProgramInfo, Ppv.PpvPurchaseTxnStatus.PPV_CANCEL_PURCHASE_TXN_ERROR);
                    }
                }
            };
            mCancelPpvPromise.subscribe(callbackCancel);
        }
        else{
            is_purchase_process_on = false;
            fm.popBackStack();
        }
    }

    /**
     * Hold the most recent purchase and cancel callbacks subscribed to the pending promises.
     */
    Promise.UICallback<Ppv.PpvPurchaseTxnStatus> callback = null;
    Promise.UICallback<Boolean> callbackCancel = null; //callback for cancel process

    /**
     * Called after a correct PIN; sends the purchase for the stored program, and unlike the no-PIN
     * path it does not refresh a Refreshable originating fragment.
     */
    @Override
    public void onSuccess()
    {
        //send PPV purchase request
        mPurchasePromise = ItvSession.getInstance().getPpvController().purchaseSinglePpv(ppvProgramInfo);
        callback = new Promise.UICallback<Ppv.PpvPurchaseTxnStatus>(reqOriginatedFragment) {
            @Override
            protected void onArrival(Ppv.PpvPurchaseTxnStatus o) {
                finishPurchase();
                is_purchase_process_on = false;
                String tag = reqOriginatedFragment.getTag();
                if(tag != null) {
                    if(tag.compareTo("EASFragment") == 0) {
                        SingleActivity.startPlayback(reqOriginatedFragment.getActivity(), ppvProgramInfo, 0, PlayMode.LIVE);
                    }
                }

                if (txListener != null) {
                    txListener.OnPpvPurchase(ppvProgramInfo, o);
                }
            }

            @Override
            protected void onError(Exception e) {

                // For a purchase-page item with an EdgeCommException of response code 1304, the
                // PIN step stays open and shows the no_enough_credits string instead of ending the
                // flow.
                if(ppvProgramInfo instanceof  PurchasePageItem && e instanceof EdgeCommException && ((EdgeCommException) e).getResponseCode() == 1304 && fragmentBackStackPinReq != null){
                    fragmentBackStackPinReq.showError(R.string.no_enough_credits_for_this_transaction);
                }else{
                    // Any other error closes the guided steps and reports
                    // PPV_PURCHASE_TXN_UNKNOWN_ERROR to the listener.
                    finishPurchase();
                    if (txListener != null) {
                        txListener.OnPpvPurchase(ppvProgramInfo, Ppv.PpvPurchaseTxnStatus.PPV_PURCHASE_TXN_UNKNOWN_ERROR);
                    }
                }
            }
        };
        mPurchasePromise.subscribe(callback);
    }

    public boolean isPurchaseProcessInProgress()
    {
        return is_purchase_process_on;
    }

    /**
     * Cancels an active flow from the back key: closes the guided steps, pops one back stack entry
     * and clears the flow state; it does nothing while no flow is active or no fragment manager is
     * stored.
     */
    public void handleBackKey()
    {
        if(is_purchase_process_on)
        {
            if (mFm != null)
            {
                GuidedStepSupportFragment fragment = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(mFm);

                if(fragment != null)
                    fragment.finishGuidedStepSupportFragments();

                mFm.popBackStack();
                is_purchase_process_on = false;
                fragmentBackStackPinReq = null;
            }
        }
    }


    /**
     * Closes the guided steps of an active flow without popping the back stack or clearing the
     * flag; callers that end the flow clear the flag afterwards.
     */
    public void finishPurchase()
    {
        if(is_purchase_process_on)
        {
            if (mFm != null)
            {
                GuidedStepSupportFragment fragment = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(mFm);

                if(fragment != null)
                    fragment.finishGuidedStepSupportFragments();

                fragmentBackStackPinReq = null;
            }
        }
    }

    /**
     * Starts free-preview monitoring when a PPV-channel program in its free preview begins
     * playing, and clears earlier monitor state when a non-preview item plays.
     */
    public void onPlaybackStarted(CommonInfo info)
    {

        int channelId = 0;
        long startDateTime = 0x0;

        CommonInfo ppvItem = Ppv.getPpvItem(info);

        if(ppvItem instanceof EpgProgram) {

            EpgProgram program = (EpgProgram) ppvItem;

            // Only programs on a PPV channel give a start time; otherwise it stays 0 and the
            // preview branch below is skipped.
            if (program.getChannelType() == TvChannelUnit.ChannelType.PPV) {
                startDateTime = program.getStartDateTime();
                channelId = program.getChannelId();
                // The channel is stored here before the status check and is the one
                // processFreePreviewMonitorTimer later passes to switchChannel.
                freePreviewChannel = program.getChannel();
            }
        }

        Ppv.PpvItemStatus status = Ppv.PpvItemStatus.PPV_ITEM_NOT_A_PPV_ITEM;
        status = getPpvItemStatus(ppvItem);

        if ( Ppv.PpvItemStatus.PPV_ITEM_IN_FREE_PREVIEW == status && startDateTime > 0) {
            long currentTime = System.currentTimeMillis();
            int freePreviewDuration = ItvSession.getInstance().getPpvController().getFreePreviewDuration(channelId);
            // The preview end is the start time plus the duration scaled by 1000 to match the
            // millisecond clock; with start 1,000,000, duration 300 and now 1,200,000, 1,300,000
            // minus 1,200,000 is 100,000, so monitoring begins.
            if (startDateTime + freePreviewDuration * 1000 - currentTime >= 0) {

                ppvFreePreviewProgramInfo = ppvItem;
                freePreviewProgramStartTime = startDateTime;
                freePreviewChannelId = channelId;
                ItvSession.getInstance().postOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        processFreePreviewMonitorTimer();
                    }
                }, FREE_PREVIEW_MONITOR_TIMER_INTERVAL);
            }
        } else if (ppvFreePreviewProgramInfo != null) {
            ppvFreePreviewProgramInfo = null;
            freePreviewProgramStartTime = 0;
            freePreviewChannelId = 0;
        }
    }

    /**
     * Clearing the state stops any pending monitor chain at its next check.
     */
    public void onFinishPlayback(CommonInfo info)
    {
        ppvFreePreviewProgramInfo = null;
        freePreviewProgramStartTime = 0;
        freePreviewChannelId = 0;
    }

    /**
     * Each check either re-posts itself while preview time remains or, once it is over, acts on
     * live playback of the preview channel and clears the state, which ends the chain.
     */
    public void processFreePreviewMonitorTimer()
    {
        if (ppvFreePreviewProgramInfo == null || freePreviewChannelId == 0 || freePreviewProgramStartTime == 0)
            return;

        int freePreviewDuration = ItvSession.getInstance().getPpvController().getFreePreviewDuration(freePreviewChannelId);
        long currentTime = System.currentTimeMillis();

        // Uses a strict comparison, so a check falling exactly on the end time treats the preview
        // as over.
        if (freePreviewProgramStartTime + freePreviewDuration * 1000 - currentTime > 0) {
            ItvSession.getInstance().postOnUIThread(new Runnable() {
                @Override
                public void run() {
                    processFreePreviewMonitorTimer();
                }
            }, FREE_PREVIEW_MONITOR_TIMER_INTERVAL);

            return;
        }

        // The free preview has ended; switch the channel if it is still being watched.
        if (singleActivity.hasPlayback()) {
            CommonInfo ppvItem = singleActivity.getCurrentPlayback();

            if (FullScreenPlaybackInfo.isLiveTv(ppvItem)) {
                int channelId = 0;

                ppvItem = Ppv.getPpvItem(ppvItem);
                if (ppvItem instanceof EpgProgram)
                    channelId = ((EpgProgram)ppvItem).getChannelId();

                // Only acts when the current live item resolves to the preview channel id; a zero
                // id never matches.
                if (channelId != 0 && channelId == freePreviewChannelId)
                    singleActivity.switchChannel(freePreviewChannel);
            }
        }

        ppvFreePreviewProgramInfo = null;
        freePreviewProgramStartTime = 0;
        freePreviewChannelId = 0;
    }

    Promise<Boolean> mPpvResyncPromise = null;
    Promise.UICallback<Boolean> ppvBoughtResyncCb = null;

    /**
     * Sends a resync payload to the PPV controller; on a true result it may retune a purchased
     * live event and always invalidates the home PPV stripes.
     */
    public void processPpvResyncCommand(StbManager.ResyncCommand resyncCommand)
    {
        mPpvResyncPromise = ItvSession.getInstance().getPpvController().processPpvResyncCommand(resyncCommand.payLoad);

        // Bound to the full-screen info fragment, which also tunes the main quadrant in the
        // background path.
        ppvBoughtResyncCb = new Promise.UICallback<Boolean>(singleActivity.getFullScreenInfoFragment()) {
            @Override
            protected void onArrival(Boolean mscsPpvResyncResult) {
                if(mscsPpvResyncResult)
                {
                    ItvLog.d(TAG, "PPV Live: MSCS PPV Resync success\n");
                    //Check if currentPlayback contained in any playback quadrant -if true, tune MSCS allowed channel
                    PlaybackFragment playbackFragment = singleActivity.getPlaybackFragment();
                    // Retuning is only tried when the playback fragment shows live TV, is not
                    // active and has no current playback; the item used is the app's selected
                    // movie.
                    if((playbackFragment != null) && playbackFragment.isLiveTv()) {
                        if(!playbackFragment.isActive()) {
                            if(playbackFragment.getCurrentPlayback() == null) {
                                CommonInfo currentPlayback = ItvFusionApp.getInstance().getSelectedMovie();
                                Ppv.PpvItemStatus status = getPpvItemStatus(currentPlayback);
                                ItvLog.i(TAG, "PPV Live: Tune to video after ppv resync. Event name is : " + ((currentPlayback != null) ? currentPlayback.getTitle() : "No Title"));
                                // Only an item whose status is now PPV_ITEM_PURCHASED is tuned; it
                                // plays in front if playback is in front, otherwise in the
                                // background and main quadrant.
                                if (Ppv.PpvItemStatus.PPV_ITEM_PURCHASED == status) {
                                    //Tune video only if ppv event item is of status PPV_ITEM_PURCHASED
                                    if (singleActivity.isPlaybackToFront()) {
                                        SingleActivity.startPlayback(singleActivity, currentPlayback, 0, PlayMode.LIVE);
                                    } else {
                                        singleActivity.playCurrentPlaybackInBackground(true);
                                        singleActivity.getFullScreenInfoFragment().playChannel(currentPlayback); //Tune the video in main quadrant
                                    }
                                }
                            }
                            else
                            {
                                ItvLog.d(TAG, "PPV Live: MSCS PPV Resync : No playback is required\n");
                            }
                        }
                    }

                    // Runs on every true result, whether or not a retune happened.
                    singleActivity.getHomeFragment().invalidatePpvStripes();
                }
                else
                {
                    ItvLog.i(TAG, "PPV Live: MSCS PPV Resync failed\n");
                }
            }

            @Override
            protected void onError(Exception e) {
                // Errors are only logged; no UI state changes.
                ItvLog.d(TAG, "PpvResync exception :", e);
            }
        };

        mPpvResyncPromise.subscribe(ppvBoughtResyncCb);
    }

}
