// Stands in for the Android plug-in's LoggerWithFixedInfo: a logger that writes through another
// one, each message prefixed with fixed key/value pairs, e.g. "[file=a.xml] message".
package com.android.tools.idea.log

import com.intellij.openapi.diagnostic.Logger

class LoggerWithFixedInfo(private val delegate: Logger, information: Map<String, String>) : Logger("LoggerWithFixedInfo") {
  private val prefix = information.entries.joinToString(", ", "[", "] ") { "${it.key}=${it.value}" }

  private fun p(message: String?) = prefix + (message ?: "")

  override val isDebugEnabled: Boolean get() = delegate.isDebugEnabled
  override val isTraceEnabled: Boolean get() = delegate.isTraceEnabled

  override fun debug(message: String?) = delegate.debug(p(message))
  override fun debug(message: String?, t: Throwable?) = delegate.debug(p(message), t)
  override fun debug(t: Throwable?) = delegate.debug(p(null), t)
  override fun trace(message: String?) = delegate.trace(p(message))
  override fun trace(t: Throwable?) = delegate.trace(t)
  override fun info(message: String?) = delegate.info(p(message))
  override fun info(message: String?, t: Throwable?) = delegate.info(p(message), t)
  override fun info(t: Throwable?) = delegate.info(p(null), t)
  override fun warn(message: String?) = delegate.warn(p(message))
  override fun warn(message: String?, t: Throwable?) = delegate.warn(p(message), t)
  override fun warn(t: Throwable?) = delegate.warn(p(null), t)
  override fun error(message: String?) = delegate.error(p(message))
  override fun error(message: String?, t: Throwable?) = delegate.error(p(message), t)
  override fun error(t: Throwable?) = delegate.error(p(null), t)
  override fun error(message: String?, vararg details: String) = delegate.error(p(message), *details)
  override fun error(message: String?, t: Throwable?, vararg details: String) = delegate.error(p(message), t, *details)
}
