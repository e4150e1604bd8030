/*
 * Shows a full-screen notice that covers the app, built from an error code, and reports its button
 * clicks to the owner. setData fills every line and hides the ones with empty text. show and hide
 * then toggle the overlay, and focus goes to the first visible button only while the overlay is
 * showing. Each click passes the button's view id and the stored error code to the Callbacks. A
 * key listener set from outside sees every key before the children do.
 */
package com.vallenex.itvfusion.tv.yourtv.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallenex.android.ManagerHolder;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.itvfusion.tv.yourtv.R;

/**
 * A full-screen notice over the app: an icon, a title, the error text and up to two buttons, made
 * from an error code by ErrorCodeInfoData (49 is "no internet"). The item and channel lineup it is
 * about, when given, stand above the title. Button clicks go to the callbacks with the button's id
 * and the error code.
 */
public class FullscreenOverlayInfoView extends FrameLayout {

    /**
     * The first argument is the clicked button's view id, R.id.button or R.id.button2. The second
     * is the error code from the last setData call.
     */
    public interface Callbacks {
        void onButtonClicked(int tag, int tagOrErrorCode);

        /** Whether the overlay's owner is the screen in front, so the overlay may take focus. */
        boolean checkIfIamOnTop();
    }

    private static final int ERROR_NO_INTERNET = 49;

    private final TextView contextView;
    private final ImageView iconView;
    private final TextView titleView;
    private final TextView messageView;
    private final Button button1;
    private final Button button2;
    private Callbacks callbacks;
    private OnKeyListener onDispatchKeyListener;
    /**
     * Stored by setData and sent with every click, so a click always reports the code of the
     * notice currently shown.
     */
    private int errorCode;

    public FullscreenOverlayInfoView(Context context) {
        super(context);
        // Alpha 0xEE is 238 of 255, so the app behind shows only faintly.
        setBackgroundColor(Color.argb(0xEE, 0, 0, 0));
        // Being clickable makes the overlay consume touches, so they do not reach the views
        // underneath it.
        setClickable(true);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(column, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // The order of these addView calls sets the order on screen from top to bottom: the
        // context line, icon, title, message, then the button row.
        contextView = text(column, R.id.text, 18);
        iconView = new ImageView(context);
        iconView.setId(R.id.icon);
        column.addView(iconView);
        titleView = text(column, R.id.title, 28);
        messageView = text(column, R.id.message, 20);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        column.addView(buttons);
        button1 = button(buttons, R.id.button);
        button2 = button(buttons, R.id.button2);
    }

    private TextView text(LinearLayout parent, int id, int sizeSp) {
        TextView view = new TextView(getContext());
        view.setId(id);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        parent.addView(view);
        return view;
    }

    private Button button(LinearLayout parent, int id) {
        Button button = new Button(getContext());
        button.setId(id);
        button.setOnClickListener(v -> {
            if (callbacks != null) {
                // The id of the clicked view tells the owner which of the two buttons was pressed.
                callbacks.onButtonClicked(v.getId(), errorCode);
            }
        });
        parent.addView(button);
        return button;
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    /** Sees every key that reaches the overlay first; returning true consumes it. */
    public void setOnDispatchKeyListener(OnKeyListener listener) {
        onDispatchKeyListener = listener;
    }

    public void setData(CommonInfo info, String lineupName, ManagerHolder managers, int errorCode, CharSequence errorMessage) {
        this.errorCode = errorCode;
        ErrorCodeInfoData data = ErrorCodeInfoData.Companion.create(errorCode, errorMessage, getResources());
        // Title "News" with lineup "Basic" gives "News · Basic". A null info gives the lineup
        // alone, and an empty lineup gives the title alone. A null info with a null lineup gives
        // null, which hides the line.
        String about = info == null ? lineupName
                : TextUtils.isEmpty(lineupName) ? info.getTitle() : info.getTitle() + " · " + lineupName;
        setText(contextView, about);
        iconView.setImageDrawable(data.getIcon());
        setText(titleView, data.getTitle());
        setText(messageView, data.getDescription());
        setText(button1, data.getButton1Text());
        setText(button2, data.getButton2Text());
    }

    private static void setText(TextView view, CharSequence text) {
        view.setText(text);
        // Null or empty text makes the view GONE, so it also takes no space. A button whose text
        // is empty disappears from the row.
        view.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    /** Shows the "no internet" notice over everything. */
    public void bootstrapNoConnectionOverlay() {
        // With no item, lineup or message, the context line stays hidden and the screen shows only
        // what ErrorCodeInfoData gives for code 49.
        setData(null, null, null, ERROR_NO_INTERNET, null);
        show(true);
    }

    public void show(boolean takeFocus) {
        setVisibility(VISIBLE);
        bringToFront();
        // With no callbacks set, focus is taken whenever it is asked for. With callbacks, it is
        // taken only while the owner reports that it is on top.
        if (takeFocus && (callbacks == null || callbacks.checkIfIamOnTop())) {
            requestFocus();
        }
    }

    public void hide(boolean keepFocus) {
        // Focus is cleared before the view goes GONE unless the caller asks to keep it.
        if (!keepFocus) {
            clearFocus();
        }
        setVisibility(GONE);
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    @Override
    public boolean requestFocus(int direction, android.graphics.Rect previouslyFocusedRect) {
        // Focus goes to button1 when it is visible, otherwise to button2. While the overlay is
        // hidden this returns false and moves no focus.
        View target = button1.getVisibility() == VISIBLE ? button1 : button2;
        return isShowing() && target.requestFocus();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The outside listener gets the key before any child, and returning true stops the key
        // from reaching the buttons.
        if (onDispatchKeyListener != null && onDispatchKeyListener.onKey(this, event.getKeyCode(), event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
