// Stand-in for the IntelliJ Platform's com.intellij.openapi.diagnostic.Logger: writes to standard error.
package com.intellij.openapi.diagnostic

import java.time.LocalTime

/**
 * Prints to standard error, where the platform writes its log file, and info lines stay off by
 * default, which the platform logs.
 */
open class Logger(private val category: String) {
  open val isDebugEnabled: Boolean get() = debugEnabled
  open val isTraceEnabled: Boolean get() = false

  open fun debug(message: String?) { if (isDebugEnabled) log("DEBUG", message, null) }
  open fun debug(message: String?, t: Throwable?) { if (isDebugEnabled) log("DEBUG", message, t) }
  open fun debug(t: Throwable?) { if (isDebugEnabled) log("DEBUG", null, t) }
  /**
   * Trace output is always dropped here, with isTraceEnabled fixed at false.
   */
  open fun trace(message: String?) {}
  open fun trace(t: Throwable?) {}
  open fun info(message: String?) { if (infoEnabled) log("INFO", message, null) }
  open fun info(message: String?, t: Throwable?) { if (infoEnabled) log("INFO", message, t) }
  open fun info(t: Throwable?) { if (infoEnabled) log("INFO", null, t) }
  open fun warn(message: String?) = log("WARN", message, null)
  open fun warn(message: String?, t: Throwable?) = log("WARN", message, t)
  open fun warn(t: Throwable?) = log("WARN", null, t)
  open fun error(message: String?) = log("ERROR", message, null)
  open fun error(message: String?, t: Throwable?) = log("ERROR", message, t)
  open fun error(t: Throwable?) = log("ERROR", null, t)
  open fun error(message: String?, vararg details: String) = log("ERROR", (listOf(message) + details).joinToString("\n"), null)
  open fun error(message: String?, t: Throwable?, vararg details: String) = log("ERROR", (listOf(message) + details).joinToString("\n"), t)

  fun debug(message: String?, vararg details: Any?) = debug(message + details.joinToString(""))

  inline fun debug(lazyMessage: () -> String) {
    if (isDebugEnabled) debug(lazyMessage())
  }

  private fun log(level: String, message: String?, t: Throwable?) {
    System.err.println("${LocalTime.now()} $level [$category] ${message ?: t?.toString() ?: ""}")
    if (t != null && level != "DEBUG") t.printStackTrace()
  }

  companion object {
    /** Info lines show with -Dstandin.log.info=true, debug lines with -Dstandin.log.debug=true. */
    private val infoEnabled = System.getProperty("standin.log.info").toBoolean()
    private val debugEnabled = System.getProperty("standin.log.debug").toBoolean()

    @JvmStatic fun getInstance(category: String): Logger = Logger(category)

    @JvmStatic fun getInstance(cls: Class<*>): Logger = Logger("#" + cls.name)
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

@Suppress("unused")
inline fun <reified T : Any> T.thisLogger(): Logger = Logger.getInstance(T::class.java)
