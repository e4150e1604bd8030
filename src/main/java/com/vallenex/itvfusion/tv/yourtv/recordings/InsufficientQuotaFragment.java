/*
 * Presents a full-screen prompt when a recording does not fit the user's quota, showing the
 * current quota and letting the user continue or cancel. The recordable and its record parameters
 * travel in the argument Bundle, while the two optional listeners are kept in fields. On resume it
 * loads the ManagerHolder and the quota. Continuing closes the fragment and starts the recording
 * through recordings_v3, and both choices notify the listeners. Promises made through hope are
 * released in onDestroyView.
 */
package com.vallenex.itvfusion.tv.yourtv.recordings;

import android.app.Activity;
import android.os.Bundle;
import android.view.FocusFinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.BrandedSupportFragment;
import androidx.leanback.widget.BrowseFrameLayout;

import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;
import com.vallenex.android.utils.ErrorStringHelper;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;

public class InsufficientQuotaFragment extends BrandedSupportFragment implements Promise.Hopeful, QuotaView.QuotaViewListener {
    public static final String ARG_RECORDABLE = "recordable_asset";
    public static final String ARG_RECORD_PARAMS = "record_params";

    public static final String TAG = "InsufficientQuotaFragment";
    private final Promise.Holder hopes = new Promise.Holder(Promise.Fragile.from(this));
    private QuotaView quotaView;
    private ManagerHolder managersHolder;

    /**
     * requestQuotaListener hears the user's choice before recording starts, and
     * responseQuotaListener hears it after recording succeeds or fails. Both may be null and,
     * being plain fields outside the Bundle, both are null in a fragment recreated by the
     * FragmentManager.
     */
    private QuotaView.QuotaViewListener requestQuotaListener;
    private QuotaView.QuotaViewListener responseQuotaListener;

    public static InsufficientQuotaFragment newInstance(CommonInfo recordable, RecordingsDataManager_v3.RecordParameters recordParams,
                                                        QuotaView.QuotaViewListener requestQuotaListener, QuotaView.QuotaViewListener responseQuotaListener) {
        InsufficientQuotaFragment insufficientQuotaFragment = new InsufficientQuotaFragment();

        Bundle args = new Bundle();
        args.putParcelable(ARG_RECORDABLE, recordable);
        args.putParcelable(ARG_RECORD_PARAMS, recordParams);
        insufficientQuotaFragment.setArguments(args);

        insufficientQuotaFragment.requestQuotaListener = requestQuotaListener;
        insufficientQuotaFragment.responseQuotaListener = responseQuotaListener;

        return insufficientQuotaFragment;
    }

    /**
     * Passes the single listener as the response listener, so it is told only once the recording
     * attempt ends or the user cancels.
     */
    public static void showQuotaFragment(SingleActivity activity, QuotaView.QuotaViewListener listener,
                                         CommonInfo recordable, RecordingsDataManager_v3.RecordParameters recordParams) {
        FragmentManager fragmentMngr = activity.getSupportFragmentManager();
        // A fragment already present under TAG blocks a second one, so repeated requests show a
        // single prompt.
        if(fragmentMngr.findFragmentByTag(TAG) == null) {
            InsufficientQuotaFragment insufficientQFragment = newInstance(recordable, recordParams, null, listener);
            activity.presentFragment(insufficientQFragment, TAG);
        }
    }

    public static void showQuotaFragment(SingleActivity activity, QuotaView.QuotaViewListener request, QuotaView.QuotaViewListener response,
                                         CommonInfo recordable, RecordingsDataManager_v3.RecordParameters recordParams) {
        FragmentManager fragmentMngr = activity.getSupportFragmentManager();
        if(fragmentMngr.findFragmentByTag(TAG) == null) {
            InsufficientQuotaFragment insufficientQFragment = newInstance(recordable, recordParams, request, response);
            activity.presentFragment(insufficientQFragment, TAG);
        }
    }

