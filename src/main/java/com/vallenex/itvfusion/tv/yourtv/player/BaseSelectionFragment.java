/*
 * Lets the user pick one track from an array of tracks in a guided-step list. newInstance stores
 * the tracks, the index to pre-check, the listener and the chooser type directly in fields.
 * onCreateActions builds one checkable action per track, using its array index as the id and
 * carrying the track in the action's intent. A click reads that track back and hands it, with the
 * chooser type, to the listener.
 */
package com.vallenex.itvfusion.tv.yourtv.player;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.vallenex.android.playback.Track;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public class BaseSelectionFragment extends GuidedStepSupportFragment {

    public static final int AUDIO_CHOOSER = 1;
    public static final int SUBTITLE_CHOOSER = 2;


    @Retention(RetentionPolicy.SOURCE)
    public @interface ChooserType {}

    private Track[] options;
    private int selected;
    private TrackSelectedListener listener;
    private int chooserType;

    public static BaseSelectionFragment newInstance(Track[] options, int selected, TrackSelectedListener listener, @ChooserType int chooserType) {
        BaseSelectionFragment fragment = new BaseSelectionFragment();
        fragment.options = options;
        fragment.selected = selected;
        fragment.listener = listener;
        fragment.chooserType = chooserType;
        return fragment;
    }

    @Override
    public View onCreateBackgroundView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View bg = super.onCreateBackgroundView(inflater, container, savedInstanceState);
        // Clears the default background drawable, so the step draws no background of its own.
        bg.setBackground(null);
        return bg;
    }

    @Override
    public final GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(null, null, "", null);
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        // Every action shares one check set, so checking one unchecks the others. For example,
        // with three tracks and selected 1, the ids are 0, 1 and 2 and only id 1 starts checked. A
        // track name of -1 means there is no string resource, so the language name is used as the
        // title.
        for (int i = 0; i < options.length; i++) {
            Track track = options[i];

            GuidedAction action = new GuidedAction.Builder(getActivity())
                    .id(i)
                    .intent(new Intent().putExtra("track_extra", track))
                    .title(track.getName() == -1 ? track.getLanguageName() : getString(track.getName()))
                    .checked(i == selected)
                    .checkSetId(AUDIO_CHOOSER)
                    .build();

            actions.add(action);
        }
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // The track is read back under the same extra key it was stored with in onCreateActions.
        Track track = action.getIntent().getParcelableExtra("track_extra");
        listener.onTrackSelected(track, chooserType);
    }

    public interface TrackSelectedListener {

        void onTrackSelected(Track track, @ChooserType int chooserType);

    }

}
