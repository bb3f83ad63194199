/*
 * Runs a device security check that combines a native bit-mask probe, scans of installed package
 * names and APK paths for root-tool substrings, and an optional SafetyNet step, then packs every
 * outcome into one SecureDeviceResult. The constructor calls NativeLoader.load and, unless the
 * device model is whitelisted, sets up the SafetyNet checker; any setup failure is only logged.
 * performSecureDeviceCheck then reads safetyNetInitialized to decide whether SafetyNet runs or is
 * reported as UNKNOWN.
 */
package com.obmelia.dasland;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Dasland {
  /**
   * This is an inner, non-static exception, so it can only be created from a Dasland instance; it
   * carries the numeric code taken from the InitFailure that caused it.
   */
  public class SafetyNetInitilizationError extends Exception {
    private int mError;

    SafetyNetInitilizationError(int error) {
      super("Google Safety Net initialization failed: " + error);
      mError = error;
    }

    public int getError() {
      return mError;
    }
  }

  public class SafetyNetClassesMissing extends Exception {
    SafetyNetClassesMissing() {
      super("Google Safety Net classes missing");
    }
  }
  /**
   * Each entry is a lower-case substring that is checked with contains against every lowercased
   * installed package name.
   */
  private static final String[] rootPackageNames = new String[] {
    "com.noshufou.android.su",
    "superuser",
    "supersu",
    "hideroot",
    "hiderooting",
    "com.amphoras.hidemyroot",
    "otarootkeeper",
    "rootbackup",
    "com.zachspong.temprootremovejb",
    "com.ramdroid.appquarantine",
    "com.devadvance.rootcloak",
    "de.robv.android.xposed",
    "com.yellowes.su",
    "com.saurik.substrate",
    "com.topjohnwu.magisk",
    "rootedhide",
    "hideyourroot",
    "com.hexamob.howtoroot",
  };
  /**
   * These suffixes are checked with endsWith before the root list, and a match skips the name; for
   * example, com.binhbv.supersudoku contains supersu but is never reported.
   */
  private static final String[] whitelistedPackageSuffixes = new String[] {
    "com.binhbv.supersudoku",
    "com.tr1p1ea.supersurpriseegg.free"
  };
  private static final String[] rootApkNames = new String[] {
    "superuser",
    "androidroot",
    "root.apk",
    "com.noshufou.android.su",
    "hidemyroot",
  };

  /**
   * A path ending in apnwidget_baseroot.apkroot.apk contains root.apk, yet this suffix exempts it
   * from the APK scan.
   */
  private static final String[] whitelistedApkSuffixes = new String[] {
    "apnwidget_baseroot.apkroot.apk",
    "com.binhbv.supersudoku-1/base.apk",
    "com.tr1p1ea.supersurpriseegg.free-1/base.apk"
  };

  /**
   * Build.MODEL must match an entry exactly to skip SafetyNet setup, which leaves the SafetyNet
   * result as UNKNOWN.
   */
  private static final List<String> whitelistedModels = Arrays.asList(new String[] {
    "SHIELD Android TV"
  });

  private Context context;
  private c safetyNetChecker;
  private boolean safetyNetInitialized = false;

  /**
   * The class is looked up by name first, so its absence is reported as SafetyNetClassesMissing
   * before construction is tried; both lookup failures are handled the same way.
   */
  private void initSafetyNet() throws SafetyNetClassesMissing, SafetyNetInitilizationError {
    try {
      Class.forName("com.obmelia.dasland.c");
    }
    catch (NoClassDefFoundError e) {
      Log.w("Dasland", e.getMessage());
      throw new SafetyNetClassesMissing();
    }
    catch (ClassNotFoundException e) {
      Log.w("Dasland", e.getMessage());
      throw new SafetyNetClassesMissing();
    }

    try {
      safetyNetChecker = new c(context);
      safetyNetInitialized = true;
    }
    catch (InitFailure e) {
      Log.w("Dasland", e.getMessage());
      throw new SafetyNetInitilizationError(e.getErrorCode());
    }
  }

  /**
   * Constructor. If an error occurs in Google Safety Net initialization, the error would be logged
   * and Dasland would continue without performing this check.
   *
   * @param context a nonnull {@link android.content.Context} object
   * @throws RuntimeException Thrown if the context parameter is null
   */
  public Dasland(Context context) throws RuntimeException {
    if (context == null) {
      throw new NullPointerException("Dasland: Context is null!");
    }

    NativeLoader.load();
    this.context = context;

    // Both SafetyNet failure kinds are logged and swallowed, so construction still succeeds.
    if (!whitelistedModels.contains(Build.MODEL)) {
      try {
        initSafetyNet();
      } catch (SafetyNetClassesMissing e) {
        Log.e("Dasland", e.getMessage());
      } catch (SafetyNetInitilizationError e) {
        Log.e("Dasland", e.getMessage());
      }
    }
  }

  private List<String> findRootedPackages() {
    List<String> packages = new ArrayList<String>();

    // Each name is lowercased only for matching; the list stores it in its original case.
    for (PackageInfo pi : context.getPackageManager().getInstalledPackages(0)) {
      String name = pi.packageName.toLowerCase();
      boolean whitelisted = false;

      for (String ws : whitelistedPackageSuffixes) {
        if (name.endsWith(ws)) {
          whitelisted = true;
        }
      }

      // A name is added once for each root substring it contains, so x.superuser.supersu would
      // appear twice.
      if (!whitelisted) {
        for (String rn : rootPackageNames) {
          if (name.contains(rn)) {
            packages.add(pi.packageName);
          }
        }
      }
    }

    return packages;
  }

  private List<String> findRootedApplications() {
    List<String> apks = new ArrayList<String>();

    // This uses the same scheme as findRootedPackages but on publicSourceDir and adds the
    // unmodified path; for example, /data/app/root.apk contains root.apk and is reported.
    for (ApplicationInfo ai : context.getPackageManager().getInstalledApplications(0)) {
      String sourceDir = ai.publicSourceDir.toLowerCase();
      boolean whitelisted = false;

      for (String ws : whitelistedApkSuffixes) {
        if (sourceDir.endsWith(ws)) {
          whitelisted = true;
        }
      }

      if (!whitelisted) {
        for (String rn : rootApkNames) {
          if (sourceDir.contains(rn)) {
            apks.add(ai.publicSourceDir);
          }
        }
      }
    }

    return apks;
  }

  /**
   * UNKNOWN is returned when setup failed or was skipped, and also when the checker throws, in
   * which case the exception is logged.
   */
  private SecureDeviceResult.SafetyNetCheckResult runSafetyNetCheck() {
    if (safetyNetInitialized) {
      try {
        return safetyNetChecker.checkSafetyNet();
      }
      catch (Exception e) {
        Log.e("Dasland", "SafetyNet check failed", e);
      }
    }

    return SecureDeviceResult.SafetyNetCheckResult.UNKNOWN;
  }

  /**
   * Performs check of device security
   *
   * @return {@link com.obmelia.dasland.SecureDeviceResult}
   */
  public SecureDeviceResult performSecureDeviceCheck() {
    // Each set bit marks one failed check: 1 is property, 2 is file system, 4 is executable, 8 is
    // directory permission and 0x40 is memory; for example, a value of 5 sets the property and
    // executable flags.
    int ret = nativeIsSecureDevice();
    SecureDeviceResult result = new SecureDeviceResult();

    if ((ret & 1) != 0) {
      result.mPropertyCheckFailed = true;
    }

    if ((ret & 2) != 0) {
      result.mFileSystemCheckFailed = true;
    }

    if ((ret & 4) != 0) {
      result.mExecutableCheckFailed = true;
    }

    if ((ret & 8) != 0) {
      result.mDirectoryPermissionCheckFailed = true;
    }

    if ((ret & 0x40) != 0) {
      result.mMemoryCheckFailed = true;
    }

    // Both lists are always filled here, which isSecureDevice depends on.
    result.mBlackListedJavaPackages = findRootedPackages();
    result.mBlackListedInstalledApplications = findRootedApplications();

    result.mSafetyNetCheckStatus = runSafetyNetCheck();

    return result;
  }

  private native int nativeIsSecureDevice();

  /**
   * Returns a security report generated by the native library.
   */
  public byte[] collectReport() {
    return nativeReport();
  }

  private native byte[] nativeReport();

};
