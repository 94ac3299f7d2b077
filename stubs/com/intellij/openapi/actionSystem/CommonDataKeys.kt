// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.CommonDataKeys.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

open class CommonDataKeys {
  companion object {
    @JvmField val PROJECT: DataKey<Project> = DataKey.create("project")
    @JvmField val EDITOR: DataKey<Editor> = DataKey.create("editor")
    @JvmField val HOST_EDITOR: DataKey<Editor> = DataKey.create("host.editor")
    @JvmField val EDITOR_EVEN_IF_INACTIVE: DataKey<Editor> = DataKey.create("editor.even.if.inactive")
    @JvmField val VIRTUAL_FILE: DataKey<VirtualFile> = DataKey.create("virtualFile")
    @JvmField val VIRTUAL_FILE_ARRAY: DataKey<Array<VirtualFile>> = DataKey.create("virtualFileArray")
  }
}
