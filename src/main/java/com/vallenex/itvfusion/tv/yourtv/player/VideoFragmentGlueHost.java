/*
 * Lets leanback playback glue attach to a VideoFragment. Surface callbacks go to the fragment,
 * which forwards surface events and replays surfaceCreated if the surface already exists.
 */
package com.vallenex.itvfusion.tv.yourtv.player;

import android.view.SurfaceHolder;

import androidx.leanback.app.PlaybackSupportFragmentGlueHost;
import androidx.leanback.media.SurfaceHolderGlueHost;

public class VideoFragmentGlueHost extends PlaybackSupportFragmentGlueHost implements SurfaceHolderGlueHost {

    private final VideoFragment mFragment;

    public VideoFragmentGlueHost(VideoFragment fragment) {
        super(fragment);
        mFragment = fragment;
    }

    @Override
    public void setSurfaceHolderCallback(SurfaceHolder.Callback callback) {
        mFragment.setSurfaceHolderCallback(callback);
    }
}
