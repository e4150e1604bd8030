/*
 * Describes the rows of a choices list through chained setters that each return the same object,
 * so a row is built in one expression. The title is resolved only when shown: an explicit text
 * wins, otherwise the string resource, which defaults to the choice id. YES, NO and CANCEL are
 * single shared instances, so a setter called on one of them is seen by every list that uses it.
 */
package com.vallenex.android.remotescheduler;

import android.content.Context;

/**
 * One row of a choices list (the recording options, yes/no prompts…): an id that tells which
 * choice was taken, a title (a string resource unless a text is given), and its decorations.
 */
public class ChoiceDefinition {
    public static final ChoiceDefinition YES = new ChoiceDefinition(com.vallenex.android.R.string.generic_btn_yes);
    public static final ChoiceDefinition NO = new ChoiceDefinition(com.vallenex.android.R.string.generic_btn_no);
    public static final ChoiceDefinition CANCEL = new ChoiceDefinition(com.vallenex.android.R.string.generic_btn_cancel);

    /** the icon font's arrow shown on rows that open a sub-list */
    static final String SUBMENU_ICON = "\ue649";

    private final int choiceId;
    private int titleId;
    private String title;
    private String subtitle;
    private String leftIcon;
    private String rightIcon;
    private int indent;
    private boolean header;

    /** @param choiceId the choice's id, also its title's string resource until another is given */
    public ChoiceDefinition(int choiceId) {
        this.choiceId = choiceId;
        // A choice made from a string resource needs no separate title; titleId can replace it
        // later without changing the id.
        this.titleId = choiceId;
    }

    public ChoiceDefinition title(String title) {
        this.title = title;
        return this;
    }

    public ChoiceDefinition titleId(int titleId) {
        this.titleId = titleId;
        // Clears any text title so the new resource is what getTitle shows; a later title(String)
        // takes over again.
        this.title = null;
        return this;
    }

    public ChoiceDefinition subtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    public ChoiceDefinition leftIcon(String icon) {
        this.leftIcon = icon;
        return this;
    }

    public ChoiceDefinition rightIcon(String icon) {
        this.rightIcon = icon;
        return this;
    }

    /** @param indent extra left padding (px) */
    public ChoiceDefinition indent(int indent) {
        this.indent = indent;
        return this;
    }

    /** a row that only names the rows under it: not focusable */
    public ChoiceDefinition header(boolean header) {
        this.header = header;
        return this;
    }

    public int getChoiceId() {
        return choiceId;
    }

    public int getTitleId() {
        return titleId;
    }

    public String getTitle(Context context) {
        // The resource is looked up on every call, through whichever context is passed, so nothing
        // is cached.
        return title != null ? title : context.getString(titleId);
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getLeftIcon() {
        return leftIcon;
    }

    public String getRightIcon() {
        return rightIcon;
    }

    public int getIndent() {
        return indent;
    }

    public boolean isHeader() {
        return header;
    }

    /** rows that open a sub-list open it with the right key too */
    public boolean shouldRespondOnKeyRight() {
        // Based on the glyph itself rather than a flag: a null rightIcon or any other icon never
        // responds to the right key.
        return SUBMENU_ICON.equals(rightIcon);
    }

    @Override
    public String toString() {
        // A row with id 5 and text "Foo" prints ChoiceDefinition[5 Foo]; a row titled by resource
        // shows only the id.
        return "ChoiceDefinition[" + choiceId + (title != null ? " " + title : "") + "]";
    }
}
