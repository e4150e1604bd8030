/*
 * Reuses Leanback's error fragment as a single-button notice. newInstance stores the message in
 * the arguments bundle. onCreateView fills in the app name as title, the message, a dismiss button
 * and the default background, and onViewCreated wires the button to an optional listener and
 * resizes the message text from a dimension resource.
 */
package com.vallenex.itvfusion.tv.yourtv.smarthighlight;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.app.ErrorSupportFragment;

import com.vallenex.itvfusion.tv.yourtv.R;

public class SHUserOptConfirmDlgFragment extends ErrorSupportFragment {

    public static final String ARG_ERROR_MESSAGE = "args.error_message";
    public  static String TAG = "SHUserOptConfirmDlgFragment";
    public FinalConfirmationListener listener = null;

    // member functions
    public static SHUserOptConfirmDlgFragment newInstance(String message) {
        SHUserOptConfirmDlgFragment fragment = new SHUserOptConfirmDlgFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ERROR_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle) {
        Resources resources = getResources();
        // The message comes from the bundle written by newInstance.
        String message = (String)getArguments().getString(ARG_ERROR_MESSAGE);

        setTitle(resources.getString(R.string.app_name));
        setDefaultBackground(true);
        setMessage(message);
        setButtonText(this.getResources().getString(R.string.generic_btn_dismiss));
        // Title, message and button text are set before the parent builds its views, so they
        // appear in the inflated layout.
        return super.onCreateView(layoutinflater, viewgroup, bundle);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        // The listener is read at click time, so it can be set at any point before the click; with
        // no listener the click does nothing.
        setButtonClickListener(v -> {
            if (listener != null) {
                listener.OnSHUserOptConfirmDlgButtonClick();
            }
        });

        TextView msgView = view.findViewById(R.id.message);
        Resources resources = getResources();
        // The pixel unit keeps the dimension's pixel size from being scaled a second time as sp.
        msgView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.smart_highlight_onboarding_confirm_font_size));
    }

    public void setUserSelectListener(FinalConfirmationListener listener){
        this.listener = listener;
    }

    // interface
    public interface FinalConfirmationListener {
        void OnSHUserOptConfirmDlgButtonClick();
    }
}
