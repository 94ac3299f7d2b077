// Stand-in for the IntelliJ Platform's com.intellij.ide.DataManager: the data context of the focused place
// (the stand-in IDE's window provides it through standin.ide.DataContexts).
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.resolvedPromise
import java.awt.Component

@Service(Service.Level.APP)
class DataManager {
  fun getDataContext(): DataContext = standin.ide.DataContexts.current(null)

  fun getDataContext(component: Component?): DataContext = standin.ide.DataContexts.current(component)

  val dataContextFromFocusAsync: Promise<DataContext> get() = resolvedPromise(getDataContext())

  companion object {
    @JvmStatic fun getInstance(): DataManager = ApplicationManager.getApplication().getService(DataManager::class.java)
  }
}
