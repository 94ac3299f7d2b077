// The stand-in IDE's own implementations of platform services whose API class is abstract (interface name to
// implementation name, per level). Concrete platform stand-ins are @Service classes and need no entry.
package standin.ide

import com.intellij.openapi.components.Service

object PlatformServices {
  private val app = mapOf(
    "com.intellij.openapi.project.ProjectManager" to "standin.ide.ProjectManagerImpl",
    "com.intellij.openapi.fileEditor.FileDocumentManager" to "standin.ide.FileDocumentManagerImpl",
    "com.intellij.openapi.editor.EditorFactory" to "standin.ide.EditorFactoryImpl",
    "com.intellij.openapi.actionSystem.ActionManager" to "standin.ide.ActionManagerImpl",
  )
  private val project = mapOf(
    "com.intellij.openapi.fileEditor.FileEditorManager" to "com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl",
    "com.intellij.openapi.wm.ToolWindowManager" to "standin.ide.ToolWindowManagerImpl",
  )

  fun implementation(serviceClass: Class<*>, level: Service.Level): String? =
    (if (level == Service.Level.APP) app else project)[serviceClass.name]
}
