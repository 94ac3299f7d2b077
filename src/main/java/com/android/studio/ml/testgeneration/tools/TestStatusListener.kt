/*
 * Builds a running TestSummary in a shared atomic reference. Each passed test adds a PASSED line
 * and one success; each failed test adds a FAILED line with its message and one failure.
 */
package com.android.studio.ml.testgeneration.tools

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.testframework.sm.runner.SMTRunnerEventsListener
import com.intellij.execution.testframework.sm.runner.SMTestProxy
import java.util.concurrent.atomic.AtomicReference

/** Counts the test results of the run once its process has started, into [testSummaryRef]. */
class TestStatusListener(
  private val processHandlerRef: AtomicReference<ProcessHandler?>,
  private val testSummaryRef: AtomicReference<TestSummary?>,
) : SMTRunnerEventsListener {
  override fun onTestFinished(test: SMTestProxy) {
    // Only passed tests are counted here; failures are counted in onTestFailed.
    if (test.isPassed) record("PASSED: ${test.name}", passed = true)
  }

  override fun onTestFailed(test: SMTestProxy) = record("FAILED: ${test.name}: ${test.errorMessage.orEmpty()}", passed = false)

  private fun record(line: String, passed: Boolean) {
    // Results that arrive before the process handler is set are dropped.
    if (processHandlerRef.get() == null) return
    testSummaryRef.updateAndGet { old ->
      val s = old ?: TestSummary("", 0, 0)
      // For example, starting from ("", 1, 0), a failure gives one success, one failure and output
      // that ends with the FAILED line.
      TestSummary(s.output + line + "\n", s.successCount + if (passed) 1 else 0, s.failureCount + if (passed) 0 else 1)
    }
  }
}
