// Stands in for the IntelliJ Platform's com.intellij.execution.ExecutionManager: here only its message-bus topic.
package com.intellij.execution

import com.intellij.util.messages.Topic

class ExecutionManager private constructor() {
  companion object {
    @JvmField val EXECUTION_TOPIC = Topic("configuration executed", ExecutionListener::class.java)
  }
}
