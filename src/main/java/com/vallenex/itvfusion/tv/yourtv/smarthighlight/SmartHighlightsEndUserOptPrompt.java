/*
 * Runs a one-time Smart Highlights onboarding screen: a horizontal Leanback row of four fixed
 * images that the user pages through with the D-pad. Pressing right on the last image adds a
 * guided-step confirmation. The user's choice from that confirmation is written into the
 * ItvSession and then answered with a message dialog. Clicking that dialog's button removes both
 * fragments, then either refreshes the activity or completes the pending login with the stored
 * user. The host must call SetContext, and SetCurrentUser where a login is pending, before that
 * click, because the final step reads those fields.
 */
package com.vallenex.itvfusion.tv.yourtv.smarthighlight;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.leanback.app.BrandedSupportFragment;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowPresenter;

import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.CustomObjectAdapter;
import com.vallenex.itvfusion.tv.yourtv.OnItemSelectedListener;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.widget.RecyclerDotsView;

import java.util.ArrayList;
import java.util.List;

public class SmartHighlightsEndUserOptPrompt extends BrandedSupportFragment
        implements OnItemSelectedListener, SHUserOptConfirmation.Callbacks, SHUserOptConfirmDlgFragment.FinalConfirmationListener {

    /**
     * Holds this fragment once the image row is built. onActionFinished passes it to the message
     * dialog as listener, and the final click removes it, so both rely on onCreateView having run
     * first.
     */
    SmartHighlightsEndUserOptPrompt self;
    public static final String TAG = "SmartHighlightsEndUserOptPrompt";
    private List<String> mImageNameList;
    private SmartHighlightListPromptPresenter shImageListRowPresenter;
    private CustomObjectAdapter mCustomSHImageListAdapter;
    private ConstraintLayout parentView;
    private FrameLayout smartHighlightMainView;
    private Presenter.ViewHolder viewHolderImageList;
    /**
     * Null when no login is pending. Together with the back stack size, this picks the branch
     * taken in OnSHUserOptConfirmDlgButtonClick.
     */
    private UserAccountObject currentUser = null;
    private ItvSession.LoginData loginData = null;
    SHUserOptConfirmation userOptConfirmDialog = null;
    SingleActivity mContext = null;
    ManagerHolder managers = null;
    Fragment errorFragment = null;
    /**
     * True from the moment the row is built until the message dialog's button is clicked.
     */
    private boolean isShUserOptInProgress  = false;
    /**
     * Guards the key handler so that repeated key-down events from a held right key add only one
     * confirmation step. onActionFinished and onClose reset it.
     */
    private boolean isConformationDialogVisible = false;

    public SmartHighlightsEndUserOptPrompt()
    {
    }

    public void SetCurrentUser(UserAccountObject currentUser, ItvSession.LoginData loginData) {
        this.currentUser = currentUser;
        this.loginData = loginData;
    }

    public void SetContext(SingleActivity context, ManagerHolder managers) {
        this.mContext = context;
        this.managers = managers;
    }

    public boolean isShUserOptInProgress() {
        return isShUserOptInProgress;
    }

    /**
     * Initializes the images to be shown for the user prompt in the smart highlight page.
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters: the key handler treats the last name as the end of the onboarding,
        // and the item presenter picks each drawable by the name's index in this list.
        mImageNameList = new ArrayList<>();
        mImageNameList.add("smart_highights_onborading_01");
        mImageNameList.add("smart_highights_onborading_02");
        mImageNameList.add("smart_highights_onborading_03");
        mImageNameList.add("smart_highights_onborading_04");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the view is returned to the fragment machinery, which
        // attaches it. The image row is added to it below.
        parentView = (ConstraintLayout) inflater.inflate(R.layout.smart_highlight_optuserprompt, container, false);

        installTitleView(inflater, parentView, savedInstanceState);
        setupSmartHighlightImageRowListView();
        ItvLog.d(TAG, "SmartHighlight Live: Draw the on boarding home screen");
        return parentView;
    }

    /**
     * Setup the smart highlight image rowview.
     *
     */

    private void setupSmartHighlightImageRowListView() {
        smartHighlightMainView = new FrameLayout(getActivity());
        // The frame takes the full parent width and a height that wraps the row. No constraints
        // are set, so it sits at the ConstraintLayout's default position.
        final ConstraintLayout.LayoutParams layoutParamsForImageList = getLayoutForParamsImageList(parentView);
        smartHighlightMainView.setLayoutParams(layoutParamsForImageList);
        // Uses zoom factor 0 and no focus dimmer. The presenter keeps the row holder it creates so
        // the key handler can read the selected item.
        shImageListRowPresenter = new SmartHighlightListPromptPresenter(SmartHighlightsEndUserOptPrompt.this, 0, false);
        shImageListRowPresenter.setShadowEnabled(false);
        shImageListRowPresenter.setSelectEffectEnabled(true);
        // The row is built by hand rather than hosted in a Leanback browse fragment, so the
        // presenter is driven directly: create the holder, then bind a ListRow with no header.
        viewHolderImageList = shImageListRowPresenter.onCreateViewHolder(smartHighlightMainView);

        mCustomSHImageListAdapter = new CustomObjectAdapter(new SmartHighlightPromptPresenter(getActivity(), this));
        ListRow row = new ListRow(null, mCustomSHImageListAdapter);
        shImageListRowPresenter.onBindViewHolder(viewHolderImageList, row);
        final SmartHighlightsEndUserOptPrompt that = this;
        self = that;
        isShUserOptInProgress = true;

        // Right on the last image opens the confirmation, and back is swallowed so the user can't
        // leave the prompt this way. Every other key falls through to the row's normal navigation.
        shImageListRowPresenter.getRowViewHolder(viewHolderImageList).setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    String currentItem = (String)shImageListRowPresenter.getCreatedRowViewHolder().getSelectedItem();
                    ItvLog.i(TAG, "SmartHighlight Live: Selected Main Item:` "+currentItem);
                    // The item is compared by name, ignoring case, with the last entry of
                    // mImageNameList. On any earlier image, right is not consumed and the row
                    // scrolls on.
                    if ((currentItem.compareToIgnoreCase(mImageNameList.get(mImageNameList.size()-1))== 0) && isConformationDialogVisible == false) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            //Assigned as true here after user press thr right and keep the key and move. View not created at this time only.
                            isConformationDialogVisible = true;
                            userOptConfirmDialog = SHUserOptConfirmation.newInstance();
                            userOptConfirmDialog.setListener(that);
                            getActivity().setTheme(R.style.AppTheme);
                            ItvLog.d(TAG, "SmartHighlight Live: Launch user confirmation screen for onboarding");
                            GuidedStepSupportFragment.add(getFragmentManager(), userOptConfirmDialog);}
                        // Returned for both key-down and key-up on the last image, so the row
                        // never tries to move past the end.
                        return true;
                    }
                } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
        }});
        // Filling the adapter after the bind lets the bound row show the four images through
        // SmartHighlightPromptPresenter.
        mCustomSHImageListAdapter.replaceAll(mImageNameList);
        smartHighlightMainView.addView(viewHolderImageList.view);
        parentView.addView(smartHighlightMainView);
    }

    private ConstraintLayout.LayoutParams getLayoutForParamsImageList(ConstraintLayout parentView) {
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
        );
        return layoutParams;
    }


    @Override
    public void onItemSelected()
    {

    }

    /**
     * Declared as an inner class and given this fragment. Beyond ListRowPresenter, it only adds a
     * handle on the row holder created by the superclass.
     */
    public class SmartHighlightListPromptPresenter extends ListRowPresenter
    {
        private Fragment mFragment;

        private RowPresenter.ViewHolder viewHolder;

        public SmartHighlightListPromptPresenter(Fragment mFragment,int zoomFactor, boolean useFocusDimmer) {
            super(zoomFactor, useFocusDimmer);
            this.mFragment = mFragment;
        }

        @Override
        protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent) {
            // Keeps the last created holder. With the single row built here, this is the holder
            // whose selected item the key handler reads.
            viewHolder = super.createRowViewHolder(parent);
            return viewHolder;
        }

        public RowPresenter.ViewHolder getCreatedRowViewHolder() {
            return viewHolder;
        }

        @Override
        protected void onBindRowViewHolder(RowPresenter.ViewHolder holder, Object item) {
            super.onBindRowViewHolder(holder, item);
        }

    }

    /**
     * Inflate onboarding presenter
     */

    class SmartHighlightPromptPresenter extends Presenter {
        private Context mContext = null;
        private OnItemSelectedListener listener=null;

        /**
         * listener is told each time an item view gains focus.
         */
        SmartHighlightPromptPresenter(Context context, OnItemSelectedListener listener) {
            mContext = context;
            this.listener=listener;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.smart_highlight_optuserprompt_item, parent, false);
            // Item views take focus themselves, so focus changes drive PromptVH.onFocusChange.
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            return new PromptVH(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {

            PromptVH vh = (PromptVH) viewHolder;
            final String data =  (String) item;
            // The index in mImageNameList, not the adapter position, drives both the dots and the
            // drawable. A name not in the list gives -1, which falls to the default case and shows
            // the fourth image.
            int positionIndex =  mImageNameList.indexOf(item);
            vh.setVisibleIndex(positionIndex);
            switch (positionIndex) {
                case 0:
                    vh.imgPoster.setImageResource(R.drawable.smart_highights_onborading_01);
                    break;
                case 1 :
                    vh.imgPoster.setImageResource(R.drawable.smart_highights_onborading_02);
                    break;
                case 2 :
                    vh.imgPoster.setImageResource(R.drawable.smart_highights_onborading_03);
                    break;
                default:
                    vh.imgPoster.setImageResource(R.drawable.smart_highights_onborading_04);
                    break;
            }
        }


        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {

        }

        public class PromptVH extends ViewHolder implements View.OnFocusChangeListener{

            /**
             * Read by the dots view through its Pager. For example, the second image sets 1 with
             * an item count of 4.
             */
            private int visibleIndex = 0;
            private final RecyclerDotsView recyclerDotsView;
            public final ImageView imgPoster;


            PromptVH(View itemView) {
                super(itemView);
                recyclerDotsView = itemView.findViewById(R.id.recycler_dots_view);
                imgPoster = itemView.findViewById(R.id.posterimage);

                recyclerDotsView.setPager(new RecyclerDotsView.Pager() {
                    @Override
                    public int getVisibleIndex() {
                        return visibleIndex;
                    }

                    @Override
                    public int getItemCount() {
                        return mImageNameList.size();
                    }
                });
                itemView.setOnFocusChangeListener(this);

            }

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    setSelectedPromptItem();
                    listener.onItemSelected();
                } else {
                    clearPromptItem();
                }
            }

            public void setVisibleIndex(int visibleIndex) {
                this.visibleIndex = visibleIndex;
                // Redraws the dots so the Pager's new visible index is shown.
                recyclerDotsView.invalidate();
            }
            private void clearPromptItem()
            {

            }
            private void setSelectedPromptItem(){
            }

        }
    }

    @Override
    public void onActionFinished(boolean action) {
        // Clearing the flag first lets the right key open a new confirmation later.
        isConformationDialogVisible = false;
        ItvSession session = ItvSession.getInstance();
        // The prompt is marked as answered whatever the choice, and action becomes the Smart
        // Highlight setting. The enable timestamp is the current time on opt-in and -1 on opt-out.
        session.toggleSmartHighlightPrompt(true);
        session.toggleSmartHighlight(action);
        session.setSmartHighlightEnabledTimestamp(action ? System.currentTimeMillis() : -1);
        userOptConfirmDialog.finishGuidedStepSupportFragments();
        // For example, action true shows the available message, and false shows the disabled
        // message.
        int message_id = action ? R.string.smarth_msg_nt_prompt_available : R.string.smarth_msg_nt_disabled;
        errorFragment = SHUserOptConfirmDlgFragment.newInstance(getResources().getString(message_id));
        SHUserOptConfirmDlgFragment confirmDialog = (SHUserOptConfirmDlgFragment) errorFragment;
        // The dialog reports its button click back here through OnSHUserOptConfirmDlgButtonClick.
        confirmDialog.setUserSelectListener(self);
        ItvLog.d(TAG, "SmartHighlight Live: Present user help screen");
        ((SingleActivity) getActivity())
                .presentFragment(
                        errorFragment, SHUserOptConfirmDlgFragment.TAG);
    }


    @Override
    public void onClose() {
        // Cancelling the confirmation leaves the session untouched and only re-arms the right-key
        // handler.
        isConformationDialogVisible = false;
    }

    @Override
    public void OnSHUserOptConfirmDlgButtonClick() {
        // Stays 0 when there is no fragment manager, which sends the flow to the login branch
        // below.
        int mEntryCount = 0;
        isShUserOptInProgress = false;
        if(mContext.getSupportFragmentManager() != null) {
            // Counted before the pops below, so it reflects the back stack as it was when the
            // button was clicked.
            mEntryCount = mContext.getSupportFragmentManager().getBackStackEntryCount();
            // Both removals use commitNow and take effect synchronously. The popBackStack between
            // them is asynchronous.
            mContext.getSupportFragmentManager().beginTransaction().remove(errorFragment).commitNow();
            mContext.getSupportFragmentManager().popBackStack();
            mContext.getSupportFragmentManager().beginTransaction().remove(self).commitNow();
        }
        // With entries already on the back stack and no pending login, one more entry is popped
        // and the activity is refreshed. In every other case, the stored login is completed and
        // the account promise is resolved with currentUser before returning home.
        if(mEntryCount > 0 && loginData == null)
        {
            mContext.getSupportFragmentManager().popBackStack();
            mContext.RefreshAfterResync();
        } else {
            mContext.setAccountSelected(true);
            mContext.login(loginData);
            mContext.getSelectAccountPromise().resolve(Promise.forValue(currentUser));
            mContext.popBackstackToHome();
            mContext.showNavigation();
        }
    }
}
