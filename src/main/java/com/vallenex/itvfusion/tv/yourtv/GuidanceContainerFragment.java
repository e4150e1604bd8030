/*
 * Hosts a titled guidance panel with a breadcrumb, a left area, and either a right-side child
 * fragment or a full-area main child fragment. Callers usually register child instances through
 * weak references before the view exists. onCreateView then installs them, giving the main
 * fragment precedence and hiding the left/right row when it is used. Title, breadcrumb and
 * background setters act directly on views, so they need onCreateView to have run. Static helpers
 * find an instance in an activity's fragment manager by TAG.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.widget.BrowseFrameLayout;

import com.vallenex.android.utils.ItvLog;
import com.vallenex.itvfusion.tv.yourtv.player.SubtitleSelectFragment;

import java.lang.ref.WeakReference;

public class GuidanceContainerFragment extends Fragment {
    public static final String TAG = "GuidanceContainerFragment";

    private ViewGroup leftRightContainer;
    private TextView guidanceTitle;
    private TextView guidanceBreadcrumb;
    private View leftContainer;
    /**
     * If a referenced fragment is collected before onCreateView, get() returns null and the
     * matching setter returns without a transaction.
     */
    private WeakReference<Fragment> rightContainerFragmentInstWeak, mainContainerFragmentInstWeak;

    /**
     * Used as the tag for whichever child fragment is committed next, main or right.
     */
    private String mTag;
    private View rightContainer;
    private boolean useLeftContainerTransparentBackground;
    /**
     * -1 means no title resource has been stored through setGuidanceTitleString.
     */
    private int mTitle = -1;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BrowseFrameLayout rootView = (BrowseFrameLayout) inflater.inflate(R.layout.guidance_container, container, false);
        rootView.setOnFocusSearchListener(new BrowseFrameLayout.OnFocusSearchListener() {
            @Override
            public View onFocusSearch(View focused, int direction) {
                // Focus search is limited to this root. When no candidate is found, the focused
                // view is returned, so D-pad moves past an edge keep focus where it is.
                View nextFocus = FocusFinder.getInstance().findNextFocus(rootView, focused, direction);
                if(nextFocus != null) {
                    return nextFocus ;
                }
                return focused;
            }
        });
        leftRightContainer = rootView.findViewById(R.id.left_right_container);
        guidanceTitle = rootView.findViewById(R.id.guidance_container_title);
        guidanceBreadcrumb = rootView.findViewById(R.id.guidance_container_breadcrumb);
        leftContainer = rootView.findViewById(R.id.guidance_left_container);
        rightContainer = rootView.findViewById(R.id.guidance_right_container);

        // Applies a title resource stored before the view was created.
        if (mTitle != -1) {
            guidanceTitle.setText(mTitle);
        }

        // A registered main fragment wins, and the right fragment is then ignored even if one was
        // registered.
        if (mainContainerFragmentInstWeak != null) {
            setMainContainerFragment(mainContainerFragmentInstWeak.get());
        } else if (rightContainerFragmentInstWeak != null) {
            setRightContainerFragment(rightContainerFragmentInstWeak.get());
        }

        if (useLeftContainerTransparentBackground) {
            // Colour 0 is fully transparent ARGB.
            leftContainer.setBackgroundColor(0);
        }

        return rootView;
    }

    public void setUseLeftContainerTransparentBackground(boolean useLeftContainerTransparentBackground) {
        this.useLeftContainerTransparentBackground = useLeftContainerTransparentBackground;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        onResumeActions();
    }

    public boolean onResumeActions() {
        // Returns whether focus was taken, or false when there is no view.
        View view = getView();
        if (view != null) {
            return view.requestFocus(View.FOCUS_FORWARD);
        }
        return false;
    }

    private void setMainContainerFragment(Fragment mainContainerFragment) {
        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager == null || mainContainerFragment == null) {
            return;
        }

        // Hides the left/right row so the main container takes the whole area.
        leftRightContainer.setVisibility(View.GONE);

        // commit() is asynchronous, so the child is not attached when this method returns.
        fragmentManager.beginTransaction()
                .replace(R.id.main_container, mainContainerFragment, mTag)
                .commit();
    }

    public final void setRightContainerFragment(Fragment rightContainerFragment) {
        // Padding is cleared before the null checks, so this happens even when no transaction
        // follows.
        if(rightContainerFragment instanceof SubtitleSelectFragment){
            rightContainer.setPadding(0,0,0,0);
        }
        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager == null || rightContainerFragment == null) {
            return;
        }
        fragmentManager.beginTransaction()
                .replace(R.id.guidance_right_container, rightContainerFragment, mTag)
                .commit();
    }

    public Fragment getRightContainerFragment() {
        // Looks the child up by container id, so it returns whatever fragment currently occupies
        // the right container, whatever its tag.
        return getChildFragmentManager().findFragmentById(R.id.guidance_right_container);
    }

    public final void setRightContainerFragment(Fragment rightContainerFragment, String tag) {
        // The tag is stored first so the replace below uses it.
        mTag = tag;
        setRightContainerFragment(rightContainerFragment);
    }

    public final void setGuidanceTitle(CharSequence title) {
        // This and the following text setters need the views assigned in onCreateView.
        guidanceTitle.setText(title);
    }

    public final void setGuidanceTitle(@StringRes int resId){
        guidanceTitle.setText(resId);
    }

    public final void setGuidanceTitleString(int resId){
        // Only stores the resource, which onCreateView applies on the next view creation.
        mTitle = resId;
    }

    public final void setGuidanceBreadcrumb(CharSequence charSequence) {
        guidanceBreadcrumb.setText(charSequence);
    }

    public final void setGuidanceBreadcrumb(@StringRes int resId) {
        guidanceBreadcrumb.setText(resId);
    }

    public final void setLeftContainerBackground(int resId) {
        // resId is a colour resource, resolved through getColor below.
        leftContainer.setBackgroundColor(getColor(resId));
    }

    private int getColor(int resId) {
        // Falls back to white when there is no view to take a Context from.
        return getView() != null ? ContextCompat.getColor(getView().getContext(), resId) : Color.WHITE;
    }

    public final void setRightContainerBackground(int resId) {
        rightContainer.setBackgroundColor(getColor(resId));
    }

    public void setRightContainerFragmentInst(Fragment rightContainerFragmentInst, String tag) {
        this.setRightContainerFragmentInst(rightContainerFragmentInst);
        // The tag is stored after the instance, which makes no difference here, since both are
        // read only later in onCreateView.
        mTag = tag;
    }

    public void setRightContainerFragmentInst(Fragment rightContainerFragmentInst) {
        // Replaces any earlier registration, and holds the fragment weakly.
        rightContainerFragmentInstWeak = new WeakReference<>(rightContainerFragmentInst);

    }

    public void setMainContainerFragmentInst(Fragment mainContainerFragmentInst) {
        mainContainerFragmentInstWeak = new WeakReference<>(mainContainerFragmentInst);

    }

    public Fragment getMainContainerFragmentInst() {
        return mainContainerFragmentInstWeak != null ? mainContainerFragmentInstWeak.get() : null;
    }

    public static boolean removeInstance(FragmentActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // When an instance is found, pops the most recent back-stack entry and reports true.
        if (getInstance(fragmentManager) != null) {
            fragmentManager.popBackStack();
            return true;
        }
        return false;
    }

    /**
     * Searches the fragment manager for an existing instance of this fragment that can be reused.
     * @param fragmentManager A valid context fragment manager.
     * @return The existing fragment, or null if there is none.
     */
    public static GuidanceContainerFragment getInstance(FragmentManager fragmentManager) {
        // Finds only instances added with this class's TAG. A fragment found under that tag must
        // be of this type for the cast.
        return (GuidanceContainerFragment) fragmentManager.findFragmentByTag(TAG);
    }

    public static boolean handleKeyEventsOnSelectionVisible(FragmentActivity activity, KeyEvent keyEvent) {
        GuidanceContainerFragment container = getInstance(activity.getSupportFragmentManager());
        // The condition is true for a D-pad left press while a visible instance exists.
        boolean removeFragment = keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT && container != null && container.isVisible();
        if (removeFragment) {
            ItvLog.d(TAG, "handleKeyEventsOnSelectionVisible(): " + true );
        }
        // The condition is only logged. Every path returns false, so the key event stays with the
        // caller.
        return false;
    }
}
