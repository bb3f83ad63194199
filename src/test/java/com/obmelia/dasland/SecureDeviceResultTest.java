/*
 * Checks SecureDeviceResult's verdict, equality and hashCode on results built by hand, without
 * running a device check.
 */
package com.obmelia.dasland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class SecureDeviceResultTest {
  private static SecureDeviceResult result(String... packages) {
    SecureDeviceResult result = new SecureDeviceResult();
    // Both lists are set because isSecureDevice reads them.
    result.mBlackListedJavaPackages = Arrays.asList(packages);
    result.mBlackListedInstalledApplications = Collections.emptyList();
    return result;
  }

  @Test
  public void rules() {
    SecureDeviceResult result = result();
    assertTrue(result.isSecureDevice());
    result.mSafetyNetCheckStatus = SecureDeviceResult.SafetyNetCheckResult.INSECURE;
    assertFalse(result.isSecureDevice());

    // equals compares the package list in order, and equal results must share a hashCode.
    assertNotEquals(result("a", "b"), result("b", "a"));
    assertEquals(result("a", "b"), result("a", "b"));
    assertEquals(result("a", "b").hashCode(), result("a", "b").hashCode());
  }

  @Test(expected = NullPointerException.class)
  public void nullListThrowsEvenWithFlagSet() {
    SecureDeviceResult result = result();
    result.mPropertyCheckFailed = true;
    result.mBlackListedInstalledApplications = null;
    // The set flag alone would make the device insecure, yet the null list still throws.
    result.isSecureDevice();
  }
}
