/*
 * A ClickableRow subtype whose constructor only passes its HeaderItem to the parent.
 */
package com.vallenex.itvfusion.tv.yourtv;

import androidx.leanback.widget.HeaderItem;

public class GoFullscreenRow extends ClickableRow {

	public GoFullscreenRow(HeaderItem headerItem) {
		super(headerItem);
	}
}
