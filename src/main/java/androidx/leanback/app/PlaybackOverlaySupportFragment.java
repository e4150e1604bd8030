/*
 * Subclasses override the empty hooks, and every call reaches them through leanback's own steps,
 * which these overrides wrap. The public showControlsOverlay marks its call with showRequested.
 * The package-private two-argument step, which leanback also reaches from its own key handling,
 * uses that mark to tell an explicit show from an automatic one. A seek client passed in is
 * wrapped so that each seek callback reaches the caller's client first and then the matching
 * onUserSeek hook.
 */
package androidx.leanback.app;

import androidx.leanback.widget.PlaybackSeekDataProvider;
import androidx.leanback.widget.PlaybackSeekUi;
import androidx.leanback.widget.VerticalGridView;

/**
 * Stock leanback's PlaybackSupportFragment with the hooks the player screen overrides: the
 * controls row's moves (told before the overlay shows or hides, then at each step of its fade as
 * a fraction, 0 hidden to 1 shown), whether leanback may show the overlay by itself (on a key
 * press) and the user's seeks on the transport row. It sits in leanback's package only to reach
 * those steps.
 */
public class PlaybackOverlaySupportFragment extends PlaybackSupportFragment {

    /**
     * True only while a public showControlsOverlay call is running; the finally block resets it
     * even if leanback throws.
     */
    private boolean showRequested;

    /**
     * Widens leanback's accessor to public so code outside this package can reach the rows' grid.
     */
    @Override
    public VerticalGridView getVerticalGridView() {
        return super.getVerticalGridView();
    }

    /** Before the controls row shows (true) or hides (false). */
    public void onControlsRowWillMove(boolean showing) {
    }

    /** At each step of the controls row's fade: 0 hidden, 1 shown. */
    public void onControlsRowMoved(float offset) {
    }

    /** Whether leanback may show the overlay by itself; showControlsOverlay always shows it. */
    public boolean allowAutoShowControlsOverlay() {
        return true;
    }

    protected void onUserSeekStarted() {
    }

    protected void onUserSeekPositionChanged(long time) {
    }

    protected void onUserSeekFinished(boolean seekSucceeded) {
    }

    @Override
    public void showControlsOverlay(boolean runAnimation) {
        showRequested = true;
        try {
            super.showControlsOverlay(runAnimation);
        } finally {
            showRequested = false;
        }
    }

    @Override
    void showControlsOverlay(boolean show, boolean animation) {
        // An automatic show is dropped when the subclass forbids it; hides always pass, and so
        // does any show made through the public method.
        if (show && !showRequested && !allowAutoShowControlsOverlay()) {
            return;
        }
        // Reported only when the overlay really changes state and the fragment has a view, so a
        // repeated show or a show before the view exists sends no event, though leanback still
        // runs.
        if (getView() != null && show != isControlsOverlayVisible()) {
            onControlsRowWillMove(show);
        }
        super.showControlsOverlay(show, animation);
    }

    /** The background fades with the controls row, so its alpha tells the row's place. */
    @Override
    void setBgAlpha(int alpha) {
        super.setBgAlpha(alpha);
        // Float division maps the alpha onto 0 to 1, so 255 gives 1, 0 gives 0, and 128 gives
        // about 0.5.
        onControlsRowMoved(alpha / 255f);
    }

    @Override
    public void setPlaybackSeekUiClient(final PlaybackSeekUi.Client client) {
        // A null client is passed through as null, so clearing the client needs no wrapper.
        super.setPlaybackSeekUiClient(client == null ? null : new PlaybackSeekUi.Client() {
            @Override
            public boolean isSeekEnabled() {
                return client.isSeekEnabled();
            }

            @Override
            public PlaybackSeekDataProvider getPlaybackSeekDataProvider() {
                return client.getPlaybackSeekDataProvider();
            }

            @Override
            public void onSeekStarted() {
                client.onSeekStarted();
                // The caller's client runs first, so the hook sees the state after the client has
                // handled the seek step.
                onUserSeekStarted();
            }

            @Override
            public void onSeekPositionChanged(long pos) {
                client.onSeekPositionChanged(pos);
                onUserSeekPositionChanged(pos);
            }

            @Override
            public void onSeekFinished(boolean cancelled) {
                client.onSeekFinished(cancelled);
                // Leanback reports cancellation but the hook takes success, so cancelled true
                // arrives as false.
                onUserSeekFinished(!cancelled);
            }
        });
    }
}
