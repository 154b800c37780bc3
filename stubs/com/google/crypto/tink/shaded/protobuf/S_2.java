// Stands in for protobuf's MessageInfoFactory (used as a type only).
package com.google.crypto.tink.shaded.protobuf;

public interface S_2 {
}
