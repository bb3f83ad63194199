/*
 * Stand-in for Google Play services (not served here): attests this device from its build tags. The
 * unsigned JWS payload carries the nonce, and ctsProfileMatch and basicIntegrity are false on a
 * test-keys build.
 */
package com.google.android.gms.safetynet;

import android.os.Build;
import android.util.Base64;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public class SafetyNetApi {
  public interface AttestationResult {
    String getJwsResult();
  }

  public PendingResult<AttestationResult> attest(GoogleApiClient client, byte[] nonce) {
    boolean intact = Build.TAGS == null || !Build.TAGS.contains("test-keys");
    String payload = "{\"nonce\":\"" + Base64.encodeToString(nonce, Base64.NO_WRAP)
        + "\",\"ctsProfileMatch\":" + intact + ",\"basicIntegrity\":" + intact + "}";
    final String jws = encode("{\"alg\":\"none\"}") + "." + encode(payload) + ".";

    return new PendingResult<AttestationResult>() {
      public AttestationResult await() {
        return new AttestationResult() {
          public String getJwsResult() {
            return jws;
          }
        };
      }
    };
  }

  private static String encode(String json) {
    return Base64.encodeToString(json.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
  }
}
