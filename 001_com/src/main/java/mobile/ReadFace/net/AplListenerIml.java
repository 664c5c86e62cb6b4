/*
 * Partial ApiListener holding an integer code, given at construction, in a public field.
 */
package mobile.ReadFace.net;

public abstract class AplListenerIml implements ApiListener {

    public int threadCode;

    public AplListenerIml(int code) {
        threadCode = code;
    }
}
