/*
 * Puts three buttons over the in-app picture-in-picture window. Every click is passed straight to
 * the owner's callbacks with the clicked view. changeVisibility is the only path here that shows
 * or hides the row, and it tells the owner of each real change. Back on any button hides the row
 * and is consumed.
 */
package com.vallenex.itvfusion.tv.yourtv.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.vallenex.itvfusion.tv.yourtv.R;

/**
 * The buttons over the in-app picture-in-picture window: put it in the background, stop
 * playback, go full screen. Clicks and showing or hiding are reported to the callbacks; Back
 * hides the buttons.
 */
public class InappPipControlsView extends LinearLayout {

    public interface Callbacks {
        void onVisibilityChanged(boolean visible);

        void onInappPipControlClicked(android.view.View view);
    }

    private final Callbacks callbacks;

    public InappPipControlsView(Context context, Callbacks callbacks) {
        super(context);
        this.callbacks = callbacks;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addButton(R.id.inapp_pip_action_put_background, R.string.inapp_pip_put_background);
        addButton(R.id.inapp_pip_action_stop, R.string.inapp_pip_stop);
        addButton(R.id.inapp_pip_action_maximize, R.string.inapp_pip_maximize);
        // The row starts hidden. The owner shows it with changeVisibility(true), which also brings
        // it to the front and reports the change.
        setVisibility(GONE);
    }

    private void addButton(int id, int label) {
        Button button = new Button(getContext());
        button.setId(id);
        button.setText(label);
        button.setOnClickListener(callbacks::onInappPipControlClicked);
        // Back is consumed on both key down and key up, so it reaches no other handler. The row
        // hides only on key up, so one press hides it once.
        button.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                changeVisibility(false);
                return true;
            }
            return keyCode == KeyEvent.KEYCODE_BACK;
        });
        addView(button);
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    public void changeVisibility(boolean visible) {
        // Calls that would not change anything return early, so onVisibilityChanged fires only on
        // a real change.
        if (visible == isShowing()) {
            return;
        }
        setVisibility(visible ? VISIBLE : GONE);
        if (visible) {
            // bringToFront makes the row draw above its sibling views within the same parent.
            bringToFront();
        }
        callbacks.onVisibilityChanged(visible);
    }
}
