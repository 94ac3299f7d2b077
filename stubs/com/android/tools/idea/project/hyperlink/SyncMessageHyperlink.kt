// Stands in for the Android plug-in's SyncMessageHyperlink: a link in a sync message that runs an
// action on the project when clicked.
package com.android.tools.idea.project.hyperlink

import com.intellij.openapi.project.Project

abstract class SyncMessageHyperlink(val url: String, val text: String) {
  abstract fun execute(project: Project)
}
