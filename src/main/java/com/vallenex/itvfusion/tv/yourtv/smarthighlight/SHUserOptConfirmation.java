/*
 * Shows a guided-step yes/no screen asking the user to confirm recording. Two actions with ids 1
 * and 2 are added after any actions the parent supplies. A click reports true only for id 1 to the
 * registered Callbacks, and onDestroy always reports onClose. The guidance title's line count
 * comes from an integer resource.
 */
package com.vallenex.itvfusion.tv.yourtv.smarthighlight;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedAction;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedStepFragment;

import java.util.ArrayList;
import java.util.List;

public class SHUserOptConfirmation extends CustomGuidedStepFragment {
    /**
     * Set through setListener; while null, clicks and destruction are reported to no one.
     */
    Callbacks reportSelectionCb = null;

    public static SHUserOptConfirmation newInstance() {
        final SHUserOptConfirmation f = new SHUserOptConfirmation();
        return f;
    }

    public interface Callbacks {
        void onActionFinished(boolean yes);
        void onClose();
    }
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        GuidanceStylist guidanceStylist = getGuidanceStylist();
        TextView mainTitleView = guidanceStylist.getTitleView();
        // This runs after super.onCreateView because the guidance stylist's title view only exists
        // once the parent has inflated it.
        mainTitleView.setLines(getResources().getInteger(R.integer.smart_highlight_useropt_main_title_num_lines));
        return view;
    }

    @Override
    public void onCreateActions(List<GuidedAction> guidedActionList, Bundle savedInstanceState) {
        super.onCreateActions(guidedActionList, savedInstanceState);
        //Actions
        guidedActionList.addAll(getActionsList());
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        super.onGuidedActionClicked(action);
        // Id 1 (Yes) reports true; id 2 or any other action reports false.
        if(reportSelectionCb!= null)
            reportSelectionCb.onActionFinished((action.getId() == 1));
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = getContext().getString(R.string.smarth_msg_cf_to_record);
        GuidanceStylist.Guidance guidance = new GuidanceStylist.Guidance(title, null, null, null);
        return guidance;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The ids set here are the values onGuidedActionClicked compares against, so changing them
     * changes the reported answer.
     */
    private List<GuidedAction> getActionsList() {
        List<GuidedAction> actionList = new ArrayList<GuidedAction>();
        actionList.add(
                new CustomGuidedAction.Builder(getActivity())
                        .id(1)
                        .title(getContext().getString(R.string.generic_btn_yes))
                        .description(getContext().getString(R.string.smart_highlight_useropt_yes))
                        .build());
        actionList.add(
                new CustomGuidedAction.Builder(getActivity())
                        .id(2)
                        .title(getContext().getString(R.string.generic_btn_no))
                        .description(getContext().getString(R.string.smart_highlight_useropt_no))
                        .build());
        return actionList;
    }

    public void setListener(Callbacks reportSelectionCb) {
        this.reportSelectionCb = reportSelectionCb;
    }

    @Override
    public void onDestroy() {
        // onClose fires on every destroy, including after an answer was given, so a listener may
        // get onActionFinished followed by onClose.
        if(reportSelectionCb!= null)
            reportSelectionCb.onClose();
        super.onDestroy();
    }
}
