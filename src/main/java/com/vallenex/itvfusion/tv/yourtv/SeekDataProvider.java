/*
 * Supplies the leanback seek bar with seek positions read from the player's seek data, and
 * delivers thumbnails that the player pushes back by image index. The constructor registers this
 * object as the player's thumbnail listener. Callers register a result callback for an image
 * index, and the thumbnail arrives later through thumbnailReceived. There it is decoded into a
 * bitmap and handed to the first waiting callback for that index, which is then removed.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.leanback.widget.PlaybackSeekDataProvider;

import com.vallenex.android.playback.MinervaPlayer;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.itvfusion.tv.yourtv.player.CustomPlayerAdapter;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class SeekDataProvider extends PlaybackSeekDataProvider implements MinervaPlayer.ThumbnailListener {
    private static final String TAG = "PlaybackSeekDataProvider";

    private final CustomPlayerAdapter mPlayerAdapter;
    private MinervaPlayer mPlayer;
    private long[] mPositions;
    /**
     * The keys are held weakly, so a callback that nothing else references drops out on its own;
     * each callback maps to one image index.
     */
    private final Map<ResultCallback, Integer> mCallbacks;
    private final int mSeekInterval;

    public SeekDataProvider(final Context context, final MinervaPlayer player, final CustomPlayerAdapter playerAdapter) {
        mCallbacks = new WeakHashMap<>();
        mPlayer = player;
        mPlayerAdapter = playerAdapter;
        // setPlayer only swaps the source of seek positions; the thumbnail listener stays on the
        // player passed here.
        player.setThumbnailListener(this);
        Resources resources = context.getResources();
        // Uses the smaller of the forward and backward intervals, scaled by 1000: values 10 and 30
        // give 10000.
        mSeekInterval = Math.min(resources.getInteger(R.integer.seek_interval_forward)*1000
                , resources.getInteger(R.integer.seek_interval_backward) * 1000);
    }

    public void setPlayer(MinervaPlayer player){
        this.mPlayer = player;
    }

    @Override
    public long[] getSeekPositions() {
        ItvLog.d(TAG, "getSeekPositions()");
        // Returns null when there is no player or the player has no seek data yet.
        if(mPlayer != null && mPlayer.getSeekData() != null) {
            return mPlayer.getSeekData().positions;
        } else {
            return null;
        }
    }

    public void registerBitmapCallback(int imageIndex, ResultCallback resultCallback){
        // Registering the same callback again replaces its earlier index instead of adding a
        // second entry.
        mCallbacks.put(resultCallback, imageIndex);
    }

    @Override
    public void getThumbnail(int index, ResultCallback resultCallback) {
    }

    @Override
    public void reset(){

    }

    @Override
    public void thumbnailReceived(int imageIndex, byte[] thumbnail) {

        // Removal goes through the iterator so the map can change during the loop.
        Iterator<Map.Entry<ResultCallback, Integer>> iterator = mCallbacks.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<ResultCallback, Integer> next = iterator.next();
            int index = next.getValue();
            // The loop breaks after the first match, so one delivery serves one callback; others
            // waiting on the same index stay registered.
            if (index == imageIndex) {
                iterator.remove();

                ResultCallback callback = next.getKey();
                if (callback != null) {
                    // BitmapFactory returns null for bytes it cannot decode, and the callback then
                    // receives null.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
                    callback.onThumbnailLoaded(bitmap, imageIndex);
                }
                break;
            }
        }
    }

    public void onResetPlayback() {
        this.reset();
        // Drops the positions array held by this provider; positions reported to the seek bar
        // still come from the player.
        mPositions = null;
    }

}
