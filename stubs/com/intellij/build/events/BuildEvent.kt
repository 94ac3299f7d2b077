// Stand-in for the IntelliJ Platform's build events (com.intellij.build.events BuildEvent,
// MessageEvent, FileMessageEvent, FilePosition): what a build tool reports while it runs.
package com.intellij.build.events

import java.io.File

interface BuildEvent {
  val id: Any
  val message: String
  val description: String?

  fun getParentId(): Any?
}

interface MessageEvent : BuildEvent {
  enum class Kind {
    ERROR,
    WARNING,
    INFO,
    STATISTICS,
    SIMPLE,
  }

  fun getKind(): Kind
}

class FilePosition(val file: File?, val startLine: Int = 0, val startColumn: Int = 0)

interface FileMessageEvent : MessageEvent {
  val filePosition: FilePosition
}
