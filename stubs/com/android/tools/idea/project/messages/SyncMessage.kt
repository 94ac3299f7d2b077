// Stands in for the Android plug-in's SyncMessage: a message shown after a project sync, with the
// file position it refers to.
package com.android.tools.idea.project.messages

import com.intellij.openapi.vfs.VirtualFile

enum class MessageType {
  INFO,
  WARNING,
  ERROR,
}

class PositionInFile(val file: VirtualFile, val line: Int = -1, val column: Int = -1)

class SyncMessage(val group: String, val type: MessageType, val position: PositionInFile?, vararg textLines: String) {
  val text: String = textLines.joinToString("\n")
}
