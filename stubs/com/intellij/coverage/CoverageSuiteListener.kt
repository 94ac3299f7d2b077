// Stands in for the IntelliJ Platform's com.intellij.coverage.CoverageSuiteListener: told when a run's coverage data is ready.
package com.intellij.coverage

interface CoverageSuiteListener {
  fun coverageDataCalculated(bundle: CoverageSuitesBundle) {}
}
