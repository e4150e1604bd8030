/*
 * PageRow that carries a user account for the profile header presenter to show; the user can be
 * replaced later with setCurrentUser.
 */
package com.vallenex.itvfusion.tv.yourtv.home;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.PageRow;

import com.vallenex.android.backoffice.UserAccountObject;

public class ProfilePageRow extends PageRow {

    private UserAccountObject currentUser;

    public ProfilePageRow(HeaderItem headerItem, UserAccountObject currentUser) {
        super(headerItem);
        // The row takes its id from the header item so that both share the same id.
        setId(headerItem.getId());
        this.currentUser = currentUser;
    }

    public void setCurrentUser(UserAccountObject currentUser){
        this.currentUser = currentUser;
    }

    public UserAccountObject getCurrentUser(){
        return currentUser;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
