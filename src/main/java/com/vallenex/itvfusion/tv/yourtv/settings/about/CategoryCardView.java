/*
 * Renders one about page category as a focusable leanback card. It shows a name header from the
 * inflated layout and, below it, a vertical stack of label and value text views created in code.
 * buildCategoryLayout walks the category's items in map order and adds two views per item to the
 * fields container. It then uses ConstraintSet to chain each new label under the previous value.
 * The container width is fixed at construction from the caller's desired width, while its height
 * wraps the stacked rows.
 */
package com.vallenex.itvfusion.tv.yourtv.settings.about;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.res.ResourcesCompat;
import androidx.leanback.widget.BaseCardView;

import com.vallenex.itvfusion.tv.yourtv.R;

import java.util.Map;

public class CategoryCardView extends BaseCardView {

    private final Context context;
    private final TextView categoryNameTV;
    private final ConstraintLayout mainLayout;

    public CategoryCardView(Context context, int desiredWidth) {
        super(context);
        this.context = context;
        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.about_page_category_cell, this);
        // Both focus flags let the card take focus from remote navigation as well as in touch
        // mode.
        setFocusable(true);
        setFocusableInTouchMode(true);
        categoryNameTV = findViewById(R.id.about_category_name);
        mainLayout = findViewById(R.id.container_fields);
        // Width is fixed to desiredWidth while height wraps the stacked fields.
        mainLayout.setLayoutParams(new LayoutParams(desiredWidth, LayoutParams.WRAP_CONTENT));
    }

    public void setCategoryName(String categoryName) {
        if (categoryNameTV != null) {
            categoryNameTV.setText(categoryName);
        }
    }

    /**
     * Fills the card with the category name and, for each item, a property name view with its value view
     * below it, stacked vertically under the category name.
     * @param category the category
     */
    public void buildCategoryLayout(AboutPageCategoryItem category) {


        // font shared by all fields
        Typeface font = ResourcesCompat.getFont(context, R.font.roboto_regular);

        setCategoryName(category.getCategoryName());

        ConstraintSet constraintSet;
        float propertyTextSize, valueTextSize;
        propertyTextSize = valueTextSize =
                getResources().getDimension(R.dimen.about_page_category_field_text_size);
        // Ids are pre-incremented, so the first item gets 1003 for its label and 1004 for its
        // value, and the next item 1005 and 1006; they serve as ConstraintSet anchors inside this
        // container.
        int firstChildId = 1002;
        int bottomMargin = getResources().getDimensionPixelSize(R.dimen.about_page_property_margin_top);
        boolean firstItem = true;

        // Holds the id of the last value view, which anchors the next label; it stays zero until
        // the first item is placed.
        int bottomViewId = 0;

        for (Map.Entry<String, String> item : category.getItems().entrySet()) {

            // create Name, Value views (Name above value), both aligned to the start of their parent

            // create the new textViews using the data class values and set the proper design element settings to them
            TextView propertyTV = new TextView(context);
            propertyTV.setId(++firstChildId);

            ConstraintLayout.LayoutParams propertyLayoutParams =
                    new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT,
                            ConstraintLayout.LayoutParams.WRAP_CONTENT);

            propertyTV.setText(item.getKey());
            propertyTV.setLayoutParams(propertyLayoutParams);
            // Labels are drawn in gray_40 and values in gray_10 at the same pixel size, since both
            // sizes come from one dimension.
            propertyTV.setTextColor(getResources().getColor(R.color.gray_40));
            propertyTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, propertyTextSize);
            propertyTV.setGravity(Gravity.START);
            propertyTV.setTypeface(font);

            mainLayout.addView(propertyTV);
            TextView valueTV = new TextView(context);
            valueTV.setId(++firstChildId);
            ConstraintLayout.LayoutParams valueLayoutParams =
                    new ConstraintLayout
                            .LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT,
                            ConstraintLayout.LayoutParams.WRAP_CONTENT);

            valueTV.setText(item.getValue());
            valueTV.setLayoutParams(valueLayoutParams);
            valueTV.setTextColor(getResources().getColor(R.color.gray_10));
            valueTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueTextSize);
            valueTV.setGravity(Gravity.START);
            valueTV.setTypeface(font);
            mainLayout.addView(valueTV);
            constraintSet = new ConstraintSet();
            // The set is cloned from the container after both new views are added, so it carries
            // the constraints of earlier rows and knows the new ids.
            constraintSet.clone(mainLayout);
            constraintSet.connect(propertyTV.getId(), ConstraintSet.START,
                    ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
            // Only the first label hangs from the category name, with the category margin; later
            // labels hang from the previous value, with the property margin.
            if (firstItem) {
                 constraintSet.connect(propertyTV.getId(), ConstraintSet.TOP,
                        categoryNameTV.getId(), ConstraintSet.BOTTOM, getResources().getDimensionPixelSize(R.dimen.about_page_category_margin_bottom));
                firstItem = false;
            } else {
                constraintSet.connect(propertyTV.getId(), ConstraintSet.TOP,
                        bottomViewId, ConstraintSet.BOTTOM, bottomMargin);
            }
            constraintSet.connect(valueTV.getId(), ConstraintSet.START,
                    ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
            // Each value sits directly under its own label, separated by the value margin.
            constraintSet.connect(valueTV.getId(), ConstraintSet.TOP,
                    propertyTV.getId(), ConstraintSet.BOTTOM, getResources().getDimensionPixelSize(R.dimen.about_page_value_margin_top));
            constraintSet.applyTo(mainLayout);
            bottomViewId = valueTV.getId();
        }
    }
}
