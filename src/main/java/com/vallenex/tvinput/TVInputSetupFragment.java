/*
 * Configures the companion library's channel setup step: names ChannelSyncService as the sync job
 * to run, builds the guidance header, and captures the TV input ID from the launching activity's
 * intent. Title comes from the imported R class and description and icon from the app's own
 * resources.
 */
package com.vallenex.tvinput;

import android.graphics.drawable.Drawable;
import android.media.tv.TvInputInfo;
import android.os.Bundle;

import androidx.leanback.widget.GuidanceStylist;

import com.google.android.media.tv.companionlibrary.setup.ChannelSetupStepFragment;
import com.vallenex.android.ManagerHolder;
import com.onesignal.R;

import java.util.concurrent.TimeUnit;

/**
 * Setup step fragment that syncs channels for the TV input service.
 */
public class TVInputSetupFragment extends ChannelSetupStepFragment<ChannelSyncService> {
    private static final String TAG = "TVInputSetupFragment";
    /**
     * 24 hours, i.e. 86,400,000 ms.
     */
    public static final long FULL_SYNC_FREQUENCY_MILLIS = TimeUnit.HOURS.toMillis(24);
    private String mInputId;
    private boolean mErrorFound;
    private ManagerHolder managerHolder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the activity was started without TvInputInfo.EXTRA_INPUT_ID.
        mInputId =
                getActivity().getIntent().getStringExtra(TvInputInfo.EXTRA_INPUT_ID);

    }

    @Override
    public Class<ChannelSyncService> getEpgSyncJobServiceClass() {
        // The base class runs its channel sync through this service class.
        return ChannelSyncService.class;
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = getString(R.string.app_name);
        String desc = getString(com.dish.dishdigital.R.string.tv_input_label);
        Drawable drawable = getActivity().getDrawable(com.dish.dishdigital.R.mipmap.ic_launcher);
        return new GuidanceStylist.Guidance(title, desc, null, drawable);
    }

    public String getInputId() {
        // Null until onCreate has read the intent.
        return mInputId;
    }


}
