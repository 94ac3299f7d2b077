package com.android.studio.ml.bot.parse

import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.forVirtualFile
import com.intellij.testFramework.LightVirtualFile

/**
 * The type of a tool's answer [status]: a diff when it reads as one, else the type of the file the call
 * named (argument `path`, `file`, `filePath` or `absolutePath`); null when nothing tells.
 */
fun guessToolResponseMimeType(status: String, toolName: String, args: Map<String, Any?>): MimeType? {
  val text = status.trimStart()
  if (text.startsWith("diff --git") || text.startsWith("--- ") || text.startsWith("@@ ")) return MimeType.DIFF
  val path = listOf("path", "file", "filePath", "absolutePath").firstNotNullOfOrNull { args[it] as? String } ?: return null
  return MimeType.forVirtualFile(null, LightVirtualFile(path.substringAfterLast('/')))
}
