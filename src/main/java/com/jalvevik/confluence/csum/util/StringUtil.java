package com.jalvevik.confluence.csum.util;

/**
 * String helpers for request parameter values.
 */
public final class StringUtil {

  private StringUtil() {}

  /**
   * Removes CR/LF and the other control characters from a parameter value,
   * so that it cannot split or forge log lines or headers. Other characters
   * are kept as they are; the value is not trimmed.
   *
   * @param value raw parameter value, may be null
   * @return the value without control characters, or null if it was null
   */
  public static String clean(String value) {
    if (value == null) {
      return null;
    }
    // \p{Cntrl} matches ASCII controls only, 0x00–0x1F and 0x7F, so tabs go too: "a\tb" becomes
    // "ab".
    return value.replaceAll("\\p{Cntrl}", "");
  }
}
