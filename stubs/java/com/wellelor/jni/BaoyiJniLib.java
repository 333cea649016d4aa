/*
 * Stand-in for the app vendor's native helper library (com.wellelor.jni.BaoyiJniLib), whose
 * getExternalKey hands out a key held only inside that native code. The library is not here and
 * the key is known to no Java code, so this stand-in has none to give: it returns null, and
 * StringResourceDecoder's decryption then fails and yields null, as it does for any bad key.
 */
package com.wellelor.jni;

public final class BaoyiJniLib {
    private BaoyiJniLib() {
    }

    public static String getExternalKey() {
        return null;
    }
}
