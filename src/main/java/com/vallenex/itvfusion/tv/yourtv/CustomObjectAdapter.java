/*
 * An ArrayObjectAdapter that reports stable IDs taken from each item's hashCode. It can replace
 * its whole contents either by diffing against the current items or by a full reset.
 */
package com.vallenex.itvfusion.tv.yourtv;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.DiffCallback;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;

import java.util.List;

public class CustomObjectAdapter extends ArrayObjectAdapter {

    public CustomObjectAdapter(PresenterSelector presenterSelector) {
        super(presenterSelector);
        // Every constructor enables stable IDs before any items are added, so getId below supplies
        // them.
        setHasStableIds(true);
    }

    public CustomObjectAdapter(Presenter presenter) {
        super(presenter);
        setHasStableIds(true);
    }

    public CustomObjectAdapter() {
        super();
        setHasStableIds(true);
    }

    public void replaceAll(List list) {
        replaceAll(list, false);
    }

    /**
     * Without forceUpdateContent, the list is diffed using equals for both identity and contents,
     * so an item equal to one already shown is kept and not rebound. With it, setItems gets a null
     * callback and every item is replaced.
     */
    public void replaceAll(List list, boolean forceUpdateContent) {
        DiffCallback diffCallback = new DiffCallback() {
            @Override
            public boolean areItemsTheSame(Object o, Object t1) {
                return o.equals(t1);
            }

            @Override
            public boolean areContentsTheSame(Object o, Object t1) {
                if (forceUpdateContent) {
                    return false;
                }
                return areItemsTheSame(o, t1);
            }
        };


        if (forceUpdateContent) {
            setItems(list, null);
        } else {
            setItems(list, diffCallback);
        }
    }

    @Override
    public long getId(int position) {
        Object value = get(position);
        // Example: an item whose hashCode is 42 gets ID 42L at any position, so its ID follows it
        // when replaceAll moves it.
        return (long) value.hashCode();
    }
}
