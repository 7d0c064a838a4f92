/*
 * Abstract type with a nested subclass that has a private constructor; the constant a is its
 * shared instance.
 */
package m.b.d.t;

public abstract class b {

    public static final class b_2 extends b {
        private b_2() {
        }
    }

    public static final b a = new b_2();

}
