// Stand-in for the IntelliJ Platform's com.intellij.util.ThrowableRunnable.
package com.intellij.util;

@FunctionalInterface
public interface ThrowableRunnable<T extends Throwable> {
  void run() throws T;
}
