// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.ThrowableComputable.
package com.intellij.openapi.util;

@FunctionalInterface
public interface ThrowableComputable<T, E extends Throwable> {
  T compute() throws E;
}
