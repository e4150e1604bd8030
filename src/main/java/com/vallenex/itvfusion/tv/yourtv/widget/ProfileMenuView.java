/*
 * Shows the current user's avatar and name as a focusable menu item, and reports clicks and focus
 * changes to a registered Callbacks listener. Content comes either from a user account object or
 * directly from a name and a resource id. For an account, the avatar URL is turned into a resource
 * id through LoginUtils with the profile avatar set.
 */
package com.vallenex.itvfusion.tv.yourtv.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.utils.LoginUtils;
import com.vallenex.itvfusion.tv.yourtv.R;

public class ProfileMenuView extends SelectableFrameLayout {

    /**
     * Listener for the hosting screen: onClicked follows a click on this view, and
     * onSelectionChanged follows each gain or loss of focus.
     */
    public interface Callbacks {
        void onClicked();

        void onSelectionChanged(boolean isSelected);
    }

    private Callbacks callbacks;

    private ImageView image;
    private TextView text;

    public ProfileMenuView(Context context) {
        super(context);
        init();
    }

    public ProfileMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProfileMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Focusable so that D-pad navigation can reach the view and onFocusChanged fires.
        setFocusable(true);

        final View profileView = inflate(getContext(), R.layout.view_profile_menu, this);

        image = profileView.findViewById(R.id.profile_header_item_avatar);
        text = profileView.findViewById(R.id.profile_header_item_username);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no callbacks registered, a click does nothing.
                if (callbacks != null) {
                    callbacks.onClicked();
                }
            }
        });
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void setData(UserAccountObject currentUser) {
        // A null account leaves the current name and avatar unchanged.
        if (currentUser == null) {
            return;
        }

        String name = currentUser.getName();
        int res = LoginUtils.getImageResource(currentUser.getUrlUserAvatar(), LoginUtils.AVATARS_PROFILE);
        setData(name, res);
    }

    /**
     * Relies on init having found both child views, which every constructor ensures.
     */
    public void setData(String name, int resourceId) {
        text.setText(name);
        image.setImageResource(resourceId);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

        if (callbacks != null) {
            // Passes gainFocus straight through, so gaining focus counts as being selected.
            callbacks.onSelectionChanged(gainFocus);
        }
    }
}
