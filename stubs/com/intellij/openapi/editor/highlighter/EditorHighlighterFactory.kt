// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.highlighter.EditorHighlighterFactory:
// an editor highlighter for a file type, from SyntaxHighlighterFactory.
package com.intellij.openapi.editor.highlighter

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory
import com.intellij.openapi.project.Project

class EditorHighlighterFactory {
  fun createEditorHighlighter(project: Project?, fileType: FileType): EditorHighlighter =
    EditorHighlighter(SyntaxHighlighterFactory.getSyntaxHighlighter(fileType, project, null))

  companion object {
    private val instance = EditorHighlighterFactory()

    @JvmStatic fun getInstance(): EditorHighlighterFactory = instance
  }
}
