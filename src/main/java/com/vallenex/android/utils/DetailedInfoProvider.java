package com.vallenex.android.utils;

import android.content.Context;

import com.vallenex.android.backoffice.session.SessionDataManager;

/** Builds the texts the details screens show about content items. */
public class DetailedInfoProvider {

    private final Context context;
    private final SessionDataManager sessionData;

    public DetailedInfoProvider(Context context, SessionDataManager sessionData) {
        this.context = context;
        this.sessionData = sessionData;
    }
}
