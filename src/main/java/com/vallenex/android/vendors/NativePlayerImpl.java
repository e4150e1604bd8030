/*
 * Adds nothing to MediaPlayerImpl; it only passes the context to its constructor.
 */
package com.vallenex.android.vendors;

import android.content.Context;

import com.vallenex.itvfusion.tv.yourtv.MediaPlayerImpl;

public class NativePlayerImpl extends MediaPlayerImpl {
    public NativePlayerImpl(Context context) {
        super(context);
    }
}
