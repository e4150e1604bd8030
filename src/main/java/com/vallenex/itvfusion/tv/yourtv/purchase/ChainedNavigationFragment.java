/*
 * A base class for purchase-flow fragments that report their outcome to an
 * OnChoiceConfirmationListener. Subclasses call init with the listener. onViewCreated then makes
 * the fragment the key listener of its root view. On key release, onKey turns Back, Escape, or
 * D-pad left when hasParent is true, into onError(CANCEL).
 */
package com.vallenex.itvfusion.tv.yourtv.purchase;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.vallenex.android.remotescheduler.ChoiceDefinition;

public abstract class ChainedNavigationFragment extends Fragment implements View.OnKeyListener {

    private static String TAG = ChainedNavigationFragment.class.getSimpleName();

    private OnChoiceConfirmationListener confirmationListener;

    public void init(OnChoiceConfirmationListener confirmationListener) {
        this.confirmationListener = confirmationListener;
    }

    public OnChoiceConfirmationListener getChoiceConfirmationListener() {
        return confirmationListener;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setOnKeyListener(this);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        // Only key-up events are acted on, and key-down events are returned unconsumed.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_BACK ||
                    keyCode == KeyEvent.KEYCODE_ESCAPE ||
                    (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && hasParent())) {
                // init must have run before any key arrives, because the listener is used here
                // without a null check.
                getChoiceConfirmationListener().onError(ChoiceDefinition.CANCEL);
                return true;
            }
        }
        return false;
    }

    /**
     * The default is false, so D-pad left cancels only in subclasses that report a parent.
     */
    protected boolean hasParent() {
        return false;
    }
}
