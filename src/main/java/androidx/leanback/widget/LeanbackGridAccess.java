/*
 * Static helpers with no state. Each forwards to the grid's layout manager, whose package-private
 * members these calls reach directly.
 */
package androidx.leanback.widget;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Two things of leanback's grid layout manager that stock leanback keeps in its package: whether
 * focus may leave a grid at its front and end (otherwise set only from XML, focusOutFront and
 * focusOutEnd), and whether an item is fully on screen. It sits in leanback's package only to
 * reach them.
 */
public final class LeanbackGridAccess {
    /**
     * No instances: the class only holds static calls.
     */
    private LeanbackGridAccess() {
    }

    public static void setFocusOutAllowed(BaseGridView gridView, boolean throughFront, boolean throughEnd) {
        gridView.mLayoutManager.setFocusOutAllowed(throughFront, throughEnd);
    }

    /** For a leanback grid's layout manager. */
    public static boolean isItemFullyVisible(RecyclerView.LayoutManager layoutManager, int position) {
        // The cast means any layout manager other than leanback's grid one makes this throw
        // ClassCastException.
        return ((GridLayoutManager) layoutManager).isItemFullyVisible(position);
    }
}
