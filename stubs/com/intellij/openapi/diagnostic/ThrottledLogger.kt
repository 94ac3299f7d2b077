// Stand-in for the IntelliJ Platform's com.intellij.openapi.diagnostic.ThrottledLogger: the same
// message logs at most once per [throttleMillis].
package com.intellij.openapi.diagnostic

import java.util.concurrent.ConcurrentHashMap

class ThrottledLogger(private val logger: Logger, private val throttleMillis: Long) {
  private val lastLogged = ConcurrentHashMap<String, Long>()

  private fun due(message: String?): Boolean {
    val now = System.currentTimeMillis()
    val key = message.orEmpty()
    val last = lastLogged[key]
    if (last != null && now - last < throttleMillis) return false
    lastLogged[key] = now
    return true
  }

  fun wrappedLogger(): Logger = logger

  fun debug(message: String?, t: Throwable? = null) { if (due(message)) logger.debug(message, t) }

  fun info(message: String?, t: Throwable? = null) { if (due(message)) logger.info(message, t) }

  fun warn(message: String?, t: Throwable? = null) { if (due(message)) logger.warn(message, t) }

  fun error(message: String?, t: Throwable? = null) { if (due(message)) logger.error(message, t) }
}
