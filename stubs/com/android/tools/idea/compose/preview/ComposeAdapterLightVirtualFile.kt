// Stands in for the Android plug-in's ComposeAdapterLightVirtualFile: the in-memory layout file a
// preview is rendered from, tied to the source file it comes from.
package com.android.tools.idea.compose.preview

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile

class ComposeAdapterLightVirtualFile(name: String, content: String, val originFile: VirtualFile) : LightVirtualFile(name, content) {
  init {
    originalFile = originFile
  }
}
