/*
 * Passes the coverage bundle of one run configuration to the executor in a coroutine of the
 * handler scope, together with the test summary recorded so far.
 */
package com.android.studio.ml.testgeneration.tools

import com.intellij.coverage.CoverageSuiteListener
import com.intellij.coverage.CoverageSuitesBundle
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Hands the coverage of the run of [expectedRunConfiguration] (and no other) to [executor]. */
class CoverageListener(
  private val expectedRunConfiguration: RunConfiguration,
  private val handlerScope: CoroutineScope,
  private val testSummaryRef: AtomicReference<TestSummary?>,
  private val executor: RunTestWithCoverageExecutor,
  private val sourceVirtualFile: VirtualFile,
) : CoverageSuiteListener {
  override fun coverageDataCalculated(bundle: CoverageSuitesBundle) {
    // This checks identity, so the bundle of a different run is ignored even if its configuration
    // is equal.
    if (bundle.runConfiguration !== expectedRunConfiguration) return
    handlerScope.launch {
      // The summary is read only when coverage arrives. With nothing recorded by then, a
      // placeholder with zero counts is sent.
      executor.processCoverageBundle(bundle, sourceVirtualFile, testSummaryRef.get() ?: TestSummary("No test results found.", 0, 0))
    }
  }
}
