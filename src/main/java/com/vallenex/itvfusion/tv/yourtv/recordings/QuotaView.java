package com.vallenex.itvfusion.tv.yourtv.recordings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;
import com.vallenex.itvfusion.tv.yourtv.R;

/**
 * The recording space: a bar of the used part and the time left of the total, put into the given
 * container. In the insufficient-quota dialog it also shows the warning and the buttons to record
 * anyway or to cancel, reported to the listener.
 */
public class QuotaView {

    public interface QuotaViewListener {
        void onInsufficientQuotaContinue();

        void onInsufficientQuotaCancel();
    }

    private final View root;
    private final ProgressBar progress;
    private final TextView text;

    public QuotaView(View container) {
        this(container, false, false, null);
    }

    public QuotaView(View container, boolean showMessage, boolean showButtons, QuotaViewListener listener) {
        root = LayoutInflater.from(container.getContext()).inflate(R.layout.view_quota, (ViewGroup) container, false);
        ((ViewGroup) container).addView(root);
        progress = root.findViewById(R.id.quota_progress);
        text = root.findViewById(R.id.quota_text);
        root.findViewById(R.id.quota_message).setVisibility(showMessage ? View.VISIBLE : View.GONE);
        Button continueButton = root.findViewById(R.id.quota_continue);
        Button cancelButton = root.findViewById(R.id.quota_cancel);
        root.findViewById(R.id.quota_buttons).setVisibility(showButtons ? View.VISIBLE : View.GONE);
        if (showButtons && listener != null) {
            continueButton.setOnClickListener(v -> listener.onInsufficientQuotaContinue());
            cancelButton.setOnClickListener(v -> listener.onInsufficientQuotaCancel());
            cancelButton.requestFocus();
        }
    }

    /** quota is (total, used) in seconds, as the recordings manager gives it. */
    public void onBind(Pair<Long, Long> quota, boolean allowFocus) {
        if (quota == null || quota.first == null || quota.second == null) {
            return;
        }
        long total = quota.first;
        progress.setMax(1000);
        progress.setProgress(total > 0 ? (int) (quota.second * 1000 / total) : 1000);
        text.setText(RecordingsDataManager_v3.getQuotaString(root.getContext(), R.string.quota_time_left, quota));
        root.setFocusable(allowFocus);
    }

    public void setVisibility(int visibility) {
        root.setVisibility(visibility);
    }
}
