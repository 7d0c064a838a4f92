package m.b.d.u;

import m.a.q_2;
import m.b.d.i_2;

public final class a {

    @Deprecated
    public static final q_2.e<i_2> a = q_2.b("opencensus-trace-span-key");

}
