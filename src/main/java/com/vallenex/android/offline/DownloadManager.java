/*
 * Holds a session's download hooks and a static helper that builds poster requests sized from the
 * details dimensions. The purchase hook deliberately does nothing.
 */
package com.vallenex.android.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.vallenex.android.ItvSession;
import com.vallenex.android.R;
import com.vallenex.android.cachers.ImageRequest;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;

/**
 * The downloads of a session (ItvSession.setDownloadManager). Also builds the requests of the
 * posters stored beside the downloaded assets.
 */
public class DownloadManager {

    /** The details poster of a downloaded asset or series, fetched and cached with no view. */
    public static ImageRequest getImageRequestNoCallback(Context context, CommonInfo content) {
        // Dimension resources are converted to whole pixels for the current display density.
        int width = context.getResources().getDimensionPixelSize(R.dimen.details_image_width);
        int height = context.getResources().getDimensionPixelSize(R.dimen.vod_details_image_height);
        // ItvSession must already exist, since its edge manager is needed. The target Handler is a
        // plain one on the main looper, so the delivered message is simply discarded.
        return new ImageRequest.Builder(ItvSession.getInstance().getEdgeManager(), width, height)
                .setCommonInfo(content)
                .setImageUsage(ImageUsage.DETAILS)
                // the cacher needs a message to deliver to; no one waits for this one
                .setMessage(Message.obtain(new Handler(Looper.getMainLooper())))
                .build();
    }

    /**
     * A VOD item was bought: its downloads keep their rent state, which the PRM rights of each
     * download check when it plays, so there is nothing to change here.
     */
    public void onItemPurchased(CommonInfo item) {
    }
}
