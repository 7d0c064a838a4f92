/*
 * Feeds a view pager three onboarding slides in a fixed order, building a new SlideFragment for
 * each position. getItem stores the slide's layout resource under the "layout" argument key, and
 * SlideFragment reads that same key back, so both must change together.
 */
package app.pager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import kotlin.jvm.internal.Intrinsics;

import fenrotix.apps.fennelin.R;

public final class FragmentPageAdapter extends FragmentPagerAdapter {

    // The onboarding slides, one layout each.
    private static final int[] SLIDES = {R.layout.slide_promote, R.layout.slide_coins, R.layout.slide_vip};

    // Bit 2 of the mask means the behavior argument was left at its default of 1.
    public FragmentPageAdapter(FragmentManager fragmentManager, int behavior, int reserved) {
        // For example, reserved 3 ignores the passed behavior, while reserved 0 passes it through
        // unchanged.
        super(checkFragmentManager(fragmentManager), (reserved & 2) != 0 ? BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT : behavior);
    }

    /**
     * Rejects a null manager before the superclass sees it; Intrinsics throws for null, so the
     * later throw is never reached.
     */
    private static FragmentManager checkFragmentManager(FragmentManager fragmentManager) {
        if (fragmentManager == null) {
            Intrinsics.checkNotNullParameter(fragmentManager, "fragmentManager");
            throw null;
        }
        return fragmentManager;
    }

    @Override
    public int getCount() {
        return SLIDES.length;
    }

    @Override
    public Fragment getItem(int position) {
        Bundle arguments = new Bundle();
        // Position must stay within 0 to 2; any other index throws from the array access.
        arguments.putInt("layout", SLIDES[position]);
        Fragment slide = new SlideFragment();
        slide.setArguments(arguments);
        return slide;
    }

    /**
     * One onboarding slide: inflates the layout named in its arguments.
     */
    public static final class SlideFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Attaching is left to the pager, hence false; requireArguments throws if the fragment
            // was created without arguments.
            return inflater.inflate(requireArguments().getInt("layout"), container, false);
        }
    }

}
