// Stands in for protobuf's Internal (UTF_8, checkNotNull); hands on to tink's shaded Internal.
package com.google.crypto.tink.shaded.protobuf;

import java.nio.charset.Charset;

public final class C_2 {
    public static final Charset a = Internal.UTF_8;

    public static Object a(Object obj, String name) {
        return Internal.checkNotNull(obj, name);
    }
}
