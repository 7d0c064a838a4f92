/*
 * Throws when the given string is null, through Kotlin's parameter check naming it "string".
 */
package app.util;

import kotlin.jvm.internal.Intrinsics;

public final class NullChecks {

    public static final void checkString(final String string) {
        if (string == null) {
            Intrinsics.checkNotNullParameter(string, "string");
            throw null;
        }
    }

}
