/*
 * Loads the native library "dasland" that Dasland and SafetyNetAttestResult call into. The library
 * is loaded once per process; later calls do nothing.
 */
package com.obmelia.dasland;

class NativeLoader {
  private static boolean loaded = false;

  static synchronized void load() {
    if (!loaded) {
      System.loadLibrary("dasland");
      loaded = true;
    }
  }
}
