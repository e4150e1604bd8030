/*
 * Provides a guided-step screen base that uses CustomGuidedActionsStylist, adds a progress spinner
 * to the guidance area and can show a supplied child fragment in place of the action list.
 * Promises passed through hope are held by a holder tied to this fragment, and drop is called on
 * that holder in onDestroyView before the base teardown. handleAction clears the title of a
 * password-style action when the command it receives is not one of the two codes treated as
 * success. The theme and the custom main fragment must be set before the view is created, because
 * onProvideTheme and onCreateView read them.
 */
package com.vallenex.itvfusion.tv.yourtv.common;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.app.ProgressBarManager;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;

import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

public class CustomGuidedStepFragment extends GuidedStepSupportFragment implements Promise.Hopeful {

    private static final String TAG = CustomGuidedStepFragment.class.getSimpleName();

    private final Promise.Holder hopes = new Promise.Holder(Promise.Fragile.from(this));

    /**
     * Subclasses show or hide the spinner through this manager once installProgressBar has given
     * it the view.
     */
    protected ProgressBarManager progressBarManager = new ProgressBarManager();

    private Fragment customMainFragmentInstWeak;
    private String customFragmentTag;
    /**
     * Stays -1 until setTheme is called, and onProvideTheme returns it unchanged.
     */
    private int mTheme = -1;

    public CustomGuidedStepFragment() {
        setUiStyle(UI_STYLE_REPLACE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        installProgressBar(view);

        // With a custom main fragment, the action list container is hidden and the fragment is
        // placed into custom_main_fragment.
        if (customMainFragmentInstWeak != null) {
            final View actionsContainer = view.findViewById(R.id.action_fragment);
            actionsContainer.setVisibility(View.GONE);

            setMainContainerFragment(customMainFragmentInstWeak);
        }

        return view;
    }

    private void installProgressBar(View mainView) {
        ViewGroup parent = mainView.findViewById(R.id.content_fragment);
        ProgressBar bar = new ProgressBar(mainView.getContext(), null, android.R.attr.progressBarStyleLarge);
        final Resources res = mainView.getContext().getResources();
        bar.setIndeterminateTintList(ColorStateList.valueOf(res.getColor(R.color.loading_spinner_color)));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The spinner sits in the bottom-start corner, inset by the safe_zone dimension; both
        // relative and absolute side margins are set to that value.
        lp.gravity = Gravity.BOTTOM | Gravity.START;


        final int margin = res.getDimensionPixelSize(R.dimen.safe_zone);
        lp.bottomMargin = margin;

        lp.setMarginStart(margin);
        lp.setMarginEnd(margin);
        lp.leftMargin = margin;
        lp.rightMargin = margin;

        parent.addView(bar, lp);
        progressBarManager.setProgressBarView(bar);
    }

    @Override
    public <T, P extends Promise<T>> P hope(P promise) {
        return hopes.hold(promise);
    }

    @Override
    public GuidedActionsStylist onCreateActionsStylist() {
        return new CustomGuidedActionsStylist();
    }

    protected void notifyActionsChanged() {
        // Passing the current list back to setActions rebinds every row.
        setActions(getActions());
    }

    protected long handleAction(long cmd, GuidedAction action) {
        // Only actions whose edit input type equals getInputType are checked; for those, any cmd
        // other than 5 or 6 empties the title and rebinds that row, and cmd is returned unchanged
        // either way.
        if (action.getEditInputType() == getInputType() && !isActionSuccessful(cmd)) {
            action.setTitle("");
            notifyActionChanged(findActionPositionById(action.getId()));
        }
        return cmd;
    }

    @Override
    public void onDestroyView() {

        hopes.drop();
        super.onDestroyView();
    }

    @Override
    public int onProvideTheme() {
        return mTheme;
    }

    public void setTheme(int themeId) {
        this.mTheme = themeId;
    }

    public void setCustomMainFragmentInst(Fragment fragment, String fragmentTag) {
        customMainFragmentInstWeak = fragment;
        customFragmentTag = fragmentTag;
    }

    private void setMainContainerFragment(Fragment fragment) {
        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager != null && fragment != null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // replace swaps out any fragment already in the container, under customFragmentTag.
            fragmentTransaction.replace(R.id.custom_main_fragment, fragment, customFragmentTag);

            fragmentTransaction.commit();
        }
    }

    protected int getInputType() {
        if (TvUtils.isFireTV(getActivity())) {
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        }

        // The two flags share no bits, so adding them gives the same value as OR-ing them: a
        // numeric password field.
        return InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_VARIATION_PASSWORD;
    }

    public void showError(int errorMessage) {
        final GuidanceStylist guidanceStylist = getGuidanceStylist();

        final TextView breadcrumbView = guidanceStylist.getBreadcrumbView();
        // errorMessage is a string resource id, and it is shown in the guidance breadcrumb view.
        breadcrumbView.setText(errorMessage);
    }

    private static boolean isActionSuccessful(long action) {
        // Only 5 and 6 count as successful.
        return action == 6L || action == 5L;
    }
}
