/*
 * Frame that inflates the screen saver layout into itself and sets its image to the screensaver
 * drawable; it has no behavior beyond that.
 */
package com.vallenex.itvfusion.tv.yourtv.inactivity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.vallenex.itvfusion.tv.yourtv.R;

public class ScreenSaverView extends FrameLayout {

    public ScreenSaverView(Context context) {
        super(context);
        init();
    }

    public ScreenSaverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScreenSaverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        View root = inflate(getContext(), R.layout.view_screen_saver, this);
        ImageView screenSaverImage = root.findViewById(R.id.screen_saver_image);
        // Any image set in the layout is replaced here each time the view is built.
        screenSaverImage.setImageDrawable(getResources().getDrawable(R.drawable.screensaver_image));
    }
}
