/*
 * PIN entry step that confirms a purchase before it goes ahead. The expected PIN travels in the
 * arguments Bundle, while the listener and item are kept in fields. The guidance repeats the item
 * title, price and invoice note. The entered value is compared with the stored PIN: a match
 * notifies the listener, and a mismatch shows the wrong-PIN error and leaves the step open for
 * another try.
 */
package com.vallenex.itvfusion.tv.yourtv.purchase.page.steps;

import android.os.Bundle;

import androidx.leanback.widget.GuidanceStylist;

import com.vallenex.android.ItvSession;
import com.vallenex.android.PurchasePageItem;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.login.OnPinConfirmationListener;
import com.vallenex.itvfusion.tv.yourtv.login.user.UserValidator;
import com.vallenex.itvfusion.tv.yourtv.settings.SingleInputFragment;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

public class PurchasePagePinFragment extends SingleInputFragment {
    private static final String TAG = "CheckLoginPINFragment";
    /**
     * The key is built from TAG, so it reads "CheckLoginPINFragment.ARG_ACCOUNT_PIN".
     */
    private static final String ARG_ACCOUNT_PIN = TAG + ".ARG_ACCOUNT_PIN";

    private OnPinConfirmationListener listener;
    private PurchasePageItem purchaseItem;

    public static PurchasePagePinFragment newInstance(String pin, PurchasePageItem purchaseItem, OnPinConfirmationListener listener) {
        PurchasePagePinFragment fragment = new PurchasePagePinFragment();
        fragment.listener = listener;
        fragment.purchaseItem = purchaseItem;

        Bundle args = new Bundle();
        args.putString(ARG_ACCOUNT_PIN, pin);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These inherited fields configure the single input before the base class builds the view,
        // so they are set right after super.onCreate.
        inputType = getInputType();
        title = R.string.enter_master_pin_to_confirm_transaction;
        actionHint = R.string.enter_master_pin_to_confirm_transaction;
        errorHint = R.string.generic_msg_er_wrong_pin;
        // Limits how many characters the field accepts to the PIN maximum.
        editTextFilters = UserValidator.getPinMaxLengthFilter();
    }
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {

        String buy_title = purchaseItem.getTitle();
        // The price line is added only for a price above zero, matching the confirmation step.
        if (purchaseItem.getPrice()>0) {
            buy_title += "\n" + ItvSession.getInstance().getPpvController().getPpvItemPrice(purchaseItem);
        }

        String buy_breadcrumb = getString(R.string.charge_to_future_invoice);

        return new GuidanceStylist.Guidance(buy_title, buy_breadcrumb, null, null);
    }

    // returns the sub-action id for a correct (6) or a wrong (7) PIN
    @Override
    protected long onValueEdited(String value) {
        // An exact string match is required. If no PIN was stored, equals(null) is false and every
        // entry counts as wrong.
        boolean isOK = value.equals(getArguments().getString(ARG_ACCOUNT_PIN));
        if (isOK) {
            listener.onSuccess();
            return 6L;
        } else {
            showError(errorHint);
            return 7L;
        }
    }

    @Override
    public void onDestroyView() {
        // Hides the soft keyboard while the view still exists, before super tears it down.
        TvUtils.hideKeyboard(getView());
        super.onDestroyView();
    }

    @Override
    protected String getInputDefaultValue() {
        // The field always starts empty, so no PIN is pre-filled.
        return "";
    }
}
