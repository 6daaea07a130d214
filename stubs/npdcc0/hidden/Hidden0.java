// Stand-in for the protector's hidden static initializer of a protected class: the hidden part
// is not rewritten, so it does nothing here.
package npdcc0.hidden;

public class Hidden0 {
    public static void special_clinit_123_00(Class<?> cls) {
    }
}
