// Stand-in for the IntelliJ Platform's com.intellij.openapi.wm.impl.status.widget.StatusBarWidgetsManager: asks the
// window's status bar to check a widget factory again (available or not).
package com.intellij.openapi.wm.impl.status.widget

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBarWidgetFactory

@Service(Service.Level.PROJECT)
class StatusBarWidgetsManager(private val project: Project) {
  fun updateWidget(factoryExtension: Class<out StatusBarWidgetFactory>) {
    standin.ide.StatusInfo.statusBar(project)?.let { (it as? standin.ide.IdeWindow)?.refreshWidgetFactory(factoryExtension) }
  }

  fun updateWidget(factory: StatusBarWidgetFactory) = updateWidget(factory.javaClass)
}
