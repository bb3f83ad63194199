/* Stand-in for Google Play services (not served here): a result that await() hands over. */
package com.google.android.gms.common.api;

public interface PendingResult<R> {
  R await();
}
