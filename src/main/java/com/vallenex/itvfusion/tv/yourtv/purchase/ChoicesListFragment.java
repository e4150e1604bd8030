/*
 * Shows a vertical list of choices with an optional title for the purchase flow and reports the
 * chosen ChoiceDefinition to the listener. newInstance stores the holder, provider and listener.
 * onCreateView asks the provider for the list, passing the previous one, and then inflates the
 * title and one row per choice. Each row carries its choice as a view tag, so onKey can pick it
 * up. Enter, D-pad center, or D-pad right when the choice allows it record the choice as current
 * and call onSuccess, and other keys fall through to the base cancel handling.
 */
package com.vallenex.itvfusion.tv.yourtv.purchase;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallenex.android.ManagerHolder;
import com.vallenex.android.remotescheduler.ChoiceDefinition;
import com.vallenex.android.widget.TextDrawable;
import com.vallenex.itvfusion.tv.yourtv.R;

import java.util.ArrayList;

public class ChoicesListFragment extends ChainedNavigationFragment implements View.OnKeyListener {

    public static final String TAG = "ChoicesListFragment";

    /**
     * A ready-made two-entry list, YES then NO, for providers of a simple yes/no question.
     */
    public static final ArrayList<ChoiceDefinition> CHOICES_MESSAGE_YES_NO;

    static {
        CHOICES_MESSAGE_YES_NO = new ArrayList<>();
        CHOICES_MESSAGE_YES_NO.add(ChoiceDefinition.YES);
        CHOICES_MESSAGE_YES_NO.add(ChoiceDefinition.NO);
    }

    private ArrayList<ChoiceDefinition> choices;

    private String title;
    private int titleResId;

    private ManagerHolder holder;

    private ChoicesProvider dataProvider;
    /**
     * Integer.MIN_VALUE means no parent, and hasParent tests for it to decide whether D-pad left
     * cancels.
     */
    private int parentChoiceId = Integer.MIN_VALUE;
    /**
     * Id of the last chosen row, which gets focus when the list is rebuilt; it starts at 0, so a
     * choice with id 0 is focused first.
     */
    private int currentChoiceId;

    public static ChoicesListFragment newInstance(ManagerHolder holder,
                                                  ChoicesProvider dataProvider,
                                                  OnChoiceConfirmationListener confirmationListener) {

        ChoicesListFragment fragment = new ChoicesListFragment();
        fragment.holder = holder;
        fragment.init(confirmationListener);
        fragment.dataProvider = dataProvider;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_purchase_confirmation, container, false);

        if (null != dataProvider) {
            // The provider receives the current list, which is null the first time, and its return
            // value replaces it, so a recreated view can reuse or rebuild the earlier choices.
            choices = dataProvider.provideChoices(choices);
        }

        // With no choices, neither the title nor any rows are added and the inflated layout stays
        // as it is.
        if (choices != null) {
            addTitle(view);
            addChoices(view, choices);
        }

        return view;
    }

    private void addChoices(ViewGroup rootView, ArrayList<ChoiceDefinition> choices) {
        if (null != choices) {
            for (int i = 0; i < choices.size(); i++) {
                addButton(rootView, i, choices.get(i));
            }
        }
    }

    private void addTitle(ViewGroup rootView) {
        TextView optionsMenuTitle = (TextView) getLayoutInflater().inflate(R.layout.options_menu_title, rootView, false);
        optionsMenuTitle.setVisibility(View.GONE);
        // A resource id takes priority over the string title, and the string is rendered as HTML;
        // with neither set, the title view is still added but stays GONE.
        if (titleResId > 0) {
            optionsMenuTitle.setVisibility(View.VISIBLE);
            optionsMenuTitle.setText(titleResId);
        } else if (!TextUtils.isEmpty(title)) {
            optionsMenuTitle.setVisibility(View.VISIBLE);
            optionsMenuTitle.setText(Html.fromHtml(title));
        }
        rootView.addView(optionsMenuTitle);
    }

    private void addButton(ViewGroup rootView, int order, final ChoiceDefinition choiceDefinition) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final LinearLayout myView = (LinearLayout) inflater.inflate(R.layout.choice_layout, rootView, false);

        TextView titleTextView = myView.findViewById(R.id.choice_button);
        TextView subtitleTextView = myView.findViewById(R.id.choice_button_subtitle);

        TextView leftIcon = myView.findViewById(R.id.choice_left_icon);
        TextView rightIcon = myView.findViewById(R.id.choice_right_icon);

        // Header rows are dimmed and can't take focus or clicks; their right icon is made
        // INVISIBLE, so it keeps its space.
        if (choiceDefinition.isHeader()) {
            titleTextView.setAlpha(0.5f);

            myView.setClickable(false);
            myView.setFocusable(false);

            rightIcon.setVisibility(View.INVISIBLE);
        } else if (choiceDefinition.getChoiceId() == currentChoiceId) {
            // Focus is requested at the first pre-draw, once the row is attached and laid out. The
            // listener removes itself so this runs once, and returning false skips that frame's
            // draw.
            myView.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {

                        public boolean onPreDraw() {

                            myView.requestFocus();
                            myView.getViewTreeObserver().removeOnPreDrawListener(this);
                            return false;
                        }
                    });
        }

        titleTextView.setText(choiceDefinition.getTitle(getActivity()));

        myView.setOnKeyListener(this);
        myView.setTag(R.id.order, order);
        // This tag is how onKey finds the choice behind the focused row.
        myView.setTag(R.id.message_id, choiceDefinition);

        String subtitle = choiceDefinition.getSubtitle();
        subtitleTextView.setText(subtitle);

        // The subtitle line collapses when the subtitle is null or empty.
        subtitleTextView.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);

        leftIcon.setTypeface(TextDrawable.getIcoFont(getActivity()));
        leftIcon.setText(choiceDefinition.getLeftIcon());
        rightIcon.setTypeface(TextDrawable.getIcoFont(getActivity()));
        rightIcon.setText(choiceDefinition.getRightIcon());

        // The indent is added to the row's existing left padding, so a padding of 16 px with an
        // indent of 24 gives 40 px.
        myView.setPadding(myView.getPaddingLeft() + choiceDefinition.getIndent(), myView.getPaddingTop(),
                myView.getPaddingRight(), myView.getPaddingBottom());

        rootView.addView(myView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        if (event.getAction() == KeyEvent.ACTION_UP) {
            ChoiceDefinition choiceDefinition = (ChoiceDefinition) v.getTag(R.id.message_id);

            // D-pad right selects only when the choice allows it; otherwise it returns false
            // without reaching the base class, so right never cancels.
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (choiceDefinition.shouldRespondOnKeyRight()) {
                    currentChoiceId = choiceDefinition.getChoiceId();
                    getChoiceConfirmationListener().onSuccess(choiceDefinition);
                    return true;
                }
                return false;
            }

            if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                currentChoiceId = choiceDefinition.getChoiceId();
                getChoiceConfirmationListener().onSuccess(choiceDefinition);
                return true;
            }
        }
        // Key-downs and all other keys go to the base class, where Back and Escape cancel, and
        // left cancels when a parent id is set.
        return super.onKey(v, keyCode, event);
    }

    public void setParentChoiceId(int parentChoiceId) {
        this.parentChoiceId = parentChoiceId;
    }

    @Override
    protected boolean hasParent() {
        return parentChoiceId != Integer.MIN_VALUE;
    }

    public void setTitleId(int titleResId) {
        this.titleResId = titleResId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public interface ChoicesProvider {
        ArrayList<ChoiceDefinition> provideChoices(ArrayList<ChoiceDefinition> currentChoices);
    }

}
