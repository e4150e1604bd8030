/*
 * Checks that ApplicationPromptView sizes its prompt container from the partner app's prompt skin.
 * The same view gets setData twice, first with an app whose skin has noWrap true and then false,
 * and the container's layout width is read after each call. Because the view is reused, the second
 * assertion also shows that the width goes back to WRAP_CONTENT rather than staying at
 * MATCH_PARENT.
 */
package com.vallenex.itvfusion.tv.yourtv.widget;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.core.util.Pair;

import com.vallenex.android.AppLibraryItem;
import com.vallenex.itvfusion.tv.yourtv.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** A partner app's prompt on the full-screen info takes the layout that its skin asks for. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationPromptViewTest {

    @Test
    public void aNoWrapPromptSpansTheWidthAndAnyOtherWrapsItsContent() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ApplicationPromptView prompt = new ApplicationPromptView(activity);

        // Only the pair's first element carries the app; the other arguments are null here.
        prompt.setData(activity, null, new Pair<>(partnerApp(true), null));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, prompt.findViewById(R.id.prompt_container).getLayoutParams().width);

        prompt.setData(activity, null, new Pair<>(partnerApp(false), null));
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, prompt.findViewById(R.id.prompt_container).getLayoutParams().width);
    }

    /** An app of the backend's apps configuration, with its prompt skin. */
    private static AppLibraryItem partnerApp(boolean noWrap) throws JSONException {
        // The JSON has an id, names keyed by language, a stripe order, and a skin whose text holds
        // a $name$ placeholder and whose noWrap flag is the value under test.
        return new AppLibraryItem(new JSONObject()
                .put("id", "partner")
                .put("name", new JSONObject().put("eng", "Partner").put("spa", "Socio"))
                .put("appStripeOrder", 1)
                .put("promptSkin", new JSONObject().put("text", "Watch on $name$").put("noWrap", noWrap)));
    }
}
