// Stand-in for the IntelliJ Platform's com.intellij.openapi.options.ShowSettingsUtil: opens the Settings dialog
// (standin.ide.SettingsDialog) on a page.
package com.intellij.openapi.options

import com.intellij.openapi.components.Service
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import java.util.function.Consumer

@Service(Service.Level.APP)
class ShowSettingsUtil {
  fun showSettingsDialog(project: Project?, nameToSelect: String?) {
    standin.ide.SettingsDialog.show(project, nameToSelect, null)
  }

  fun <T : Configurable> showSettingsDialog(project: Project?, configurableClass: Class<T>) = showSettingsDialog(project, configurableClass, null)

  fun <T : Configurable> showSettingsDialog(project: Project?, configurableClass: Class<T>, additionalConfiguration: Consumer<in T>?) {
    standin.ide.SettingsDialog.show(project, null) { c ->
      if (configurableClass.isInstance(c)) {
        additionalConfiguration?.accept(configurableClass.cast(c))
        true
      } else false
    }
  }

  companion object {
    @JvmStatic fun getInstance(): ShowSettingsUtil = ApplicationManager.getApplication().getService(ShowSettingsUtil::class.java)
  }
}
