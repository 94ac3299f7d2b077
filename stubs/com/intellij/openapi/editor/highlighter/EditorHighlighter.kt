// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.highlighter.EditorHighlighter: what
// colours an editor's text, here the file type's syntax highlighter (null: plain text). The stand-in's
// editor (a text area) keeps it but draws no token colours.
package com.intellij.openapi.editor.highlighter

import com.intellij.openapi.fileTypes.SyntaxHighlighter

class EditorHighlighter(val syntaxHighlighter: SyntaxHighlighter?)
