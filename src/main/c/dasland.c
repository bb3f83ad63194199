/*
 * Native side of Dasland and SafetyNetAttestResult: the device checks behind the bit mask and the
 * report, the SafetyNet nonce, and the judgement of a JWS attestation's payload. A file or folder
 * that is missing is no finding.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

/* Each check returns nonzero when it fails and then writes what it found into found. */
typedef int (*check_fn)(char *found, size_t size);

/* Returns nonzero when a line of path satisfies hit; found gets the path and that line. */
static int scan_lines(const char *path, int (*hit)(const char *), char *found, size_t size) {
  char line[1024];
  int ret = 0;
  FILE *f = fopen(path, "r");

  if (f == NULL) {
    return 0;
  }
  while (!ret && fgets(line, sizeof(line), f) != NULL) {
    line[strcspn(line, "\r\n")] = 0;
    ret = hit(line);
  }
  if (ret) {
    snprintf(found, size, "%s: %s", path, line);
  }
  fclose(f);
  return ret;
}

static int insecure_property(const char *line) {
  return strcmp(line, "ro.debuggable=1") == 0 || strcmp(line, "ro.secure=0") == 0;
}

static int system_mounted_rw(const char *line) {
  char dir[256], options[256];

  return sscanf(line, "%*s %255s %*s %255s", dir, options) == 2 && strcmp(dir, "/system") == 0 &&
         strncmp(options, "rw", 2) == 0 && (options[2] == ',' || options[2] == 0);
}

static int hooking_framework(const char *line) {
  return strstr(line, "frida") != NULL || strstr(line, "xposed") != NULL ||
         strstr(line, "substrate") != NULL;
}

/* Returns nonzero when one of paths passes access with mode; found gets that path. */
static int first_access(const char *const *paths, int mode, char *found, size_t size) {
  for (; *paths != NULL; paths++) {
    if (access(*paths, mode) == 0) {
      snprintf(found, size, "%s", *paths);
      return 1;
    }
  }
  return 0;
}

static int check_property(char *found, size_t size) {
  return scan_lines("/default.prop", insecure_property, found, size) ||
         scan_lines("/system/build.prop", insecure_property, found, size);
}

static int check_filesystem(char *found, size_t size) {
  return scan_lines("/proc/mounts", system_mounted_rw, found, size);
}

static int check_executable(char *found, size_t size) {
  static const char *const su[] = {
    "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/system/sd/xbin/su",
    "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su", "/system/bin/failsafe/su",
    "/cache/su", NULL
  };
  return first_access(su, F_OK, found, size);
}

static int check_directory(char *found, size_t size) {
  static const char *const dirs[] = {
    "/system", "/system/bin", "/system/sbin", "/system/xbin", "/vendor/bin", NULL
  };
  return first_access(dirs, W_OK, found, size);
}

static int check_memory(char *found, size_t size) {
  return scan_lines("/proc/self/maps", hooking_framework, found, size);
}

/* In bit order: the bit that Dasland.performSecureDeviceCheck reads for each check. */
static const struct {
  const char *name;
  int bit;
  check_fn check;
} checks[] = {
  {"property", 1, check_property},
  {"filesystem", 2, check_filesystem},
  {"executable", 4, check_executable},
  {"directory", 8, check_directory},
  {"memory", 0x40, check_memory},
};

#define CHECK_COUNT (sizeof(checks) / sizeof(checks[0]))

static jbyteArray to_byte_array(JNIEnv *env, const void *bytes, size_t length) {
  jbyteArray array = (*env)->NewByteArray(env, (jsize)length);

  if (array != NULL) {
    (*env)->SetByteArrayRegion(env, array, 0, (jsize)length, (const jbyte *)bytes);
  }
  return array;
}

