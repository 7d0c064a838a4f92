package app.pager;

import k.k.a.i_2;
import k.k.a.o_2;

import o.q.b.f_2;

public final class FragmentPageAdapter extends o_2 {

    // Bit 2 of the mask means the behavior argument was left at its default of 1.
    public FragmentPageAdapter(i_2 fragmentManager, int behavior, int reserved) {
        super(checkFragmentManager(fragmentManager), (reserved & 2) != 0 ? 1 : behavior);
    }

    /**
     * Called inside the super argument list, so a null manager is rejected before the parent
     * constructor ever runs.
     */
    private static i_2 checkFragmentManager(i_2 fragmentManager) {
        if (fragmentManager == null) {
            f_2.a("fragmentManager");
            throw null;
        }
        return fragmentManager;
    }

}
