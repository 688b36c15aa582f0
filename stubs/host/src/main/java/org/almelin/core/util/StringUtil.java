package org.almelin.core.util;

/** Stand-in for the viewer host's string helpers. */
public final class StringUtil {

  private StringUtil() {}

  /** Whether the text holds a character other than white space. */
  public static boolean hasText(String text) {
    return text != null && !text.isBlank();
  }
}
