/*
 * Walks an exception's cause chain and returns its innermost cause, or the exception itself when
 * it has none.
 */
package com.jalvevik.confluence.csum.util;

import jakarta.annotation.Nonnull;

import org.springframework.stereotype.Component;

@Component
public class ExceptionUtil {

  private ExceptionUtil() {}

  public Throwable digForException(@Nonnull final Exception e) {
    Throwable ret = e;
    while (ret != null && ret.getCause() != null) {
      ret = ret.getCause();
    }
    return ret;
  }
}
