/*
 * Shows seek-preview thumbnails from the passed byte[][] array while the user drags the seek bar.
 * Touch start and stop switch the display on and off. Each user position is mapped to a thumbnail
 * index through SeekData, and the bytes at that index, or at the next one, are decoded into the
 * ImageView. When a request completes, onThumbnailRequestResultUpdated redraws if the finished
 * index is the current one, and asks the requester for its search range until a real value
 * arrives. A second preview view with a time label is wired only when showLoadingThumnailPreview
 * is true, which the constructor sets to false.
 */
package com.vallenex.android.playback;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallenex.android.R;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.widget.OutlineSpan;

public final class ThumbnailDisplayController implements ThumbnailRequestResultListener {
    private static final String TAG = "ThumbnailDisplayController";

    private static final int AUTO_SEEK_INTERVAL_SHOW_LOADING_PREVIEW = -1;

    private final SeekData mSeekData;
    private final long[] mSeekPositions;
    private final ThumbnailRequester m_thumbnailRequester;

    // multi preview thumbnail bitmaps
    private final byte[][] mThumbnails;

    private TextView mTextView;
    private ImageView mImageView2;

    private boolean m_isSeekBarTouched = false;
    private int mCurrentIndex;
    private final boolean showLoadingThumnailPreview;

    /**
     * Long.MAX_VALUE means the requester has not yet given a real range.
     */
    private long m_searchRange = Long.MAX_VALUE;
    private long m_currentPosition = 0;

    private ImageView m_imageView;

    private final OutlineSpan mOutlineSpan = new OutlineSpan();
    private final SpannableStringBuilder mSpanBuilder = new SpannableStringBuilder();
    private final StringBuilder mStringBuilder = new StringBuilder();

    public ThumbnailDisplayController(Context ctx,
                                      SeekData seekData,
                                      byte[][] thumbnails,
                                      ThumbnailRequester requester) {
        m_thumbnailRequester = requester;
        mSeekData = seekData;
        mSeekPositions = seekData.positions;
        mThumbnails = thumbnails;
        mOutlineSpan.setOutlineColor(Color.BLACK);
        mOutlineSpan.setOutlineStrokeWidth(4f);
        showLoadingThumnailPreview = false;
        ItvLog.d(TAG, "create new ThumbnailDisplayController: %d", mSeekPositions.length);
    }

    public void setThumbnailView(ImageView imageView) {
        m_imageView = imageView;
        if (showLoadingThumnailPreview) {
            // Assumes the view's context is an Activity.
            Activity activity = (Activity) imageView.getContext();
            mTextView = activity.findViewById(R.id.seek_time_2);
            mImageView2 = activity.findViewById(R.id.seek_thumbnail_view_2);
        }
    }

    public void resignActive() {
        if (m_imageView != null) m_imageView.setImageBitmap(null);
    }

    private boolean shouldDisplay() {
        boolean invalid = m_imageView == null;
        if (invalid) return false;
        // When the seek bar is not being dragged, the image is cleared as well as hidden.
        if (!m_isSeekBarTouched) {
            resignActive();
            return false;
        }
        return true;
    }

    private boolean display() {
        boolean succeedToDisplay = false;
        if (shouldDisplay()) {
            // Tries the current index and then the following one, and stops at the first loaded
            // entry. Example: index 5 is null and 6 is loaded, so 6 is shown. A negative index
            // skips the loop.
            for (int i = mCurrentIndex; i >= 0 && i < mCurrentIndex + 2 && i < mThumbnails.length; i += 1) {
                byte[] data = mThumbnails[i];
                if (data != null) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    display(bitmap);
                    succeedToDisplay = true;
                    break;
                }
            }
            // Nothing loaded nearby, so the image is cleared instead of leaving a stale one.
            if (!succeedToDisplay)
                display(null);
        }

        return succeedToDisplay;
    }

    private void display(Bitmap bitmap) {
        // Checks again, so direct calls also respect the touch state.
        if (!shouldDisplay()) return;
        if (bitmap == null) {
            m_imageView.setImageBitmap(null);
        } else {
            m_imageView.setImageBitmap(bitmap);
        }
    }

    public boolean onUserSeekPositionChanged(long progress) {
        ItvLog.d(TAG, "onProgressChanged, " + progress);
        m_currentPosition = progress;
        // The index is recomputed on every move before drawing.
        mCurrentIndex = mSeekData.getThumbnailIndex(progress);
        return display();
    }

    public void onStartTrackingTouch() {
        m_isSeekBarTouched = true;
        display();
    }

    public void onStopTrackingTouch() {
        m_isSeekBarTouched = false;
        resignActive();
    }

    @Override
    public void onThumbnailRequestResultUpdated(int index, byte[] data) {
        // Fetched lazily on the first update. If the requester still returns Long.MAX_VALUE, the
        // next update asks again.
        if (m_searchRange == Long.MAX_VALUE) {
            m_searchRange = m_thumbnailRequester.getSearchRange();
            ItvLog.i(TAG, "update actual search range to " + m_searchRange);
        }
        if (index == mCurrentIndex) {
            display();
        } else if (mImageView2 != null) {
            byte[] data1 = mThumbnails[index];
            if (data1 != null) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(data1, 0, data1.length);
                mImageView2.setImageBitmap(bitmap);
            }
            // The time label is measured from padIn.
            long time = mSeekPositions[index] - mSeekData.padIn;
            boolean isOver1Hr = (time / (60 * 60 * 1000)) > 0;
            formatTime(time, mStringBuilder, isOver1Hr);
            // Pads the text with spaces; the outline span covers everything from the second
            // character to the end.
            mStringBuilder.insert(0, ' ');
            mStringBuilder.append(' ');
            mSpanBuilder.replace(0, mSpanBuilder.length(), mStringBuilder.toString());
            mSpanBuilder.setSpan(mOutlineSpan, 1, mSpanBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            mTextView.setText(mSpanBuilder);
            ((View) mTextView.getParent()).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Example: 3725000 ms gives 3725 s, 62 minutes, 1 hour, 5 seconds and 2 remaining minutes, so
     * "1:02:05". With includeHour, 65000 ms gives "0:01:05".
     */
    public static void formatTime(long time, StringBuilder dest, boolean includeHour) {
        dest.setLength(0);
        if (time < 0) dest.append("--");

        long timeInSec = time / 1000;
        long minutes = timeInSec / 60;
        long hours = minutes / 60;

        long seconds = timeInSec - (minutes * 60);
        minutes = minutes - (hours * 60);

        if (hours > 0 || includeHour) {
            dest.append(hours);
            dest.append(':');
            if (minutes < 10) dest.append('0');
        }

        dest.append(minutes);
        dest.append(':');

        if (seconds < 10) dest.append('0');

        dest.append(seconds);
    }

    @Override
    public void onThumbnailRequestResultFinished(boolean success, long position) {
        // DO NOTHING
    }
}
