/*
 * This is a Java front for native code: one method produces a SafetyNet nonce, another judges a
 * JWS attestation string, and the constructor loads the native code first.
 */
package com.obmelia.dasland;

class SafetyNetAttestResult {
  private static native byte[] nativeGenerateNonce();
  private native boolean nativeIsDeviceCompatible(byte[] jwsResult);

  static byte[] generateNonce() {
    return nativeGenerateNonce();
  }

  boolean isDeviceCompatible(String jwsResult) {
    return nativeIsDeviceCompatible(jwsResult.getBytes());
  }

  SafetyNetAttestResult() throws RuntimeException {
    NativeLoader.load();
  }
}
