// Stands in for the IntelliJ Platform's com.intellij.execution.testframework.sm.runner.SMTRunnerEventsListener: test results as a run reports them.
package com.intellij.execution.testframework.sm.runner

import com.intellij.util.messages.Topic

interface SMTRunnerEventsListener {
  fun onTestFinished(test: SMTestProxy) {}

  fun onTestFailed(test: SMTestProxy) {}

  companion object {
    @JvmField val TEST_STATUS = Topic("test status", SMTRunnerEventsListener::class.java)
  }
}
