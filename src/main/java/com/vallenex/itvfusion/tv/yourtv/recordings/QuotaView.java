/*
 * Wraps an existing container rather than inflating one: both constructors look up the bar and
 * label inside it, and onBind fills them from a (total, used) pair. The button row exists only
 * when buttons were asked for and a listener was given. It is appended as the last child of the
 * container, so the container must then be a ViewGroup.
 */
package com.vallenex.itvfusion.tv.yourtv.recordings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;
import com.vallenex.itvfusion.tv.yourtv.R;

/**
 * The recording space in a quota container (quota_label and quota_progress): a bar of the used
 * part and the time left of the total. In the insufficient-quota dialog it also gets the buttons
 * to record anyway or to cancel, reported to the listener.
 */
public class QuotaView {

    public interface QuotaViewListener {
        void onInsufficientQuotaContinue();

        void onInsufficientQuotaCancel();
    }

    private final View root;
    private final ProgressBar progress;
    private final TextView label;

    public QuotaView(View container) {
        this(container, false, false, null);
    }

    public QuotaView(View container, boolean showButtons, boolean focusCancel, QuotaViewListener listener) {
        root = container;
        progress = container.findViewById(R.id.quota_progress);
        label = container.findViewById(R.id.quota_label);
        if (showButtons && listener != null) {
            LinearLayout buttons = new LinearLayout(container.getContext());
            Button continueButton = button(buttons, R.string.quota_record_anyway);
            Button cancelButton = button(buttons, R.string.quota_cancel);
            continueButton.setOnClickListener(v -> listener.onInsufficientQuotaContinue());
            cancelButton.setOnClickListener(v -> listener.onInsufficientQuotaCancel());
            ((ViewGroup) container).addView(buttons);
            // With focusCancel set, D-pad focus starts on the cancel button rather than on record
            // anyway.
            if (focusCancel) {
                cancelButton.requestFocus();
            }
        }
    }

    private static Button button(LinearLayout parent, int label) {
        Button button = new Button(parent.getContext());
        button.setText(label);
        parent.addView(button);
        return button;
    }

    /** quota is (total, used) in seconds, as the recordings manager gives it. */
    public void onBind(Pair<Long, Long> quota, boolean allowFocus) {
        // A missing quota or a missing half of it leaves the bar, the label and focusability as
        // they were.
        if (quota == null || quota.first == null || quota.second == null) {
            return;
        }
        long total = quota.first;
        progress.setMax(1000);
        // Progress is counted in thousandths of the total: a total of 3600 with 900 used gives
        // 250. A total of 0 shows a full bar instead of dividing by zero.
        progress.setProgress(total > 0 ? (int) (quota.second * 1000 / total) : 1000);
        label.setText(RecordingsDataManager_v3.getQuotaString(root.getContext(), R.string.quota_time_left, quota));
        // The root is focusable only when asked, so the quota row can be skipped in D-pad
        // navigation.
        root.setFocusable(allowFocus);
    }

    public void setVisibility(int visibility) {
        root.setVisibility(visibility);
    }
}
