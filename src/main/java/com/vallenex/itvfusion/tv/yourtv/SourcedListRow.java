/*
 * A leanback list row whose items live in a CustomObjectAdapter, with lookups and replacement
 * delegated to that adapter's list. A single static handler debounces delayed refreshes: each row
 * keeps at most one pending refresh, and removeRunnables cancels the pending refreshes of every
 * row at once.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.os.Handler;
import android.os.Message;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.utils.ItvLog;

import java.util.List;

public class SourcedListRow extends ListRow {

    private static final RefreshHandler mHandler = new RefreshHandler();

    public SourcedListRow(ObjectAdapter adapter) {
        super(adapter);
        // Without a header, the row's id falls back to its own hash code.
        setId(hashCode());
    }

    public SourcedListRow(HeaderItem header, ObjectAdapter adapter) {
        super(header, adapter);
        setId(header.getId());
    }

    public SourcedListRow(long id, HeaderItem header, ObjectAdapter adapter) {
        super(id, header, adapter);
    }

    public CustomObjectAdapter getCustomObjectAdapter() {
        // Throws ClassCastException if the row was built with any other adapter type.
        return (CustomObjectAdapter)getAdapter();
    }

    public void refresh(CommonInfo source) {
        // leaves it to the inheritors
    }

    public void replaceAll(final List sources) {
        getCustomObjectAdapter().replaceAll(sources);
    }

    protected List<CommonInfo> getSources() {
        return getCustomObjectAdapter().unmodifiableList();
    }

    public int indexOf(Object source) {
        return getSources().indexOf(source);
    }

    public final boolean presents(CommonInfo source) {
        return getSources().contains(source);
    }

    protected final void refresh(SourcedListRow row, Runnable refresh, long delayMillis) {
        // The message code is the given row's hash code, and earlier messages with that code are
        // removed first, so only the newest refresh runs: calls at 0 ms and 100 ms with a 500 ms
        // delay run once, at 600 ms.
        final int id = row.hashCode();
        mHandler.removeMessages(id);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(id, refresh), delayMillis);
        ItvLog.d(getClass().getSimpleName(), "refresh scheduled by " + row + " after " + delayMillis + " ms");
    }

    public static void removeRunnables() {
        mHandler.removeCallbacksAndMessages(null);
    }

    private static class RefreshHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Messages whose payload is not a Runnable are ignored.
            if (msg.obj instanceof Runnable) {
                ((Runnable)msg.obj).run();
            }
        }
    }
}