    public void hideQuotaFragment() {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final BrowseFrameLayout rootVew = (BrowseFrameLayout) inflater.inflate(R.layout.insufficient_quota_fragment, container, false);

        quotaView = new QuotaView(rootVew.findViewById(R.id.insufficient_quota_fragment_progress), true, true, this);

        // FocusFinder searches only inside this layout; when nothing lies in that direction the
        // focused view keeps focus, so D-pad presses cannot leave the prompt.
        rootVew.setOnFocusSearchListener(new BrowseFrameLayout.OnFocusSearchListener() {
            @Override
            public View onFocusSearch(View focused, int direction) {
                View result = FocusFinder.getInstance().findNextFocus(rootVew, focused, direction);
                if(result != null){
                    return result;
                }
                return focused;
            }
        });

        return rootVew;
    }

    @Override
    public void onResume() {
        super.onResume();

        //receive quota
        hope(ItvSession.getInstance().home()
                .also(new Functions.F1<Promise<Pair<Long, Long>>, ManagerHolder>() {
                    @Override
                    public Promise<Pair<Long, Long>> apply(ManagerHolder from) {
                        managersHolder = from;
                        return managersHolder.recordings_v3.promiseGetQuota();
                    }
                })
        ).subscribe(new Promise.UICallback<Pair<Long, Long>>(this) {
            @Override
            protected void onArrival(Pair<Long, Long> value) {
                quotaView.onBind(value, false);
                quotaView.setVisibility(View.VISIBLE);
            }

            @Override
            protected void onError(Exception exc) {
                //TODO - quota row error
            }
        });
    }

    private boolean isFuture(TvProgram program) {
        return System.currentTimeMillis() < program.getStartDateTime();
    }

    /**
     * Expects managersHolder to have been set by the quota load in onResume, and throws
     * IllegalArgumentException when the arguments lack record parameters.
     */
    @Override
    public void onInsufficientQuotaContinue() {
        final CommonInfo recordable = getArguments().getParcelable(ARG_RECORDABLE);
        RecordingsDataManager_v3.RecordParameters recordParams = getArguments().getParcelable(ARG_RECORD_PARAMS);
        if(recordParams == null){
            throw new IllegalArgumentException("Recording parameters can't be null.");
        }

        // The activity is captured before the fragment is popped, so the callbacks below still
        // have a context for their toasts after this fragment leaves.
        final Activity activity = getActivity();
        hideQuotaFragment();

        if(requestQuotaListener != null){
            requestQuotaListener.onInsufficientQuotaContinue();
        }

        managersHolder.recordings_v3
                .promiseRecord(recordable, recordParams, true)
                .subscribe(new Promise.UICallback<String>(activity) {
                    @Override
                    protected void onArrival(String id) {
                        final int resource;
                        // A TvProgram whose start time is still ahead of the clock gets the
                        // scheduled message; anything else, including a recordable that is not a
                        // program, gets the started message.
                        if(recordable instanceof TvProgram && isFuture((TvProgram)recordable)){
                            resource = R.string.program_scheduled_for_recording;
                        } else {
                            resource = R.string.recording_started;
                        }
                        Toast.makeText(activity, resource, Toast.LENGTH_LONG).show();

                        if(responseQuotaListener != null){
                            responseQuotaListener.onInsufficientQuotaContinue();
                        }
                    }

                    @Override
                    protected void onError(Exception exc) {
                        Toast.makeText(activity, ErrorStringHelper.getString(activity, R.string.error_recording_start), Toast.LENGTH_LONG).show();

                        // The response listener is told to continue on failure too, so callers
                        // learn that the attempt ended either way.
                        if(responseQuotaListener != null){
                            responseQuotaListener.onInsufficientQuotaContinue();
                        }
                    }
                });
    }

    @Override
    public void onInsufficientQuotaCancel() {
        hideQuotaFragment();

        if(requestQuotaListener != null){
            requestQuotaListener.onInsufficientQuotaCancel();
        }
        if(responseQuotaListener != null){
            responseQuotaListener.onInsufficientQuotaCancel();
        }
    }

    @Override
    public void onDestroyView() {
        // Releases the promises held through hope when the view is torn down.
        hopes.drop();
        super.onDestroyView();
    }

    @Override
    public <T, P extends Promise<T>> P hope(P promise) {
        return hopes.hold(promise);
    }
}
