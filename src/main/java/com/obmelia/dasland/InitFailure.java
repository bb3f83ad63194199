/*
 * Thrown when the SafetyNet checker can't connect to Google Play services; it carries the
 * connection's error code.
 */
package com.obmelia.dasland;

public class InitFailure extends Exception {
  private int mErrorCode;

  InitFailure(int errorCode) {
    super("Google Play services connection failed: " + errorCode);
    mErrorCode = errorCode;
  }

  public int getErrorCode() {
    return mErrorCode;
  }
}
