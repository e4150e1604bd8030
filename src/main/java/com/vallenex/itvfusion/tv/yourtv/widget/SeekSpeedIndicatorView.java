/*
 * Shows a seek speed label as a bold, centered badge. setData hides it when the text is null or
 * empty. Otherwise it shows the badge, sets the text, and puts the backward icon on the left or
 * the forward icon on the right. show and hide pop it in and out by scaling and fading between 0.6
 * and 1. They share one ValueAnimator and end any running one first, so a pending hide's end
 * listener sets GONE before show checks visibility and pops the view back in.
 */
package com.vallenex.itvfusion.tv.yourtv.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.vallenex.android.widget.TextDrawable;
import com.vallenex.itvfusion.tv.yourtv.R;

public class SeekSpeedIndicatorView extends AppCompatTextView {
    private Drawable forward, backward;
    private ValueAnimator valueAnimator;

    public SeekSpeedIndicatorView(Context context) {
        super(context);
        init();
    }

    public SeekSpeedIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SeekSpeedIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Density-independent sizes converted to pixels with the current display metrics and
        // truncated to int.
        final int dp12 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        final int dp4 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        setGravity(Gravity.CENTER_HORIZONTAL);
        setTextColor(ContextCompat.getColor(getContext(), R.color.white_text));
        setBackground(ContextCompat.getDrawable(getContext(), R.drawable.seek_speed_bg));
        // 12 dp of horizontal and 4 dp of vertical padding.
        setPadding(dp4*3, dp4, dp4*3, dp4);
        setTypeface(null, Typeface.BOLD);
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        setCompoundDrawablePadding(dp4);
        // Icons are text glyph drawables; explicit 12 dp bounds are needed because
        // setCompoundDrawables uses the bounds as set.
        forward = new TextDrawable(getContext(), "\ue9af", R.color.white_text, R.color.white_text);
        forward.setBounds(0, 0,  dp12, dp12);
        backward = new TextDrawable(getContext(), "\ue9b1", R.color.white_text, R.color.white_text);
        backward.setBounds(0, 0,  dp12, dp12);
        // Starts GONE so the first non-empty setData animates the badge in.
        setVisibility(GONE);
    }

    public void setData(String speed, boolean isForward) {
        if (TextUtils.isEmpty(speed)) {
            hide();
        } else {
            show();
            setText(speed);
            // Only one icon is shown at a time: backward on the left when isForward is false,
            // forward on the right when it is true.
            setCompoundDrawables(isForward?null:backward, null, isForward?forward:null, null);
        }
    }

    private void show(){
        if (valueAnimator!=null){
            // end() jumps a running animation to its final value and fires its end listener, which
            // for a hide sets GONE.
            valueAnimator.end();
        }
        // Only a GONE badge pops in; an already visible one just receives the new text and icon.
        if (getVisibility()==GONE){
            setVisibility(VISIBLE);
            valueAnimator = ValueAnimator.ofFloat(0.6f, 1f);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    setScaleX(value);
                    setScaleY(value);
                    setAlpha((float) value);
                }
            });
            valueAnimator.start();
        }
    }

    private void hide(){
        if (valueAnimator!=null){
            valueAnimator.end();
        }
        // A badge that is already GONE gets no animation.
        if (getVisibility()==VISIBLE){
            valueAnimator = ValueAnimator.ofFloat(1f, 0.6f);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    setScaleX(value);
                    setScaleY(value);
                    setAlpha((float) value);
                }
            });
            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // GONE is set only after the shrink finishes, so the badge stays on screen
                    // while it fades.
                    setVisibility(GONE);
                }
            });
            valueAnimator.start();
        }
    }

}
