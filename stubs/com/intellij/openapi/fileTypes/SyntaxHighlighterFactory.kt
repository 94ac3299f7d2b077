// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileTypes.SyntaxHighlighterFactory: for
// code files, a plain lexer of C-like languages (Kotlin, Java, Groovy, JavaScript...): keywords,
// strings, numbers, line and block comments, annotations; coloured with the default language keys.
// Plain text has none.
package com.intellij.openapi.fileTypes

import com.intellij.lexer.Lexer
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.tree.IElementType
import java.awt.Color
import java.awt.Font

object SyntaxHighlighterFactory {
  private val codeExtensions = setOf("kt", "kts", "java", "groovy", "gradle", "js", "ts", "c", "cc", "cpp", "h", "swift", "scala", "dart", "go", "rs", "cs")

  /**
   * The highlighter is chosen only by extension (the file's, else the type's default extension)
   * and the project is ignored, while the platform asks the highlighter factories registered for
   * the file type or its language.
   */
  @JvmStatic fun getSyntaxHighlighter(fileType: FileType, project: Project?, file: VirtualFile?): SyntaxHighlighter? {
    val extension = file?.extension?.lowercase() ?: fileType.defaultExtension.lowercase()
    return if (extension in codeExtensions) PlainCodeHighlighter else null
  }

  private val KEYWORD = IElementType("KEYWORD")
  private val STRING = IElementType("STRING")
  private val NUMBER = IElementType("NUMBER")
  private val COMMENT = IElementType("COMMENT")
  private val ANNOTATION = IElementType("ANNOTATION")
  private val OTHER = IElementType("OTHER")

  private val keywords = setOf(
    "package", "import", "class", "interface", "object", "fun", "val", "var", "if", "else", "when", "for", "while", "do", "return",
    "break", "continue", "true", "false", "null", "this", "super", "is", "in", "as", "try", "catch", "finally", "throw", "public",
    "private", "protected", "internal", "override", "open", "abstract", "final", "data", "sealed", "enum", "companion", "static",
    "void", "int", "long", "boolean", "double", "float", "char", "byte", "short", "new", "extends", "implements", "const", "suspend",
    "let", "function", "def", "switch", "case", "default", "struct", "typealias", "inline", "lateinit", "by", "init", "constructor",
  )

  private val keys = mapOf(
    KEYWORD to TextAttributesKey.createTextAttributesKey("DEFAULT_KEYWORD", TextAttributes(foregroundColor = Color(0x0033B3), fontType = Font.BOLD)),
    STRING to TextAttributesKey.createTextAttributesKey("DEFAULT_STRING", TextAttributes(foregroundColor = Color(0x067D17))),
    NUMBER to TextAttributesKey.createTextAttributesKey("DEFAULT_NUMBER", TextAttributes(foregroundColor = Color(0x1750EB))),
    COMMENT to TextAttributesKey.createTextAttributesKey("DEFAULT_LINE_COMMENT", TextAttributes(foregroundColor = Color(0x8C8C8C), fontType = Font.ITALIC)),
    ANNOTATION to TextAttributesKey.createTextAttributesKey("DEFAULT_METADATA", TextAttributes(foregroundColor = Color(0x9E880D))),
  )

  private object PlainCodeHighlighter : SyntaxHighlighter {
    override val highlightingLexer: Lexer get() = PlainCodeLexer()

    override fun getTokenHighlights(tokenType: IElementType?): Array<TextAttributesKey> = listOfNotNull(keys[tokenType]).toTypedArray()
  }

  private class PlainCodeLexer : Lexer {
    private var text: CharSequence = ""
    override var tokenType: IElementType? = null
    override var tokenStart: Int = 0
    override var tokenEnd: Int = 0

    override fun start(buffer: CharSequence) {
      text = buffer
      tokenEnd = 0
      advance()
    }

    override fun advance() {
      tokenStart = tokenEnd
      if (tokenStart >= text.length) {
        tokenType = null
        return
      }
      var i = tokenStart
      val c = text[i]
      fun at(s: String) = text.startsWith(s, i)
      tokenType =
        when {
          at("//") || at("#!") -> { while (i < text.length && text[i] != '\n') i++; COMMENT }
          at("/*") -> { val end = text.indexOf("*/", i + 2); i = if (end < 0) text.length else end + 2; COMMENT }
          c == '"' || c == '\'' -> {
            i++
            while (i < text.length && text[i] != c && text[i] != '\n') { if (text[i] == '\\') i++; i++ }
            if (i < text.length && text[i] == c) i++
            STRING
          }
          c.isDigit() -> { while (i < text.length && (text[i].isLetterOrDigit() || text[i] == '.' || text[i] == '_')) i++; NUMBER }
          c == '@' && i + 1 < text.length && text[i + 1].isJavaIdentifierStart() -> { i++; while (i < text.length && text[i].isJavaIdentifierPart()) i++; ANNOTATION }
          c.isJavaIdentifierStart() -> {
            while (i < text.length && text[i].isJavaIdentifierPart()) i++
            if (text.substring(tokenStart, i) in keywords) KEYWORD else OTHER
          }
          else -> { i++; OTHER }
        }
      tokenEnd = i.coerceAtMost(text.length)
    }
  }
}
