/* Stand-in for Google Play services (not served here): a connection's outcome. */
package com.google.android.gms.common;

public class ConnectionResult {
  public static final int SUCCESS = 0;
  public static final int SERVICE_MISSING = 1;

  private int mErrorCode;

  public ConnectionResult(int errorCode) {
    mErrorCode = errorCode;
  }

  public boolean isSuccess() {
    return mErrorCode == SUCCESS;
  }

  public int getErrorCode() {
    return mErrorCode;
  }
}
