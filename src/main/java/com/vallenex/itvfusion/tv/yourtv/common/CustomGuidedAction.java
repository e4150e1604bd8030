/*
 * Describes a leanback guided action that can also be a toggle switch, carry an edit-text hint,
 * IME option, input label, input filters, custom check mark and an unfocused background color. The
 * nested Builder collects these values and build copies them, together with the base GuidedAction
 * values, onto a new action. After that the action only exposes getters, which
 * CustomGuidedActionsStylist reads when it binds and animates rows. A toggle button and a non-zero
 * check set id rule each other out in the builder, and whichever was set last wins.
 */
package com.vallenex.itvfusion.tv.yourtv.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.ColorInt;
import androidx.leanback.widget.GuidedAction;

public class CustomGuidedAction extends GuidedAction {

    /**
     * True when the row shows a switch that flips on release instead of a check mark.
     */
    private boolean mIsToggleButton;

    /**
     * String resource id used as the edit hint; 0 means the stylist clears the hint.
     */
    private int mEditTextHint;
    private int mImeOption;
    private CharSequence mInputLabelText;

    private InputFilter[] mEditTextFilters = null;
    private Drawable customCheckMark;
    /**
     * Color int for the row background while unfocused; 0 means the stylist uses a transparent
     * background.
     */
    private int unfocusedBgColor;

    public boolean isToggleButton() {
        return mIsToggleButton;
    }

    public int getEditTextHint() {
        return mEditTextHint;
    }

    public int getImeOption() {
        return mImeOption;
    }

    public CharSequence getInputLabelText() {
        return mInputLabelText;
    }

    public InputFilter[] getEditTextFilters() {
        return mEditTextFilters;
    }

    public Drawable getCustomCheckMark() {
        return customCheckMark;
    }

    public int getUnfocusedBgColor() {
        return unfocusedBgColor;
    }

    public static class Builder extends GuidedAction.BuilderBase<Builder> {

        private boolean mIsToggleButton;
        private int mEditTextHint;
        /**
         * Defaults to IME_ACTION_DONE, so built actions carry that option unless setImeOption is
         * called.
         */
        int mImeOption = EditorInfo.IME_ACTION_DONE;
        private CharSequence mInputLabelText;

        private InputFilter[] mEditTextFilters = null;
        private Drawable customCheckMark;
        private int unfocusedBgColor;

        public Builder(Context context) {
            super(context);
        }

        /**
         * applyValues copies the base builder values (title, id, check set, editable flags and so
         * on) before the custom fields are copied over.
         */
        public CustomGuidedAction build() {
            CustomGuidedAction action = new CustomGuidedAction();
            super.applyValues(action);
            action.mIsToggleButton = mIsToggleButton;
            action.mEditTextHint = mEditTextHint;
            action.mImeOption = mImeOption;
            action.mInputLabelText = mInputLabelText;
            action.mEditTextFilters = mEditTextFilters;
            action.customCheckMark = customCheckMark;
            action.unfocusedBgColor = unfocusedBgColor;
            return action;
        }

        /**
         * Takes a string resource id, not text, because the stylist passes it to setHint(int).
         */
        public Builder titleHint(int titleHint) {
            mEditTextHint = titleHint;
            return this;
        }

        /**
         * Sets whether the action shows a toggle switch.
         *
         * @param isToggleButton The boolean value for the switch view.
         * @return The builder.
         */
        public Builder setIsToggleButton(boolean isToggleButton) {
            // checkSetId(0) below goes through the override, which leaves this flag alone when the
            // id is zero.
            mIsToggleButton = isToggleButton;

            // A toggle button is not part of a check set, so clear it.
            checkSetId(0);

            return this;
        }

        public CustomGuidedAction.Builder setImeOption(int imeOption) {
            mImeOption = imeOption;
            return this;
        }

        public CustomGuidedAction.Builder setInputLabelText(CharSequence inputLabelText) {
            mInputLabelText = inputLabelText;
            return this;
        }

        public CustomGuidedAction.Builder setEditTextFilters(InputFilter[] editTextFilters) {
            mEditTextFilters = editTextFilters;
            return this;
        }

        @Override
        public Builder checkSetId(int id) {
            super.checkSetId(id);

            // A non-zero check set id means the action is not a toggle button.
            if (id != 0) mIsToggleButton = false;

            return this;
        }

        public CustomGuidedAction.Builder setCustomCheckMark(Drawable customCheckMark) {
            this.customCheckMark = customCheckMark;
            return this;
        }

        public CustomGuidedAction.Builder setUnfocusedBgColor(@ColorInt int unfocusedBgColor) {
            this.unfocusedBgColor = unfocusedBgColor;
            return this;
        }

    }
}
