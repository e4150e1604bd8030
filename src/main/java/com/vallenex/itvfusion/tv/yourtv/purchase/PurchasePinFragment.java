/*
 * Asks for the current account's PIN before a purchase and reports the result through the
 * inherited listener. The field shows the keyboard at its first draw. Pressing Done compares the
 * text with the PIN of the account held in the holder's session data. A match calls
 * onSuccess(YES); a mismatch clears the field and calls onError with a PIN-error choice. Back and
 * Escape still cancel through the base class, and the soft keyboard is hidden when the view is
 * destroyed.
 */
package com.vallenex.itvfusion.tv.yourtv.purchase;

import android.os.Bundle;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.remotescheduler.ChoiceDefinition;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

public class PurchasePinFragment extends ChainedNavigationFragment {

    private ManagerHolder holder;
    public static PurchasePinFragment newInstance(ManagerHolder holder,
                                                  OnChoiceConfirmationListener confirmationListener) {

        PurchasePinFragment fragment = new PurchasePinFragment();
        fragment.holder = holder;
        fragment.init(confirmationListener);

        fragment.setArguments(new Bundle());

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflater is re-themed so the layout is inflated with UnlockParentalTheme styling.
        inflater = inflater.cloneInContext(new ContextThemeWrapper(inflater.getContext(), R.style.UnlockParentalTheme));
        View view = inflater.inflate(R.layout.fragment_purchase_pin, container, false);


        EditText pinET = view.findViewById(R.id.fragment_purchase_pin_et);
        pinET.setInputType(getInputType());
        TvUtils.showKeyboardForViewOnPreDraw(pinET);
        pinET.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionId,
                                          KeyEvent event) {

                // On Fire TV, the IME's previous action only hides the keyboard and doesn't check
                // the PIN.
                if ( TvUtils.isFireTV(getActivity()) && actionId == EditorInfo.IME_ACTION_PREVIOUS ) {
                    TvUtils.hideKeyboard(getView());

                    return true;
                }

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    UserAccountObject account = holder.sessionData.getCurrentAccount();

                    // A missing account counts as a wrong PIN, and a match needs exactly the same
                    // string.
                    if (account != null && account.getPIN().equals(textView.getText().toString())) { //success
                        getChoiceConfirmationListener().onSuccess(ChoiceDefinition.YES);

                    } else {                                                                         //error
                        // Clears the field so the user can retry straight away.
                        textView.setText("");
                        getChoiceConfirmationListener().onError(new ChoiceDefinition(R.string.purchase_pin_error));

                        if (TvUtils.isFireTV(getActivity())) {
                            TvUtils.hideKeyboard(getView());
                        }
                    }

                    return true;
                }
                // Every editor action is consumed, so any other IME action does nothing.
                return true;
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        // The keyboard is hidden before the superclass tears the view down.
        TvUtils.hideSoftKeyboard(getActivity());
        super.onDestroyView();
    }

    // Get editText input type
    protected int getInputType() {
        // Fire TV gets a masked text field, and other devices get a masked numeric field.
        return TvUtils.isFireTV(getActivity()) ? InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT : InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER;
    }
}
