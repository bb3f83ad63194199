/*
 * Stand-in for Google Play services (not served here): a client whose connection succeeds only
 * when the Play services package is installed on the device.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
  private Context mContext;

  private GoogleApiClient(Context context) {
    mContext = context;
  }

  public ConnectionResult blockingConnect() {
    try {
      mContext.getPackageManager().getPackageInfo("com.google.android.gms", 0);
      return new ConnectionResult(ConnectionResult.SUCCESS);
    } catch (PackageManager.NameNotFoundException e) {
      return new ConnectionResult(ConnectionResult.SERVICE_MISSING);
    }
  }

  public static class Builder {
    private Context mContext;

    public Builder(Context context) {
      mContext = context;
    }

    public Builder addApi(Api api) {
      return this;
    }

    public GoogleApiClient build() {
      return new GoogleApiClient(mContext);
    }
  }
}
