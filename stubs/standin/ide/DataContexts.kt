// The stand-in IDE's data contexts: what an action sees (project, editor, file), from the window's current state.
package standin.ide

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import java.awt.Component

object DataContexts {
  /** The project actions act on: the last one opened. */
  fun currentProject(): Project? = ProjectManager.getInstance().openProjects.lastOrNull()

  fun current(component: Component?): DataContext = forProject(currentProject(), component)

  fun forProject(project: Project?, component: Component? = null): DataContext = DataContext { id ->
    // Components holding the place (a DataProvider up the parent chain) answer first.
    generateSequence(component) { it.parent }.filterIsInstance<com.intellij.openapi.actionSystem.DataProvider>()
      .firstNotNullOfOrNull { it.getData(id) }?.let { return@DataContext it }
    val editors = project?.let { FileEditorManager.getInstance(it) }
    when (id) {
      CommonDataKeys.PROJECT.name -> project
      CommonDataKeys.EDITOR.name, CommonDataKeys.HOST_EDITOR.name, CommonDataKeys.EDITOR_EVEN_IF_INACTIVE.name -> editors?.selectedTextEditor
      CommonDataKeys.VIRTUAL_FILE.name -> editors?.selectedFiles?.firstOrNull()
      CommonDataKeys.VIRTUAL_FILE_ARRAY.name -> editors?.selectedFiles
      PlatformCoreDataKeys.FILE_EDITOR.name -> editors?.selectedEditor
      PlatformCoreDataKeys.CONTEXT_COMPONENT.name -> component ?: editors?.selectedTextEditor?.contentComponent
      com.intellij.openapi.options.ex.Settings.KEY.name -> SettingsDialog.settingsFor(component)
      else -> null
    }
  }
}
