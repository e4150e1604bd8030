/*
 * Binds account entries to cards that show an avatar, a name and an edit control, and tracks one
 * "marked" account through markedAccoundId, which every view holder of this presenter shares. When
 * focus enters a card, onRequestChildFocus moves it to the avatar, marks that account and posts
 * the avatar to the marked listener. When focus leaves both the avatar and the edit area, the mark
 * is cleared and null is posted. markOrUnmarkAccount shows the edit controls only on the marked
 * card with a non-empty id. Up and down focus search moves between avatar and edit area, and
 * clicks report the account and whether edit was clicked.
 */
package com.vallenex.itvfusion.tv.yourtv.login;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.BrowseFrameLayout;
import androidx.leanback.widget.Presenter;

import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.utils.LoginUtils;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.login.user.OnAccountSelectedListener;

class AccountPresenter extends Presenter {
    private static final String TAG = "AccountPresenter";
    private static final boolean LOCAL_DEBUG = false;

    private Context mContext;
    private final OnAccountMarkedListener markedListener;
    private OnAccountSelectedListener listener;
    /**
     * Id of the marked account, shared by all AccountVH instances of this presenter; it is null
     * before any mark and an empty string after a clear.
     */
    private String markedAccoundId;

    AccountPresenter(Context context, OnAccountSelectedListener l, OnAccountMarkedListener markListener) {
        mContext = context;
        listener = l;
        markedListener = markListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.account_item, parent, false);
        ((ViewGroup) itemView).setClipChildren(false);

