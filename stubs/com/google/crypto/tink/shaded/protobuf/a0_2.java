// Stands in for protobuf's PrimitiveNonBoxingCollection marker.
package com.google.crypto.tink.shaded.protobuf;

public interface a0_2 {
}
