/*
 * Abstract type whose one shown subclass, b, is shared as the constant a.
 */
package m.b.d.t;

public abstract class a {

    public static final class b extends a {
        public b() {
        }
    }

    public static final b a = new b();
}
