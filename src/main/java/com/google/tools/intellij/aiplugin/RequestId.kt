package com.google.tools.intellij.aiplugin

import java.util.UUID

/** Ids of the requests sent to the code-assist server. */
object RequestId {
  fun create(): String = UUID.randomUUID().toString()
}
