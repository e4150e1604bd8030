/*
 * Binds and animates leanback guided-action rows, adding a toggle switch, an input label,
 * per-action hints and input filters, custom check marks and focus-dependent colors. onCreateView
 * loads resources and title font sizes, and onCreateViewHolder builds the custom ViewHolder.
 * onBindViewHolder then applies the values of a CustomGuidedAction to the row, and the focus and
 * press callbacks keep colors, cursor position and switch state in step. The stylist also opens
 * the first editable action in edit mode when it first gains focus, and
 * setDisableFirstEditActionOpened can skip that once.
 */
package com.vallenex.itvfusion.tv.yourtv.common;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;

import com.vallenex.itvfusion.tv.yourtv.R;

public class CustomGuidedActionsStylist extends GuidedActionsStylist {

    /**
     * Set in onCreateView; setTextColor dereferences it, so binding and focus callbacks depend on
     * onCreateView having run first.
     */
    private Resources res;
    private float singleLineTitleFontSize;
    private float multiLineTitleFontSize;

    /**
     * When true, the first automatic edit-mode opening is skipped, and the flag is then cleared.
     */
    private boolean disableFirstEditActionOpened;

    //If this is true we should disable openInEditMode for the first time on editText Action, on fragment init.
    //The editActionOpened checks if the first edit action was opened in edit mode
    private boolean editActionOpened = false;

    public CustomGuidedActionsStylist() {
        this(false);
    }

    /**
     * backKeyCollapse decides whether the back key collapses an expanded sub-action list.
     */
    public CustomGuidedActionsStylist(boolean backKeyCollapse) {
        setBackKeyToCollapseSubActions(backKeyCollapse);
    }

    /**
     * Adds the switch, input label and inner container found in guidedactions_item; the bind code
     * uses the switch and label without null checks, so the layout must contain them.
     */
    public static class ViewHolder extends GuidedActionsStylist.ViewHolder {
        private final Switch mSwitchView;
        private final TextView mInputLabel;

        private final View innerContainer;


        public ViewHolder(View v) {
            this(v, false);
        }

        public ViewHolder(View v, boolean isSubAction) {
            super(v, isSubAction);
            mSwitchView = v.findViewById(R.id.guidedactions_switch);
            mInputLabel = v.findViewById(R.id.input_label);

            innerContainer = v.findViewById(R.id.guidedactions_inner_container);
        }
    }

    @Override
    public GuidedActionsStylist.ViewHolder onCreateViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v;
        v = inflater.inflate(onProvideItemLayoutId(), parent, false);

