/*
 * Yes/No guided-step dialog that asks the user to confirm a channel change. newInstance stores the
 * change direction and a listener. A Yes click passes the direction to
 * onConfirmationToChangeChannel, a No click calls onChannelChangeCanceled, and any click then pops
 * the fragment back stack.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedAction;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedStepFragment;

import java.util.List;

public class ChannelChangeConfirmationFragment extends CustomGuidedStepFragment {

    /**
     * Set only by newInstance as plain fields; listener must be non-null by the time an action is
     * clicked.
     */
    private int direction;
    private ChangeChannelConfirmationListener listener;

    public static ChannelChangeConfirmationFragment newInstance(int direction, ChangeChannelConfirmationListener listener) {
        ChannelChangeConfirmationFragment fragment = new ChannelChangeConfirmationFragment();
        fragment.direction = direction;
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The title's line count is taken from an integer resource rather than the stylist's
        // default.
        getGuidanceStylist().getTitleView().setLines(getResources().getInteger(R.integer.change_channel_confirm_title_num_Lines));
        return view;
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = getString(R.string.change_channel_confirmation_msg);
        String breadcrumb = null;
        String description = null;
        Drawable icon = null;

        // Only the title is set; description, breadcrumb and icon stay null.
        return new GuidanceStylist.Guidance(title, description, breadcrumb, icon);
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        // Yes and No carry the fixed ids -8 and -9, which onGuidedActionClicked matches to choose
        // the callback.
        actions.add(new CustomGuidedAction.Builder(getActivity())
                .id(-8L)
                .title(getContext().getString(R.string.generic_btn_yes))
                .build());

        actions.add(new CustomGuidedAction.Builder(getActivity())
                .id(-9L)
                .title(getContext().getString(R.string.generic_btn_no))
                .build());
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        super.onGuidedActionClicked(action);
        // Any other id calls neither listener method but still pops the back stack.
        if (action.getId() == -8L) {
            listener.onConfirmationToChangeChannel(direction);
        } else if (action.getId() == -9L) {
            listener.onChannelChangeCanceled();
        }
        // Runs after the listener call, so the callback runs while this fragment is still on the
        // back stack.
        getActivity().getSupportFragmentManager().popBackStack();
    }

    public interface ChangeChannelConfirmationListener {
        void onConfirmationToChangeChannel(int direction);
        void onChannelChangeCanceled();
    }
}
