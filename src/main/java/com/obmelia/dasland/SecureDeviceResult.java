/*
 * Holds the outcome of one device check: five native flags, two lists of matched package names and
 * APK paths, and a SafetyNet status. It gives a single secure verdict plus value equality, hashing
 * and a text form over all eight fields.
 */
package com.obmelia.dasland;

import java.util.List;

public class SecureDeviceResult {
  public boolean mPropertyCheckFailed;
  public boolean mFileSystemCheckFailed;
  public boolean mExecutableCheckFailed;
  public boolean mDirectoryPermissionCheckFailed;
  public boolean mMemoryCheckFailed;
  public List<String> mBlackListedJavaPackages;
  public List<String> mBlackListedInstalledApplications;
  /**
   * UNKNOWN is the default, and it is also what the check reports when SafetyNet was not set up or
   * threw.
   */
  public enum SafetyNetCheckResult {
    UNKNOWN,
    SECURE,
    INSECURE
  };

  public SafetyNetCheckResult mSafetyNetCheckStatus = SafetyNetCheckResult.UNKNOWN;

  /**
   * This is true only if no flag is set, both lists are empty and SafetyNet is not INSECURE, so
   * UNKNOWN counts as passing. The non-short-circuit | evaluates every operand, so a null list
   * throws even when a flag is already set.
   */
  public boolean isSecureDevice() {
    return (!(mPropertyCheckFailed |
              mFileSystemCheckFailed |
              mExecutableCheckFailed |
              mDirectoryPermissionCheckFailed |
              !mBlackListedJavaPackages.isEmpty() |
              !mBlackListedInstalledApplications.isEmpty() |
              (mSafetyNetCheckStatus == SafetyNetCheckResult.INSECURE) |
              mMemoryCheckFailed));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof SecureDeviceResult)) return false;

    SecureDeviceResult that = (SecureDeviceResult) o;

    if (mPropertyCheckFailed != that.mPropertyCheckFailed) return false;
    if (mFileSystemCheckFailed != that.mFileSystemCheckFailed) return false;
    if (mExecutableCheckFailed != that.mExecutableCheckFailed) return false;
    if (mDirectoryPermissionCheckFailed != that.mDirectoryPermissionCheckFailed) return false;
    if (mMemoryCheckFailed != that.mMemoryCheckFailed) return false;
    // List equality compares elements in order, so the same names found in a different order make
    // two results unequal.
    if (mBlackListedJavaPackages != null ? !mBlackListedJavaPackages.equals(that.mBlackListedJavaPackages) : that.mBlackListedJavaPackages != null)
      return false;
    if (mBlackListedInstalledApplications != null ? !mBlackListedInstalledApplications.equals(that.mBlackListedInstalledApplications) : that.mBlackListedInstalledApplications != null)
      return false;
    return mSafetyNetCheckStatus == that.mSafetyNetCheckStatus;
  }

  @Override
  public int hashCode() {
    // This hashes the same eight fields as equals with the usual 31 multiplier, so equal results
    // always hash alike.
    int result = (mPropertyCheckFailed ? 1 : 0);
    result = 31 * result + (mFileSystemCheckFailed ? 1 : 0);
    result = 31 * result + (mExecutableCheckFailed ? 1 : 0);
    result = 31 * result + (mDirectoryPermissionCheckFailed ? 1 : 0);
    result = 31 * result + (mBlackListedJavaPackages != null ? mBlackListedJavaPackages.hashCode() : 0);
    result = 31 * result + (mBlackListedInstalledApplications != null ? mBlackListedInstalledApplications.hashCode() : 0);
    result = 31 * result + (mSafetyNetCheckStatus != null ? mSafetyNetCheckStatus.hashCode() : 0);
    result = 31 * result + (mMemoryCheckFailed ? 1 : 0);
    return result;
  }

  @Override
  public String toString() {
    return "SecureDeviceResult{" +
            "mPropertyCheckFailed=" + mPropertyCheckFailed +
            ", mFileSystemCheckFailed=" + mFileSystemCheckFailed +
            ", mExecutableCheckFailed=" + mExecutableCheckFailed +
            ", mDirectoryPermissionCheckFailed=" + mDirectoryPermissionCheckFailed +
            ", mMemoryCheckFailed=" + mMemoryCheckFailed +
            ", mBlackListedJavaPackages=" + mBlackListedJavaPackages +
            ", mBlackListedInstalledApplications=" + mBlackListedInstalledApplications +
            ", mSafetyNetCheckStatus=" + mSafetyNetCheckStatus +
            '}';
  }
}
