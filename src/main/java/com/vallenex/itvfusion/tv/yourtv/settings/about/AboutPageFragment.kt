/*
 * Shows an about screen with three category cards in a row, separated by flexible spacers, plus a
 * close button that pops the activity's back stack. onCreateView builds the category list and
 * fills the container, but only if managers was assigned before the view was created.
 * onViewCreated then wires the close button, gives it focus and reports the screen to analytics.
 * initCategories clears the container first, so calling it again replaces the cards rather than
 * adding more.
 */
package com.vallenex.itvfusion.tv.yourtv.settings.about

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout

import androidx.fragment.app.Fragment

import com.vallenex.android.ManagerHolder
import com.vallenex.android.analytics.AnalyticsEventListenerImpl
import com.vallenex.itvfusion.tv.yourtv.R

class AboutPageFragment : Fragment() {
    val TAG = "AboutPageFragment"

    private lateinit var categoryContainer: LinearLayout
    private lateinit var closeButton: Button
    private lateinit var categoriesList: List<AboutPageCategoryItem>

    lateinit var managers: ManagerHolder
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        closeButton = view.findViewById(R.id.about_page_ok_btn)
        // Closing goes through the activity's fragment manager; with no attached activity the
        // click does nothing.
        closeButton.setOnClickListener { view -> closeFragment() }

        closeButton.isFocusable = true
        closeButton.isFocusableInTouchMode = true
        // Requesting focus here means the close button holds focus when the screen first appears.
        closeButton.requestFocus()

        AnalyticsEventListenerImpl.screenPresented("About")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.about_page, container, false)

        categoryContainer = view.findViewById(R.id.category_container)

        // managers is lateinit and set from outside. If it was not set before creation, no cards
        // are built and categoriesList stays uninitialized.
        if (::managers.isInitialized) {
            categoriesList = AboutPageCategoryBuilder(context, managers).categories
            initCategories()
        }
        return view
    }

    fun closeFragment() {
        val fragmentManager = activity?.supportFragmentManager
        fragmentManager?.popBackStack()
    }

    fun initCategories() {
        //Remove previous views if any
        categoryContainer.removeAllViews()
        // Exactly three categories are required. Any other count leaves the container empty,
        // because the old views were already removed above.
        if (categoriesList.size != 3) return

        for (i in 0..2) {
            // The middle card at index 1 uses the middle-column width, and the cards at index 0
            // and 2 use the side-column width.
            val catWidth = if (i == 1) resources.getDimensionPixelSize(R.dimen.about_page_category_middle_column_width)
                    else resources.getDimensionPixelSize(R.dimen.about_page_category_side_column_width)
            val categoryView = CategoryCardView(context, catWidth)
            categoryView.buildCategoryLayout(categoriesList[i]) // Fill data to the card
            categoryContainer.addView(categoryView) //add card to the container
            // Spacers are added only after indexes 0 and 1, so three cards get two spacers. Each
            // spacer has weight 1, so they split the leftover width evenly.
            if (i < 2) {
                val spaceView = View(context)
                spaceView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                categoryContainer.addView(spaceView) //add spacer to the container
            }
        }
    }
}