        // Rows created inside the sub-actions grid are marked as sub-action holders.
        return new ViewHolder(v, parent == getSubActionsGridView());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        res = inflater.getContext().getResources();
        multiLineTitleFontSize = res.getDimension(R.dimen.lb_guidedactions_item_title_font_size_multiline);
        singleLineTitleFontSize = res.getDimension(R.dimen.lb_guidedactions_item_title_font_size);
        return super.onCreateView(inflater, container);
    }

    @Override
    public void onBindViewHolder(GuidedActionsStylist.ViewHolder vh, GuidedAction action) {
        // The base class sets the title with setText, which runs the view's current filters: they
        // are cleared first, so no title is cut by the filters of the action bound before.
        if (vh.getEditableTitleView() != null) {
            vh.getEditableTitleView().setFilters(new InputFilter[0]);
        }
        super.onBindViewHolder(vh, action);
        // Defaults used for plain GuidedActions: no switch, no hint, no label, no filters.
        boolean isToggleButton = false;
        int editTextHintRes = 0;
        CharSequence inputLabelText = null;
        InputFilter[] editTextFilter = null;

        if (action instanceof CustomGuidedAction) {
            CustomGuidedAction customAction = (CustomGuidedAction) action;
            isToggleButton = customAction.isToggleButton();
            editTextHintRes = customAction.getEditTextHint();
            inputLabelText = customAction.getInputLabelText();
            editTextFilter = customAction.getEditTextFilters();
        }

        // The cast relies on every holder having come from onCreateViewHolder above.
        CustomGuidedActionsStylist.ViewHolder cvh = (CustomGuidedActionsStylist.ViewHolder) vh;
        cvh.mSwitchView.setVisibility(isToggleButton ? View.VISIBLE : View.GONE);
        cvh.mSwitchView.setChecked(action.isChecked());


        if (action.isEditable()) {
            // Rows are recycled, so an empty hint is set explicitly; otherwise the previous
            // action's hint would stay.
            if (editTextHintRes != 0) {
                cvh.getEditableTitleView().setHint(editTextHintRes);
            } else {
                cvh.getEditableTitleView().setHint("");
            }
            if (editTextFilter != null) {
                cvh.getEditableTitleView().setFilters(editTextFilter);
            } else {
                // An empty filter array removes the filters of the previously bound action.
                cvh.getEditableTitleView().setFilters(new InputFilter[0]);
            }
        } else {
            cvh.getEditableTitleView().setHint("");
        }

        if (cvh.getTitleView() != null) {
            if (!action.isEnabled()) {
                // A disabled action's title is replaced with a bold copy spanning the whole title,
                // from 0 to its length.
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
                spannableStringBuilder.append(action.getTitle());
                StyleSpan spanStyle = new StyleSpan(Typeface.BOLD);
                spannableStringBuilder.setSpan(spanStyle, 0, action.getTitle().length(),
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                cvh.getTitleView().setText(spannableStringBuilder);
            }
            // Both sizes are pixel dimensions, hence COMPLEX_UNIT_PX.
            float titleFontSize = action.hasMultilineDescription() ? multiLineTitleFontSize : singleLineTitleFontSize;
            cvh.getTitleView().setTextSize(TypedValue.COMPLEX_UNIT_PX, titleFontSize);
        }

        cvh.mInputLabel.setText(inputLabelText);
        // A null or empty label hides the label view entirely instead of leaving blank space.
        cvh.mInputLabel.setVisibility(TextUtils.isEmpty(inputLabelText) ? View.GONE : View.VISIBLE);

        // Colors are applied from the row's current focus, so a recycled view that binds while
        // focused still gets the focused colors.
        setTextColor(cvh, cvh.itemView.isFocused());
    }

    @Override
    public void onBindCheckMarkView(GuidedActionsStylist.ViewHolder vh, GuidedAction action) {
        super.onBindCheckMarkView(vh, action);

        if (action instanceof CustomGuidedAction) {
            Drawable customCheckMark = ((CustomGuidedAction) action).getCustomCheckMark();
            // Without a custom drawable the check mark chosen by the base class is kept.
            if (customCheckMark != null) {
                vh.getCheckmarkView().setImageDrawable(customCheckMark);
            }
        }
    }

    @Override
    public void onAnimateItemFocused(GuidedActionsStylist.ViewHolder vh, boolean focused) {
        super.onAnimateItemFocused(vh, focused);
        setSelection(vh);

        GuidedAction action = vh.getAction();
        // editActionOpened is never reset, so this block runs only for the first editable row
        // focused in this stylist's lifetime.
        if (!editActionOpened && action.isEditable()) {
            editActionOpened = true;
            if (!disableFirstEditActionOpened) {
                openInEditMode(action);
            } else {
                disableFirstEditActionOpened = false;
            }
        }
        setTextColor(vh, focused);
        // Forces a redraw so the check mark picks up the color filter set just above.
        vh.getCheckmarkView().invalidate();
    }

    @Override
    public void onAnimateItemPressed(GuidedActionsStylist.ViewHolder vh, boolean pressed) {
        // The switch flips on release, and the action's checked state is copied from the switch so
        // the two stay equal.
        if (!pressed) {
            if (vh.getAction() instanceof CustomGuidedAction) {
                CustomGuidedActionsStylist.ViewHolder cvh = (CustomGuidedActionsStylist.ViewHolder) vh;
                CustomGuidedAction ca = (CustomGuidedAction) cvh.getAction();
                if (ca.isToggleButton()) {
                    cvh.mSwitchView.toggle();
                    ca.setChecked(cvh.mSwitchView.isChecked());
                }
            }
        } else {
            // On press-down the cursor moves to the end of the editable title.
            setSelection(vh);
        }
    }

    private void setSelection(GuidedActionsStylist.ViewHolder vh) {
        if (vh.getAction().isEditable()) {
            TextView textView = vh.getTitleView();
            if (textView != null) {
                // The cursor goes after the last character; for a 4-character title, the selection
                // is at index 4.
                vh.getEditableTitleView().setSelection(textView.getText().length());
            }
        }
    }

    @Override
    protected void setupImeOptions(GuidedActionsStylist.ViewHolder holder, GuidedAction action) {
        if (action instanceof CustomGuidedAction) {
            CustomGuidedAction ca = (CustomGuidedAction) action;
            // A custom action that is not editable gets no IME option at all, and the base setup
            // is not used for it either.
            if (ca.isEditable()) {
                holder.getEditableTitleView().setImeOptions(ca.getImeOption());
            }
        } else super.setupImeOptions(holder, action);


    }

    public void setDisableFirstEditActionOpened(boolean disableFirstEditActionOpened) {
        this.disableFirstEditActionOpened = disableFirstEditActionOpened;
    }

    private void setTextColor(GuidedActionsStylist.ViewHolder viewHolder, boolean actionFocused) {
        // Focused rows use common_background for text and check mark, and unfocused rows use
        // white_text.
        @ColorInt int textColor = res.getColor(actionFocused ? R.color.common_background : R.color.white_text);
        viewHolder.getTitleView().setTextColor(textColor);
        viewHolder.getCheckmarkView().setColorFilter(textColor);

        GuidedAction action = viewHolder.getAction();
        if ((viewHolder instanceof ViewHolder) && (action instanceof CustomGuidedAction)) {
            @ColorInt final int unfocusedBgColor = ((CustomGuidedAction) action).getUnfocusedBgColor();
            ViewHolder cvh = (ViewHolder) viewHolder;
            // Example: with 0xFF202020 set, an unfocused row gets that background and a focused
            // one turns transparent; with 0 the row is always transparent.
            if (unfocusedBgColor != 0 && !actionFocused) {
                cvh.innerContainer.setBackgroundColor(unfocusedBgColor);
            } else {
                cvh.innerContainer.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    @Override
    public int onProvideItemLayoutId() {
        return R.layout.guidedactions_item;
    }
}
