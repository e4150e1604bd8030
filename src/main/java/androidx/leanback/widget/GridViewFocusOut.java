package androidx.leanback.widget;

/**
 * Stock leanback sets whether focus may leave a grid at its front and end only from XML
 * (focusOutFront, focusOutEnd); this gives the same switch to grids made in code. It sits in
 * leanback's package only to reach the grid's layout manager.
 */
public final class GridViewFocusOut {
    private GridViewFocusOut() {
    }

    public static void setFocusOutAllowed(BaseGridView gridView, boolean throughFront, boolean throughEnd) {
        gridView.mLayoutManager.setFocusOutAllowed(throughFront, throughEnd);
    }
}
