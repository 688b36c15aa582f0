package org.almelin.core.util;

import java.util.Locale;

/** Stand-in for the viewer host's file helpers. */
public final class FileUtil {

  private FileUtil() {}

  /** A size such as "1.5 MB" (powers of 1000 when {@code si}) or "1.5 MiB" (powers of 1024). */
  public static String humanReadableByte(long bytes, boolean si) {
    int unit = si ? 1000 : 1024;
    long abs = bytes == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(bytes);
    if (abs < unit) {
      return bytes + " B"; // NON-NLS
    }
    int exp = (int) (Math.log(abs) / Math.log(unit));
    String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i"); // NON-NLS
    return String.format(Locale.ROOT, "%.1f %sB", bytes / Math.pow(unit, exp), prefix); // NON-NLS
  }
}
