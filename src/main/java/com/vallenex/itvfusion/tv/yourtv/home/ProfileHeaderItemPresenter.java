/*
 * Presents the profile header row with a custom layout showing the current user's name and avatar.
 * onCreateViewHolder inflates that layout into a ViewHolder that caches both views.
 * onBindViewHolder then fills them from the UserAccountObject held by a ProfilePageRow.
 */
package com.vallenex.itvfusion.tv.yourtv.home;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowHeaderPresenter;

import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LoginUtils;
import com.vallenex.itvfusion.tv.yourtv.R;

public class ProfileHeaderItemPresenter extends RowHeaderPresenter {

    private static final String TAG = "ProfileHeaderItemPresenter";


    ProfileHeaderItemPresenter() {
        // With false, a null item does not make the header view gone.
        setNullItemVisibilityGone(false);
    }


    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.profile_header_item, parent, false);
        return new ProfileHeaderItemPresenter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        ItvLog.d(TAG, "onBindViewHolder() called with: viewHolder = [" + viewHolder + "], item = [" + item + "]");
        // The item must be a ProfilePageRow whose current user is set; any other row type fails
        // the cast.
        UserAccountObject currentUser = ((ProfilePageRow)item).getCurrentUser();
        ProfileHeaderItemPresenter.ViewHolder headerItemViewHolder = (ProfileHeaderItemPresenter.ViewHolder) viewHolder;
        headerItemViewHolder.username.setText(currentUser.getName());
        // LoginUtils maps the avatar URL, with the AVATARS_SELECTED option, to a drawable resource
        // id, so the avatar comes from app resources and not from a download.
        headerItemViewHolder.avatar.setImageResource(LoginUtils.getImageResource(currentUser.getUrlUserAvatar() , LoginUtils.AVATARS_SELECTED));

    }

    public static class ViewHolder extends RowHeaderPresenter.ViewHolder implements
            View.OnFocusChangeListener {
        private final TextView username;
        private final ImageView avatar;


        public ViewHolder(View view) {
            super(view);
            username = view.findViewById(R.id.profile_header_item_username);
            avatar = view.findViewById(R.id.profile_header_item_avatar);
            // The holder listens to its own view's focus changes; onFocusChange has an empty body,
            // so focus adds no behavior here.
            view.setOnFocusChangeListener(this);
        }
        @Override
        public void onFocusChange(View v, boolean hasFocus) {

        }

    }
}
