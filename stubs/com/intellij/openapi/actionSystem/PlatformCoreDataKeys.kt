// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.PlatformCoreDataKeys.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.fileEditor.FileEditor
import java.awt.Component

open class PlatformCoreDataKeys : CommonDataKeys() {
  companion object {
    @JvmField val CONTEXT_COMPONENT: DataKey<Component> = DataKey.create("contextComponent")
    @JvmField val FILE_EDITOR: DataKey<FileEditor> = DataKey.create("fileEditor")
    @JvmField val SELECTED_ITEM: DataKey<Any> = DataKey.create("selectedItem")
  }
}
