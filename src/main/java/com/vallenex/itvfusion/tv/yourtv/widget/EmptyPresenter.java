/*
 * Leanback presenter that gives each item a plain empty View and binds nothing to it, so items
 * render as blank placeholders.
 */
package com.vallenex.itvfusion.tv.yourtv.widget;

import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

public class EmptyPresenter extends Presenter {
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        return new ViewHolder(new View(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {

    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {

    }
}
