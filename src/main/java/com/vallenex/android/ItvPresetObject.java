/*
 * A CATEGORY the app defines rather than the backend: its uri doubles as its children link, and
 * its title may come from an app string resource whose id travels through a Parcel along with the
 * parent's fields.
 */
package com.vallenex.android;

import android.content.Context;
import android.os.Parcel;

import com.vallenex.android.constants.ItvObjectType;

/**
 * A category the app defines itself: its uri (which is also its children) is given, and its title
 * is a string resource of the app (none for -1).
 */
public class ItvPresetObject extends ItvParentObject {

    private final int titleRes;

    public ItvPresetObject(String uri, int titleRes) {
        super(ItvObjectType.CATEGORY);
        this.titleRes = titleRes;
        setUri(uri);
        // Children are set only when the common info is a CommonInfoImpl; any other implementation
        // keeps its own.
        if (getCommonInfoUnit() instanceof com.vallenex.android.interfaces.impl.CommonInfoImpl) {
            ((com.vallenex.android.interfaces.impl.CommonInfoImpl) getCommonInfoUnit()).setChildren(uri);
        }
    }

    protected ItvPresetObject(Parcel source) {
        super(source);
        // Read after super(source) because writeToParcel writes it after the parent's fields; the
        // two orders must match.
        titleRes = source.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(titleRes);
    }

    public int getTitleRes() {
        return titleRes;
    }

    @Override
    public String getTitle() {
        String title = super.getTitle();
        // A non-empty title from the parent wins, and only a positive resource id is looked up;
        // with no session or context the null or empty title is returned.
        if ((title == null || title.isEmpty()) && titleRes > 0) {
            ItvSession session = ItvSession.getInstance();
            Context context = session == null ? null : session.getContext();
            if (context != null) {
                return context.getString(titleRes);
            }
        }
        return title;
    }
}