JNIEXPORT jint JNICALL Java_com_obmelia_dasland_Dasland_nativeIsSecureDevice(JNIEnv *env, jobject self) {
  char found[1100];
  int mask = 0;
  size_t i;

  for (i = 0; i < CHECK_COUNT; i++) {
    if (checks[i].check(found, sizeof(found))) {
      mask |= checks[i].bit;
    }
  }
  return mask;
}

JNIEXPORT jbyteArray JNICALL Java_com_obmelia_dasland_Dasland_nativeReport(JNIEnv *env, jobject self) {
  char report[CHECK_COUNT * 1200], found[1100];
  size_t i, length = 0;

  for (i = 0; i < CHECK_COUNT; i++) {
    if (checks[i].check(found, sizeof(found))) {
      length += snprintf(report + length, sizeof(report) - length, "%s: failed: %s\n", checks[i].name, found);
    } else {
      length += snprintf(report + length, sizeof(report) - length, "%s: ok\n", checks[i].name);
    }
  }
  return to_byte_array(env, report, length);
}

JNIEXPORT jbyteArray JNICALL Java_com_obmelia_dasland_SafetyNetAttestResult_nativeGenerateNonce(JNIEnv *env, jclass cls) {
  unsigned char nonce[32];
  FILE *f = fopen("/dev/urandom", "rb");
  size_t got = 0;

  if (f != NULL) {
    got = fread(nonce, 1, sizeof(nonce), f);
    fclose(f);
  }
  return got == sizeof(nonce) ? to_byte_array(env, nonce, sizeof(nonce)) : NULL;
}

static int base64url_value(char ch) {
  const char *alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
  const char *at = ch != 0 ? strchr(alphabet, ch) : NULL;

  return at != NULL ? (int)(at - alphabet) : -1;
}

/* Decodes length base64url characters, padding optional, into out; returns the byte count or -1. */
static long base64url_decode(const char *in, size_t length, char *out) {
  unsigned long bits = 0;
  long count = 0;
  int held = 0;
  size_t i;

  while (length > 0 && in[length - 1] == '=') {
    length--;
  }
  for (i = 0; i < length; i++) {
    int value = base64url_value(in[i]);

    if (value < 0) {
      return -1;
    }
    bits = (bits << 6) | (unsigned long)value;
    held += 6;
    if (held >= 8) {
      held -= 8;
      out[count++] = (char)((bits >> held) & 0xff);
    }
  }
  return count;
}

/* Returns nonzero when the JSON text has "key": true. */
static int json_true(const char *json, const char *key) {
  char quoted[64];
  const char *at;

  snprintf(quoted, sizeof(quoted), "\"%s\"", key);
  at = strstr(json, quoted);
  if (at == NULL) {
    return 0;
  }
  at += strlen(quoted);
  at += strspn(at, " \t\r\n");
  if (*at++ != ':') {
    return 0;
  }
  at += strspn(at, " \t\r\n");
  return strncmp(at, "true", 4) == 0;
}

JNIEXPORT jboolean JNICALL Java_com_obmelia_dasland_SafetyNetAttestResult_nativeIsDeviceCompatible(JNIEnv *env, jobject self, jbyteArray jwsResult) {
  jsize length = (*env)->GetArrayLength(env, jwsResult);
  char *jws = calloc((size_t)length + 1, 1);
  char *payload = calloc((size_t)length + 1, 1);
  char *first, *second;
  long decoded;
  int compatible = 0;

  if (jws != NULL && payload != NULL) {
    (*env)->GetByteArrayRegion(env, jwsResult, 0, length, (jbyte *)jws);
    first = strchr(jws, '.');
    second = first != NULL ? strchr(first + 1, '.') : NULL;
    if (second != NULL) {
      decoded = base64url_decode(first + 1, (size_t)(second - first - 1), payload);
      if (decoded >= 0) {
        payload[decoded] = 0;
        compatible = json_true(payload, "ctsProfileMatch") && json_true(payload, "basicIntegrity");
      }
    }
  }
  free(jws);
  free(payload);
  return compatible ? JNI_TRUE : JNI_FALSE;
}
