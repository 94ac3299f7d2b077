// Stands in for the Android plug-in's LayoutFileType: the kind of files that are layout
// resources (XML files in a res/layout or res/layout-* folder).
package com.android.tools.idea.uibuilder.type

import com.android.resources.ResourceFolderType
import com.intellij.psi.xml.XmlFile

object LayoutFileType {
  @JvmStatic
  fun isResourceTypeOf(file: XmlFile): Boolean {
    val folder = file.virtualFile.parent ?: return false
    return ResourceFolderType.getFolderType(folder.name) == ResourceFolderType.LAYOUT && folder.parent?.name?.startsWith("res") == true
  }
}
