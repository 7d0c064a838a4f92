package app.util;

import o.q.b.f_2;

public final class NullChecks {

    public static final void checkString(final String string) {
        if (string == null) {
            f_2.a("string");
            // Throwing null still raises a NullPointerException, so this branch never returns
            // normally.
            throw null;
        }
    }

}
