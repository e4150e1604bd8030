package com.vallenex.itvfusion.tv.yourtv;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.leanback.app.ErrorSupportFragment;
import androidx.leanback.widget.BrowseFrameLayout;

import com.vallenex.android.analytics.AnalyticsEventListenerImpl;

import java.util.Locale;

/**
 * A simple {@link ErrorSupportFragment} subclass.
 *
 * Use the {@link ErrorFragment#newInstance} factory method to
 * create an instance of this fragment.
 **/
public class ErrorFragment extends ErrorSupportFragment {
	@SuppressWarnings("unused")
	public static final String TAG = "ErrorFragment";

	public static final String ARG_HEADER_MSG = "args.header_message_id";
	public static final String ARG_ERR_MSG = "args.error_message_id";
	public static final String ARG_DEVICE_ID = "args.device_id";
	private static final String ARG_ADD_AS_ROOT = "args.add_as_root";
	public static final String ARG_CUSTOM_IMAGE = "args.custom_image";
	public static final String ARG_BUTTON_TEXT = "args.button_text";
	public static final String ARG_SHOW_LOGO = "args.show_logo";
	public static final String ARG_OPAQUE_BACKGROUND = "args.opaque_background";

	/**
	 * Passed as-is for translucent, negated for opaque, so a true opaque argument yields an opaque
	 * background.
	 */
	private static final boolean TRANSLUCENT = true;
	private CharSequence mHeaderMessage;
	private TextView mHeaderTextView;
	private Callbacks callbacks;

	public interface Callbacks {
		void onButtonClicked();
		void onDismissByBackKey();
	}

	/**
	 * @param headerMessage
	 * 		The message to show in the error fragment top view
	 * @param errorMessage
	 * 		The message to show in the error fragment
	 * @param deviceId
	 * 		The device id to show in the error fragment
	 * @param addAsRoot
	 * 		If true, the action button finishes the activity instead of popping the back stack
	 * @param customImage
	 * 		Resource id for the image to display.
	 * 		<b>-1</b> will set the image to null.
	 * 		<b>0</b> will set the default image
	 * @param buttonText
	 * 		The text to display in the action button
	 * @param showLogo
	 * 		Shows the logo at the top
	 * @param opaqueBackground
	 * 		The background should not be translucent
	 * @return
	 * 		A new instance of fragment ErrorFragment.
	 */
	public static ErrorFragment newInstance(CharSequence headerMessage, CharSequence errorMessage, String deviceId, boolean addAsRoot, int customImage, String buttonText, boolean showLogo, boolean opaqueBackground) {
		// All settings travel in the arguments bundle, so they survive when the system re-creates
		// the fragment.
		ErrorFragment errorFragment = new ErrorFragment();
		Bundle args = new Bundle();
		args.putCharSequence(ARG_HEADER_MSG, headerMessage);
		args.putCharSequence(ARG_ERR_MSG, errorMessage);
		args.putString(ARG_DEVICE_ID, deviceId);
		args.putBoolean(ARG_ADD_AS_ROOT, addAsRoot);
		args.putInt(ARG_CUSTOM_IMAGE, customImage);
		args.putString(ARG_BUTTON_TEXT, buttonText);
		args.putBoolean(ARG_SHOW_LOGO, showLogo);
		args.putBoolean(ARG_OPAQUE_BACKGROUND, opaqueBackground);
		errorFragment.setArguments(args);
		return errorFragment;
	}

	/**
	 * @param errorMessage
	 * 		The message to show in the error fragment
	 * @param deviceId
	 * 		The device id to show in the error fragment
	 * @param addAsRoot
	 * 		If true, the action button finishes the activity instead of popping the back stack
	 * @param customImage
	 * 		Resource id for the image to display.
	 * 		<b>-1</b> will set the image to null.
	 * 		<b>0</b> will set the default image
	 * @param buttonText
	 * 		The text to display in the action button
	 * @param showLogo
	 * 		Shows the logo at the top
	 * @return
	 * 		A new instance of fragment ErrorFragment.
	 */
	public static ErrorFragment newInstance(CharSequence errorMessage, String deviceId, boolean addAsRoot, int customImage, String buttonText, boolean showLogo) {
		// No header message, and the background stays translucent.
		return newInstance(null, errorMessage, deviceId, addAsRoot, customImage, buttonText, showLogo, false);
	}
	public static ErrorFragment newInstance(CharSequence headerMessage, CharSequence errorMessage, String deviceId, boolean addAsRoot, int customImage, String buttonText, boolean showLogo) {
		return newInstance(headerMessage, errorMessage, deviceId, addAsRoot, customImage, buttonText, showLogo, false);
	}

