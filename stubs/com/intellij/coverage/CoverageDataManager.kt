// Stands in for the IntelliJ Platform's com.intellij.coverage.CoverageDataManager (a project service): hands runs' coverage to its listeners.
package com.intellij.coverage

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

@Service(Service.Level.PROJECT)
class CoverageDataManager {
  private val listeners = CopyOnWriteArrayList<CoverageSuiteListener>()

  fun addSuiteListener(listener: CoverageSuiteListener, parentDisposable: Disposable) {
    listeners += listener
    Disposer.register(parentDisposable) { listeners -= listener }
  }

  /** Tells the listeners that [bundle]'s data is ready (the stand-in runner calls it when a covered run ends). */
  fun coverageDataCalculated(bundle: CoverageSuitesBundle) = listeners.forEach { it.coverageDataCalculated(bundle) }

  companion object {
    @JvmStatic fun getInstance(project: Project): CoverageDataManager = project.service()
  }
}
