// Stand-in for the IntelliJ Platform's logger extensions (com.intellij.openapi.diagnostic.debug/trace):
// the message is built only when its level is on.
package com.intellij.openapi.diagnostic

inline fun Logger.debug(lazyMessage: () -> String) {
  if (isDebugEnabled) debug(lazyMessage())
}

inline fun Logger.trace(lazyMessage: () -> String) {
  if (isTraceEnabled) trace(lazyMessage())
}
