/*
 * Shows a title and message with an update button that opens a link, or only a cancel button when
 * there is no link. The factory methods store the values in the argument bundle. onViewCreated
 * reads them back before wiring the views, so getParameters must run before setupViews for the
 * texts and button visibility to be right. Update fires an ACTION_VIEW intent for the stored URL.
 * Cancel, or a failed launch, asks a hosting SingleActivity to close the screen.
 */
package com.vallenex.itvfusion.tv.yourtv.widget;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.vallenex.android.utils.ItvLog;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;

public class UpdateFragment extends Fragment implements View.OnClickListener {

	public final static String TAG = "UpdateFragment";
	private final static String UPDATE_URL = "updateUrl";
	private final static String TITLE = "title";
	private final static String DESCRIPTION = "description";

	private String title;
    private String description;
    private String updateUrlAddress;
	private boolean showUpdateButton;

	public static UpdateFragment newInstance(String title, String description, String updateUrlAddress) {
		UpdateFragment fragment = new UpdateFragment();
		Bundle params = new Bundle();
		params.putString(TITLE, title);
		params.putString(DESCRIPTION, description);
		params.putString(UPDATE_URL, updateUrlAddress);
		fragment.setArguments(params);

		return fragment;
	}

	/**
	 * Only the URL is stored. getParameters then fills the title and description from string
	 * resources.
	 */
	public static UpdateFragment newInstance(String updateUrlAddress) {
		UpdateFragment fragment = new UpdateFragment();
		Bundle params = new Bundle();
		params.putString(UPDATE_URL, updateUrlAddress);
		fragment.setArguments(params);

		return fragment;
	}

    private void getParameters() {
        Bundle params = getArguments();
		// With no arguments at all, every field keeps its default: null texts and no update
		// button.
		if (params != null) {
			// Bundle.getString with a default returns the resource string both when the key is
			// missing and when it maps to null.
			title = params.getString(TITLE, getResources().getString(R.string.update_required));
			description = params.getString(DESCRIPTION, getResources().getString(R.string.update_application_msg));
			updateUrlAddress = params.getString(UPDATE_URL);
			// A null or empty URL hides the update button in setupViews.
			showUpdateButton = !TextUtils.isEmpty(updateUrlAddress);
		}
    }

    private void setupViews(View view) {
        TextView titleView = view.findViewById(R.id.updateRequiredTitle);
        TextView descriptionView = view.findViewById(R.id.updateDescriptionMsg);
        Button update = view.findViewById(R.id.btnUpdate);
		Button cancel = view.findViewById(R.id.btnCancel);
		update.setOnClickListener(this);
		cancel.setOnClickListener(this);

		titleView.setText(title);
		descriptionView.setText(description);

		// Focus goes to whichever button remains visible, so key navigation starts on a usable
		// control.
		if (showUpdateButton) {
		    update.requestFocus();
        } else {
		    update.setVisibility(View.GONE);
		    cancel.requestFocus();
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.update_fragment, container, false);
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getParameters();
        setupViews(view);
    }

    void closeFragment() {
		// With any other host activity nothing happens and the screen stays open.
		if (getActivity() instanceof SingleActivity) {
			((SingleActivity) getActivity()).closeUpdateScreen();
		}
	}

	void update() {
		// Any exception is caught, for example ActivityNotFoundException when no app handles the
		// URI. The failure is logged, a toast is shown and the screen is closed.
		try {
			Uri uri = Uri.parse(updateUrlAddress);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			getActivity().startActivity(intent);
		} catch (Exception e) {
			ItvLog.d(TAG, "Cannot start activity with updateUrlAddress=" + updateUrlAddress);
			Toast.makeText(getActivity(), getString(R.string.error_fragment_message), Toast.LENGTH_LONG).show();
			closeFragment();
		}
	}

	@Override
	public void onClick(View view) {
		// Clicks from any other view fall through the switch and are ignored.
		switch (view.getId()) {
			case R.id.btnUpdate:
				update();
				break;
			case R.id.btnCancel:
				closeFragment();
				break;
		}
	}
}
