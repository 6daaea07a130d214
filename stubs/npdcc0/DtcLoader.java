// Stand-in for the protector's runtime loader (its real bodies are hidden code and are not
// rewritten). registerNativesForClass binds each native lifecycle method of the class to a body in
// libnpdcc0 (npdcc0.c) that calls the same method of the superclass.
package npdcc0;

public class DtcLoader {
    static {
        System.loadLibrary("npdcc0");
    }

    public static native void registerNativesForClass(int id, Class<?> cls);
}
