/*
 * Shows a slide-in prompt with a logo, title, description and launch button for an app, and
 * launches that app when the button is pressed. setData resets the retry state, re-inflates either
 * the wrap or nowrap layout and fills each field, falling back to the app's image and name. A
 * launch notifies the listener, builds a link from the program, app and event, and starts the app.
 * Failed launches retry at once until the prompt's retry count is used up. Running out of retries,
 * or clicking after the register window from the first failure has passed, locks the prompt, which
 * resets and hides it and notifies the listener.
 */
package com.vallenex.itvfusion.tv.yourtv.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.util.Pair;

import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

import java.util.concurrent.TimeUnit;

public class ApplicationPromptView
extends FrameLayout {
    private static final String TAG = "ApplicationPromptView";
    private View inflatedView;
    private ConstraintLayout container;
    private AppCompatImageView logo;
    private AppCompatTextView title;
    private AppCompatTextView description;
    private Button launchButton;
    /**
     * Receives launch clicks and lock events; it must be set through setOnPromptListener before
     * the button is clicked or lock is called, since both call it without a null check.
     */
    private PromptListener mListener;
    /**
     * Duration in milliseconds of the slide-in and slide-out animations.
     */
    private int ANIMATION_DELAY = 200;
    /**
     * Failed launch attempts since the last reset, compared against the prompt's error retry
     * count.
     */
    int mNumberOfRetryErrors = 0;
    /**
     * Epoch time in seconds of the first failed launch since the last reset, or 0 when none has
     * failed.
     */
    private long mFirstLaunchErrorTime = 0;

    public ApplicationPromptView(Context context) {
        super(context);
        this.init(R.layout.application_prompt_view_wrap);
    }

    public ApplicationPromptView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(R.layout.application_prompt_view_wrap);
    }

    public ApplicationPromptView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(R.layout.application_prompt_view_wrap);
    }

    /**
     * Inflates the given layout into this view and caches its children, then resets the counters,
     * which also hides the view at once; setData calls it again to swap layouts, so the cached
     * references always point at the latest inflation.
     */
    private void init(int applicationPromptViewWrap) {
        this.inflatedView = ApplicationPromptView.inflate(this.getContext(), applicationPromptViewWrap, this);
        this.container = this.inflatedView.findViewById(R.id.prompt_container);
        this.logo = this.inflatedView.findViewById(R.id.prompt_logo);
        this.title = this.inflatedView.findViewById(R.id.prompt_title);
        this.description = this.inflatedView.findViewById(R.id.prompt_description);
        this.launchButton = this.inflatedView.findViewById(R.id.prompt_launch_button);
        this.resetPromptValues();
    }

    private void resetPromptValues() {
        this.mNumberOfRetryErrors = 0;
        this.mFirstLaunchErrorTime = 0;
        this.hide(false);
    }

    protected void setLogo(Activity activity, String link) {
        // A blank link, or one that does not match Patterns.WEB_URL after lowercasing, hides the
        // logo instead of starting a download.
        if (TextUtils.isEmpty(link) || !Patterns.WEB_URL.matcher(link.toLowerCase()).matches()) {
            this.logo.setVisibility(View.GONE);
        } else {
            ImagePromise.forURL(link).subscribe(new Promise.UICallback<ImagePromise.Result>(activity){

                @Override
                protected void onArrival(ImagePromise.Result result) {
                    // A result with no bitmap leaves the logo as it is.
                    if (result.bitmap != null) {
                        Bitmap bitmap = result.bitmap;
                        BitmapDrawable bd = new BitmapDrawable(ApplicationPromptView.this.getResources(), bitmap);
                        ApplicationPromptView.this.setLogo(bd);
                    }
                }

                @Override
                protected void onError(Exception e) {
                    ItvLog.d(TAG, "Download trickplay bar icon failed - link: ");
                    ApplicationPromptView.this.logo.setVisibility(View.GONE);
                }
            });
        }
    }

    protected void setLogo(Drawable drawable) {
        this.logo.setImageDrawable(drawable);
    }

    protected void setTitle(String title) {
        this.title.setText(title);
    }

    protected void setDescription(String description) {
        this.description.setText(description);
        // An empty or null description collapses the text view so it takes no space.
        if (TextUtils.isEmpty(description)) {
            this.description.setVisibility(View.GONE);
        } else {
            this.description.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the counters and hides the view, then rebuilds the prompt for the pair's app; a null
     * app leaves the view hidden with its old content and old button listener.
     */
    public void setData(final Activity activity, final CommonInfo program, Pair<AppLibraryItem, AppLibraryItem.AppEvents> appItemPair) {
        this.resetPromptValues();
        final AppLibraryItem app = appItemPair.first;
        final AppLibraryItem.AppEvents event = appItemPair.second;
        if (app != null) {
            // Old children are removed first so the newly inflated layout does not stack on top of
            // the previous one.
            this.removeAllViews();
            if (app.getPrompt().hasNoWrap()) {
                this.init(R.layout.application_prompt_view_nowrap);
            } else {
                this.init(R.layout.application_prompt_view_wrap);
            }
            String logoUrl = app.getPrompt().getLogoUrl();
            // Falls back to the app's own image when the prompt gives no logo URL.
            if (TextUtils.isEmpty(logoUrl)) {
                logoUrl = app.getImage().getUrl();
            }
            String title = app.getPrompt().getTitle();
            if (TextUtils.isEmpty(title)) {
                // Falls back to the launch_ string formatted with the app's name for "eng".
                title = activity.getResources().getString(R.string.launch_, app.getName("eng"));
            }
            this.setLogo(activity, logoUrl);
            this.setTitle(title);
            this.setDescription(app.getPrompt().getDescription());
            this.setOnLaunchButtonClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    ApplicationPromptView.this.launchButtonClicked(program, app, event);
                }
            });
        }
    }

    /**
     * Times are compared in whole seconds; the counters are not cleared after a successful launch,
     * so an earlier failure can still lock the prompt on a later click.
     */
    private void launchButtonClicked(CommonInfo program, AppLibraryItem app, AppLibraryItem.AppEvents appEvent) {
        long currentTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        // With a time to register of 30 and a first failure at second 100, a click at second 140
        // finds 30 < 40 and locks instead of launching.
        if (this.mFirstLaunchErrorTime != 0L && app.getPrompt().getTimeToRegister() < currentTime - this.mFirstLaunchErrorTime) {
            this.lock();
            ItvLog.e(TAG, "launchButtonClicked: Failed to register");
            this.hide(false);
            return;
        }
        try {
            // The listener is notified before the link is built and the app started, so every
            // retry notifies it again.
            this.mListener.onPromptButtonClick();
            String link = AppLibraryItem.constructLinkWithParams(program, app, appEvent);
            TvUtils.startApplication(this.getContext(), link);
        }
        catch (Exception exception) {
            // Retry immediately until the configured retry count is used up, then lock the prompt
            if (app.getPrompt().getErrorRetryCount() > this.mNumberOfRetryErrors) {
                // Only the first failure stamps the time, so the register window is measured from
                // it.
                if (this.mNumberOfRetryErrors == 0) {
                    this.mFirstLaunchErrorTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
                }
                ++this.mNumberOfRetryErrors;
                ItvLog.e(TAG, "launchButtonClicked failed to launch the app - retry: #" + this.mNumberOfRetryErrors, exception);
                // With an error retry count of 2, the first two failures raise the counter to 1
                // and then 2 and retry; the third finds 2 > 2 false and locks, so three attempts
                // are made in all.
                this.launchButtonClicked(program, app, appEvent);
                return;
            }
            ItvLog.e(TAG, "launchButtonClicked failed to launch the app - no more retries", exception);
            ItvLog.d(TAG, "Showing prompt will be LOCKED in the next " + app.getPrompt().getUnlockTimeout() + "seconds");
            this.lock();
        }
    }

    public boolean isVisible() {
        return this.getVisibility() == View.VISIBLE;
    }

    /**
     * Resets the counters and hides the view without animation before telling the listener.
     */
    public void lock() {
        this.resetPromptValues();
        this.mListener.onPromptLock();
    }

    public void show(boolean hasAnimation) {
        if (hasAnimation) {
            // Animation type 2 is Animation.RELATIVE_TO_PARENT, so the container slides in from
            // one parent width to the right to its resting place.
            TranslateAnimation anim = new TranslateAnimation(2, 1.0f, 2, 0.0f, 2, 0.0f, 2, 0.0f);
            anim.setDuration(this.ANIMATION_DELAY);
            anim.setInterpolator(new DecelerateInterpolator());
            this.container.startAnimation(anim);
        }
        // The view becomes visible at once so the slide is seen, and focus goes to the launch
        // button so it can be pressed straight away.
        this.setVisibility(View.VISIBLE);
        this.launchButton.requestFocus();
    }

    public void hide(boolean hasAnimation) {
        if (hasAnimation) {
            // Slides out to the right by one parent width; the view is set GONE only when the
            // animation ends, so it stays visible during the slide.
            TranslateAnimation anim = new TranslateAnimation(2, 0.0f, 2, 1.0f, 2, 0.0f, 2, 0.0f);
            anim.setDuration(this.ANIMATION_DELAY);
            anim.setInterpolator(new AccelerateInterpolator());
            this.container.startAnimation(anim);
            anim.setAnimationListener(new Animation.AnimationListener(){

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    ApplicationPromptView.this.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        } else {
            this.setVisibility(View.GONE);
        }
    }

    public void setOnPromptListener(PromptListener promptListener) {
        // A null listener is ignored and the previous one is kept.
        if (promptListener != null) {
            this.mListener = promptListener;
        }
    }

    public void setOnLaunchButtonClickListener(View.OnClickListener listener) {
        this.launchButton.setOnClickListener(listener);
    }

    public static interface PromptListener {
        public void onPromptButtonClick();

        public void onPromptLock();
    }
}
