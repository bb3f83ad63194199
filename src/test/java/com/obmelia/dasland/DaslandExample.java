/*
 * Runs the device check the way an app would, with Robolectric as the Android host: the host's part
 * is a device with a few installed apps, among them a root tool and Google Play services.
 * Run it with: mvn -B test -Dtest=DaslandExample
 */
package com.obmelia.dasland;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DaslandExample {
  /** Installs a package with its APK path, which a real device always sets and Robolectric doesn't. */
  static void install(Context context, String packageName, String apkPath) {
    PackageInfo pi = new PackageInfo();
    pi.packageName = packageName;
    pi.applicationInfo = new ApplicationInfo();
    pi.applicationInfo.packageName = packageName;
    pi.applicationInfo.publicSourceDir = apkPath;
    shadowOf(context.getPackageManager()).installPackage(pi);
  }

  @Test
  public void run() {
    Context context = RuntimeEnvironment.getApplication();
    context.getApplicationInfo().publicSourceDir = "/data/app/" + context.getPackageName() + "/base.apk";
    install(context, "com.example.notes", "/data/app/com.example.notes-1/base.apk");
    install(context, "eu.chainfire.supersu", "/data/app/eu.chainfire.supersu-1/base.apk");
    install(context, "com.google.android.gms", "/system/priv-app/GmsCore/GmsCore.apk");

    Dasland dasland = new Dasland(context);
    SecureDeviceResult result = dasland.performSecureDeviceCheck();
    System.out.println(result);
    System.out.println("isSecureDevice: " + result.isSecureDevice());
    System.out.print(new String(dasland.collectReport()));
  }
}
