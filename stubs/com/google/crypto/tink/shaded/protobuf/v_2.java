// Stands in for protobuf's GeneratedMessageInfoFactory (kind 0, b) and ManifestSchemaFactory's empty factory (kind 1).
package com.google.crypto.tink.shaded.protobuf;

public final class v_2 implements S_2 {
    public static final v_2 b = new v_2(0);
    public final int a;

    public v_2(int kind) {
        this.a = kind;
    }
}
