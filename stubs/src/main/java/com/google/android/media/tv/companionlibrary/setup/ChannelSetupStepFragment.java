// Stand-in for the TV companion library's ChannelSetupStepFragment (the library is on no registry):
// the TV input's setup step. It shows the subclass's guidance and starts the channel sync of the
// input named by the setup intent; its one action closes the setup as done.
package com.google.android.media.tv.companionlibrary.setup;

import android.app.Activity;
import android.content.ComponentName;
import android.media.tv.TvInputInfo;
import android.os.Bundle;

import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidedAction;

import com.google.android.media.tv.companionlibrary.sync.EpgSyncJobService;

import java.util.List;

public abstract class ChannelSetupStepFragment<T extends EpgSyncJobService> extends GuidedStepFragment {

    public abstract Class<T> getEpgSyncJobServiceClass();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        String inputId = activity.getIntent().getStringExtra(TvInputInfo.EXTRA_INPUT_ID);
        if (savedInstanceState == null && inputId != null) {
            EpgSyncJobService.requestImmediateSync(activity, inputId, new ComponentName(activity, getEpgSyncJobServiceClass()));
        }
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        actions.add(new GuidedAction.Builder(getActivity()).clickAction(GuidedAction.ACTION_ID_OK).build());
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }
}