	public static ErrorFragment newInstance(CharSequence errorMessage, String deviceId, boolean addAsRoot, int customImage, String buttonText) {
		// The logo is shown by default.
		return newInstance(errorMessage, deviceId, addAsRoot, customImage, buttonText, true);
	}

	/**
	 * The system re-creates fragments through this no-arg constructor; state must come from the
	 * arguments.
	 */
	public ErrorFragment() {
		// Required empty public constructor
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A header set before the view existed was only stored, so it is applied as soon as the
		// text view is found.
		mHeaderTextView = view.findViewById(R.id.header_error_message);
		updateHeaderMessage();
		boolean showLogo = true;
		// With no arguments the logo stays visible.
		if(getArguments() != null) {
			showLogo = getArguments().getBoolean(ARG_SHOW_LOGO);
		}
		view.findViewById(R.id.logo).setVisibility(showLogo ? View.VISIBLE : View.GONE);
		((BrowseFrameLayout) view.findViewById(R.id.error_frame)).setOnDispatchKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back is only consumed on key up and only when callbacks are set; otherwise
				// default back handling runs.
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (callbacks != null) {
							callbacks.onDismissByBackKey();
							return true;
						}
					}
				}
				return false;
			}
		});

		// Runs after the header view lookup, so a header from the arguments is shown.
		showError();
		AnalyticsEventListenerImpl.screenPresented("Error");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Puts focus back in the fragment so the D-pad reaches the button.
		getView().requestFocus();
	}

	void setErrorContent() {
		showError();
	}

	public void showError() {
		Resources res = getResources();
		setTitle(res.getString(R.string.app_name));

		Bundle bundle = getArguments();
		CharSequence headerMessage = bundle.getCharSequence(ARG_HEADER_MSG);
		if (!TextUtils.isEmpty(headerMessage)) {
			setHeaderMessage(headerMessage);
		}
		CharSequence message = null;
		if (bundle != null) {
			message = bundle.getCharSequence(ARG_ERR_MSG);
		}
		// A missing or empty message falls back to the generic error text.
		message = (TextUtils.isEmpty(message)) ? getString(R.string.error_fragment_message) : message;

		int customImage = getArguments().getInt(ARG_CUSTOM_IMAGE);
		// 0 is replaced before the -1 check, so only -1 clears the image; any other value is used
		// as a drawable id.
		if (customImage == 0) {
			customImage = R.drawable.ic_error_warninig;
		}
		if (customImage == -1) {
			setImageDrawable(null);
		} else {
			setImageDrawable(res.getDrawable(customImage, null));
		}
		String deviceId;
		// For message "M" and device id "42", this gives "M", a blank line, then the device id
		// label and "42".
		if ((deviceId = getArguments().getString(ARG_DEVICE_ID)) != null) {
			setMessage(String.format(Locale.getDefault(),
					"%s\n\n%s %s", message, res.getString(R.string.generic_lbl_device_id), deviceId));
		} else {
			setMessage(message);
		}

		if (getArguments().getBoolean(ARG_OPAQUE_BACKGROUND))
			setDefaultBackground(!TRANSLUCENT);
		else
			setDefaultBackground(TRANSLUCENT);

		// The dismiss label is the default; only a non-empty custom text replaces it.
		setButtonText(getResources().getString(R.string.generic_btn_dismiss));
		String buttonText = getArguments().getString(ARG_BUTTON_TEXT);
		if (!TextUtils.isEmpty(buttonText)) {
			setButtonText(buttonText);
		}
		setButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Callbacks take precedence; without them, add-as-root finishes the activity, else
				// the back stack is popped.
				if(callbacks != null){
					callbacks.onButtonClicked();
				}else if(getArguments().getBoolean(ARG_ADD_AS_ROOT, false)) {
					getActivity().finish();
				} else {
					getFragmentManager().popBackStack();
				}
			}
		});
	}

	public void setCallbacks(Callbacks callbacks){
		this.callbacks = callbacks;
	}

	public void setHeaderMessage(CharSequence headerMessage) {
		// Kept so it can be applied later if the view does not exist yet.
		mHeaderMessage = headerMessage;
		updateHeaderMessage();
	}

	private void updateHeaderMessage() {
		if(mHeaderTextView != null) {
			mHeaderTextView.setText(mHeaderMessage);
			mHeaderTextView.setVisibility(TextUtils.isEmpty(mHeaderMessage) ? View.GONE : View.VISIBLE);
		}
	}

}
