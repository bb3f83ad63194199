/*
 * The SafetyNet checker that Dasland looks up by name. The constructor connects to Google Play
 * services' SafetyNet API; each checkSafetyNet call attests a fresh nonce and judges the JWS.
 */
package com.obmelia.dasland;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.safetynet.SafetyNet;

class c {
  private GoogleApiClient client;

  c(Context context) throws InitFailure {
    client = new GoogleApiClient.Builder(context).addApi(SafetyNet.API).build();
    ConnectionResult connection = client.blockingConnect();

    if (!connection.isSuccess()) {
      throw new InitFailure(connection.getErrorCode());
    }
  }

  SecureDeviceResult.SafetyNetCheckResult checkSafetyNet() {
    byte[] nonce = SafetyNetAttestResult.generateNonce();
    String jws = SafetyNet.SafetyNetApi.attest(client, nonce).await().getJwsResult();

    if (new SafetyNetAttestResult().isDeviceCompatible(jws)) {
      return SecureDeviceResult.SafetyNetCheckResult.SECURE;
    }
    return SecureDeviceResult.SafetyNetCheckResult.INSECURE;
  }
}
