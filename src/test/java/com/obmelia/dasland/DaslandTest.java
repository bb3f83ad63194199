/*
 * Runs Dasland on a Robolectric device: each test installs packages or writes host files, calls
 * performSecureDeviceCheck, and checks the SecureDeviceResult fields and the collectReport text.
 * Other tests cover how SafetyNetAttestResult judges a JWS payload, how it makes nonces, and that
 * a null Context is refused.
 */
package com.obmelia.dasland;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DaslandTest {
  private Context context;

  @Before
  public void setUp() {
    context = RuntimeEnvironment.getApplication();
    // Gives the app its own APK path and adds one ordinary app, so every test starts on a device
    // whose packages all have a publicSourceDir.
    context.getApplicationInfo().publicSourceDir = "/data/app/" + context.getPackageName() + "/base.apk";
    DaslandExample.install(context, "com.example.notes", "/data/app/com.example.notes-1/base.apk");
  }

  private SecureDeviceResult check() {
    return new Dasland(context).performSecureDeviceCheck();
  }

  @Test
  public void listsRootPackagesAndApks() {
    DaslandExample.install(context, "x.superuser.supersu", "/data/app/x-1/base.apk");
    DaslandExample.install(context, "com.Topjohnwu.Magisk", "/data/app/magisk-1/base.apk");
    DaslandExample.install(context, "com.binhbv.supersudoku", "/data/app/com.binhbv.supersudoku-1/base.apk");
    DaslandExample.install(context, "com.example.a", "/data/app/root.apk");
    DaslandExample.install(context, "com.example.b", "/data/app/apnwidget_baseroot.apkroot.apk");

    SecureDeviceResult result = check();

    // List equality keeps order and duplicates: the supersu package is expected twice, the Magisk
    // name with a capital T once, and the sudoku app not at all.
    assertEquals(Arrays.asList("x.superuser.supersu", "x.superuser.supersu", "com.Topjohnwu.Magisk"),
        result.mBlackListedJavaPackages);
    // Of the two APK paths containing "root", only the one named exactly root.apk is expected.
    assertEquals(Collections.singletonList("/data/app/root.apk"), result.mBlackListedInstalledApplications);
    assertFalse(result.isSecureDevice());
  }

  @Test
  public void cleanDeviceWithoutPlayServicesIsSecure() {
    Dasland dasland = new Dasland(context);
    // With no Play services package installed, the result should equal a fresh SecureDeviceResult
    // with two empty lists, so every flag and the SafetyNet status keep their defaults.
    SecureDeviceResult expected = new SecureDeviceResult();
    expected.mBlackListedJavaPackages = Collections.emptyList();
    expected.mBlackListedInstalledApplications = Collections.emptyList();

    SecureDeviceResult result = dasland.performSecureDeviceCheck();

    assertEquals(expected, result);
    assertTrue(result.isSecureDevice());
    assertEquals("property: ok\nfilesystem: ok\nexecutable: ok\ndirectory: ok\nmemory: ok\n",
        new String(dasland.collectReport()));
  }

  @Test
  public void flagsRootedDeviceFiles() throws Exception {
    File prop = new File("/default.prop");
    File su = new File("/system/xbin/su");
    // Both files go on the host's real root, so the test needs write access there; createNewFile
    // and mkdirs return false if the path already exists, and that fails the assertion.
    assertTrue(prop.createNewFile());
    try {
      assertTrue(su.getParentFile().mkdirs() && su.createNewFile());
      // ro.secure=1 should pass, while ro.debuggable=1 is expected in the report's property line.
      Files.write(prop.toPath(), "ro.secure=1\nro.debuggable=1\n".getBytes());
      Dasland dasland = new Dasland(context);

      SecureDeviceResult result = dasland.performSecureDeviceCheck();

      assertTrue(result.mPropertyCheckFailed && result.mExecutableCheckFailed);
      assertTrue(result.mDirectoryPermissionCheckFailed);
      assertFalse(result.mFileSystemCheckFailed || result.mMemoryCheckFailed);
      assertEquals("property: failed: /default.prop: ro.debuggable=1\nfilesystem: ok\n"
          + "executable: failed: /system/xbin/su\ndirectory: failed: /system\nmemory: ok\n",
          new String(dasland.collectReport()));
    } finally {
      // Deletes children before parents, since File.delete fails on a non-empty directory; /system
      // goes too because mkdirs created it.
      su.delete();
      su.getParentFile().delete();
      new File("/system").delete();
      prop.delete();
    }
  }

  @Test(expected = NullPointerException.class)
  public void nullContextThrows() {
    try {
      new Dasland(null);
    } catch (NullPointerException e) {
      assertEquals("Dasland: Context is null!", e.getMessage());
      // Rethrowing lets the expected attribute see the exception once the message is checked;
      // swallowing it would fail the test.
      throw e;
    }
  }

  @Test
  public void safetyNetFollowsPlayServicesAndBuild() {
    DaslandExample.install(context, "com.google.android.gms", "/system/priv-app/GmsCore/GmsCore.apk");
    assertEquals(SecureDeviceResult.SafetyNetCheckResult.SECURE, check().mSafetyNetCheckStatus);

    // A tag list containing test-keys makes the attestation payload false, so the status turns
    // INSECURE.
    ShadowBuild.setTags("release-keys,test-keys");
    SecureDeviceResult result = check();
    assertEquals(SecureDeviceResult.SafetyNetCheckResult.INSECURE, result.mSafetyNetCheckStatus);
    assertFalse(result.isSecureDevice());

    // The test-keys tag is still set, yet this model gives UNKNOWN instead of INSECURE.
    ShadowBuild.setModel("SHIELD Android TV");
    assertEquals(SecureDeviceResult.SafetyNetCheckResult.UNKNOWN, check().mSafetyNetCheckStatus);
  }

  private static String jws(String payload) {
    Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
    // Builds three dot-separated parts: URL-safe unpadded Base64 of an empty JSON header, the same
    // encoding of the payload, then a literal signature.
    return encoder.encodeToString("{}".getBytes()) + "." + encoder.encodeToString(payload.getBytes()) + ".sig";
  }

  @Test
  public void judgesAttestationPayload() {
    SafetyNetAttestResult attest = new SafetyNetAttestResult();

    // Both flags must be true and JSON spacing doesn't matter; a missing flag, a token without
    // dots, or a payload that isn't valid base64url ('!' is outside its alphabet) all give false,
    // not an exception.
    assertTrue(attest.isDeviceCompatible(jws("{\"ctsProfileMatch\": true, \"basicIntegrity\":true}")));
    assertFalse(attest.isDeviceCompatible(jws("{\"ctsProfileMatch\":false,\"basicIntegrity\":true}")));
    assertFalse(attest.isDeviceCompatible(jws("{\"basicIntegrity\":true}")));
    assertFalse(attest.isDeviceCompatible("no dots"));
    assertFalse(attest.isDeviceCompatible("e30.!!!.sig"));
  }

  @Test
  public void noncesAreFresh() {
    byte[] nonce = SafetyNetAttestResult.generateNonce();

    assertEquals(32, nonce.length);
    // Two calls in a row must give different nonces.
    assertFalse(Arrays.equals(nonce, SafetyNetAttestResult.generateNonce()));
  }
}
