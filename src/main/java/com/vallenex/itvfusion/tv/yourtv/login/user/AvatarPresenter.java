/*
 * Presents avatars in a Leanback row, where each item is a String id. Binding turns the id into a
 * drawable through LoginUtils with AVATARS_SELECTED and stores the id in the holder. Unbinding
 * clears the image.
 */
package com.vallenex.itvfusion.tv.yourtv.login.user;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.leanback.widget.Presenter;

import com.vallenex.android.utils.LoginUtils;
import com.vallenex.itvfusion.tv.yourtv.R;

public class AvatarPresenter extends Presenter {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.avatar_item, parent, false);
        // The card is made focusable so the D-pad can move to it and click it.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        return new AvatarVH(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        AvatarVH holder = (AvatarVH) viewHolder;
        String id = (String) item;
        holder.setId(id);
        holder.picture.setImageResource(LoginUtils.getImageResource(id, LoginUtils.AVATARS_SELECTED));
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        AvatarVH holder = (AvatarVH) viewHolder;
        // Clears the drawable so a recycled card does not keep the previous image.
        holder.picture.setImageDrawable(null);
    }

    /**
     * Holds the bound avatar id and its ImageView.
     */
    public class AvatarVH extends ViewHolder implements View.OnFocusChangeListener {
        protected String id;
        private ImageView picture;

        AvatarVH(View view) {
            super(view);
            picture = view.findViewById(R.id.picture);
            view.setOnFocusChangeListener(this);

        }

        public void setId(String id) {
            this.id = id;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
        }

    }

}
