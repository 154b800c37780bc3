// Stands in for protobuf's ManifestSchemaFactory.CompositeMessageInfoFactory: a holds the factories in order.
package com.google.crypto.tink.shaded.protobuf;

public final class M_2 implements S_2 {
    public S_2[] a;
}
