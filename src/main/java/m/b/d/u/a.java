/*
 * Holds a gRPC Context key for carrying an OpenCensus Span; code that reads or writes the span
 * must use this same key object.
 */
package m.b.d.u;

import io.grpc.Context;
import io.opencensus.trace.Span;

public final class a {

    @Deprecated
    public static final Context.Key<Span> a = Context.key("opencensus-trace-span-key");

}
