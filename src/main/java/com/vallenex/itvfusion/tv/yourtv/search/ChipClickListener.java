/*
 * Declares a single callback that takes the chip's text and the target fields to search in.
 */
package com.vallenex.itvfusion.tv.yourtv.search;

/**
 * Told when a chip (a genre, a cast or crew name) is clicked: searches for the name in the
 * given search target ("genres", "cast,crew").
 */
public interface ChipClickListener {
    void onChipClick(String itemName, String searchTarget);
}