        return new AccountVH(itemView, mContext);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        AccountVH vh = (AccountVH) viewHolder;
        vh.setAccountObject((UserAccountObject) item);
        vh.setAccountImage();
        // Rebinding reapplies the edit-control state for the current mark, because a recycled
        // holder may last have shown the marked card.
        vh.markOrUnmarkAccount();
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        AccountVH vh = (AccountVH)viewHolder;
        vh.avatarView.setImageDrawable(null);
        vh.nameView.setText("");
    }

    /**
     * Receives the marked card's avatar view, or null when the mark is cleared; both calls are
     * posted to the card view's queue.
     */
    public interface OnAccountMarkedListener {
        void onAccountMarked(ImageView avatarView);
    }

    public class AccountVH extends ViewHolder implements View.OnFocusChangeListener, BrowseFrameLayout.OnChildFocusListener , BrowseFrameLayout.OnFocusSearchListener, View.OnClickListener {
        private ImageView avatarView;
        private TextView nameView;
        private Context context;
        private UserAccountObject account;
        private ImageView editAccountImage;
        private TextView editAccountText;
        private View editAccountBackground;
        private final Rect markedRect = new Rect();

        AccountVH(View itemView, Context context) {
            super(itemView);
            this.context = context;

            avatarView = itemView.findViewById(R.id.iv_account_avatar);
            nameView = itemView.findViewById(R.id.tv_account_name);
            editAccountImage = itemView.findViewById(R.id.iv_account_item_edit_account);
            editAccountImage.setImageDrawable(new BitmapDrawable(context.getResources(), UIUtils.convertToBitmap(context, R.drawable.ic_edit_user)));
            editAccountText = itemView.findViewById(R.id.tv_account_item_edit_account);
            editAccountBackground = itemView.findViewById(R.id.edit_account_background);

            itemView.setOnFocusChangeListener(this);
            avatarView.setOnFocusChangeListener(this);
            editAccountBackground.setOnFocusChangeListener(this);

            ((BrowseFrameLayout) itemView).setOnChildFocusListener(this);
            ((BrowseFrameLayout) itemView).setOnFocusSearchListener(this);

            avatarView.setOnClickListener(this);
            editAccountBackground.setOnClickListener(this);
        }

        void setAccountObject(UserAccountObject accountObject) {
            account = accountObject;
        }

        void setAccountImage() {
            // An empty account id is shown with a fixed add-user image instead of an avatar looked
            // up through LoginUtils.
            if(TextUtils.isEmpty(account.getAccountId())) {
                avatarView.setImageResource(R.drawable.log_in_avatar_add_user_selected);
            } else {
                avatarView.setImageResource(LoginUtils.getImageResource(account.getUrlUserAvatar(), LoginUtils.AVATARS_SELECTED));
            }
        }

        /**
         * Highlights the edit label when focus moves down to the edit area; entries without an id
         * have no edit controls and are skipped.
         */
        void focusEditAccount() {
            if(!TextUtils.isEmpty(account.getAccountId())) {
                editAccountText.setTextColor(context.getResources().getColor(R.color.account_title_text_color_selected));
            }
        }

        void focusAvatar() {
            if(!TextUtils.isEmpty(account.getAccountId())) {
                editAccountText.setTextColor(context.getResources().getColor(R.color.account_title_text_color_normal));
            }
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Returns early if the event reports a gain, or if the avatar or the edit area is
            // still focused. Moving focus between the two parts of one card therefore does not
            // clear the mark.
            if (hasFocus || avatarView.isFocused() || editAccountBackground.isFocused()) {
                return;
            }

            clearSelectedAccount();
        }

        /**
         * Returning false lets the frame fall back to its default descendant focus search.
         */
        @Override
        public boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
            return false;
        }

        /**
         * Posting runs the listener on a later pass of the view's message queue, after the current
         * focus handling has returned.
         */
        private void markSelectedAccount() {
            markedAccoundId = account.getAccountId();
            view.post(() -> markedListener.onAccountMarked(avatarView));
            markOrUnmarkAccount();
        }

        private void clearSelectedAccount() {
            // Only the holder whose account is marked clears the mark, so a card that loses focus
            // after another card was marked leaves the newer mark in place.
            if (account.getAccountId().equals(markedAccoundId)) {
                markedAccoundId = "";
                view.post(() -> markedListener.onAccountMarked(null));
            }
            markOrUnmarkAccount();
        }

        /**
         * Example: with marked id "42", the card whose id is "42" shows the edit image, label and
         * background. Every other card hides the image and label and resets the label color.
         */
        private void markOrUnmarkAccount() {
            nameView.setText(account.getName());
            if (account.getAccountId().equals(markedAccoundId)) {
                if (TextUtils.isEmpty(account.getAccountId())) {
                    editAccountImage.setVisibility(View.INVISIBLE);
                    editAccountText.setVisibility(View.INVISIBLE);
                    editAccountBackground.setVisibility(View.INVISIBLE);
                } else {
                    editAccountImage.setVisibility(View.VISIBLE);
                    editAccountText.setVisibility(View.VISIBLE);
                    editAccountBackground.setVisibility(View.VISIBLE);
                }
            } else {
                editAccountImage.setVisibility(View.INVISIBLE);
                editAccountText.setVisibility(View.INVISIBLE);
                editAccountText.setTextColor(context.getResources().getColor(R.color.account_title_text_color_normal));
            }
        }

        @Override
        public void onRequestChildFocus(View child, View focused) {
            // Ignored when the card already holds focus, so moving between avatar and edit area
            // neither re-marks nor pulls focus back to the avatar.
            if (this.view.hasFocus()) {
                return;
            }

            // Focus goes to the avatar before marking, so the posted listener call gets the avatar
            // that now holds focus.
            setAccountImage();
            avatarView.requestFocus();
            markSelectedAccount();
        }

        @Override
        public View onFocusSearch(View focused, int direction) {
            // Up from the edit area goes to the avatar. Down from the avatar goes to the edit area
            // only while it is visible. A null return leaves the frame's normal focus search to
            // decide.
            switch (direction) {
                case View.FOCUS_UP:
                    if (editAccountBackground.hasFocus()) {
                        focusAvatar();
                        return avatarView;
                    }
                    break;
                case View.FOCUS_DOWN:
                    if (avatarView.hasFocus() && editAccountBackground.getVisibility() == View.VISIBLE) {
                        focusEditAccount();
                        return editAccountBackground;
                    }
                    break;
                default:
                    return null;
            }

            return null;
        }

        @Override
        public void onClick(View v) {
            // The second argument is true only for a click on the edit area; avatar clicks pass
            // false.
            listener.onAccountClicked(account, v == editAccountBackground);
        }
    }
}
