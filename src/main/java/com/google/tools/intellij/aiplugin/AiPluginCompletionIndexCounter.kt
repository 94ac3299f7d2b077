package com.google.tools.intellij.aiplugin

import com.intellij.openapi.components.Service
import java.util.concurrent.atomic.AtomicInteger

/** Counts the completions (transforms included) asked for in this IDE session. */
@Service(Service.Level.APP)
class AiPluginCompletionIndexCounter {
  private val counter = AtomicInteger()

  fun incrementAndGet(): Int = counter.incrementAndGet()
}
