// Stand-in for the IntelliJ Platform's PSI implementation: a plain parse of a file's text. Kotlin
// and Java files get their declarations (classes, objects, functions, properties, fields) with
// their ranges and nesting; every identifier is a leaf whose reference resolves by name, first in
// the enclosing declarations of the same file, then in the declarations of the project's files.
package com.intellij.psi.impl

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiNameIdentifierOwner
import com.intellij.psi.PsiReference

open class PlainPsiFile(override val project: Project, override val virtualFile: VirtualFile, override val text: String) : PsiFile {
  override val parent: PsiElement? get() = null
  override val textRange: TextRange get() = TextRange(0, text.length)
  override val viewProvider: FileViewProvider =
    object : FileViewProvider {
      override val document: Document? get() = FileDocumentManager.getInstance().getDocument(virtualFile)
      override val virtualFile: VirtualFile get() = this@PlainPsiFile.virtualFile
    }

  /** The package the file declares, or "". */
  val packageName: String = Regex("^\\s*package\\s+([\\w.]+)", RegexOption.MULTILINE).find(text)?.groupValues?.get(1).orEmpty()

  private val isCode = virtualFile.extension in setOf("kt", "kts", "java")
  private val comments: List<TextRange> = if (isCode) findComments(text) else emptyList()
  val declarations: List<PlainDeclaration>
  private val topLevel: List<PsiElement>

  init {
    val all = if (isCode) parseDeclarations() else emptyList()
    // Nest each declaration in the smallest one containing it.
    for (d in all) {
      d.owner = all.filter { it !== d && it.textRange.contains(d.textRange) }.minByOrNull { it.textRange.length }
    }
    declarations = all
    // Every word outside comments and strings becomes an identifier leaf with a reference,
    // keywords such as `fun` or `class` included, while the platform gives keywords their own
    // token types.
    val leaves =
      IDENTIFIER.findAll(text)
        .filter { m -> comments.none { it.containsOffset(m.range.first) } && !inString(m.range.first) }
        .map { m ->
          val range = TextRange(m.range.first, m.range.last + 1)
          val owner = all.filter { it.textRange.contains(range) }.minByOrNull { it.textRange.length }
          val decl = all.firstOrNull { it.nameRange == range }
          PlainIdentifier(this, owner, range, m.value, decl)
        }
        .toList()
    val commentElements = comments.map { range -> PlainComment(this, all.filter { it.textRange.contains(range) }.minByOrNull { it.textRange.length }, range) }
    for (d in all) {
      d.childList = (all.filter { it.owner === d } + leaves.filter { it.owner === d } + commentElements.filter { it.owner === d }).sortedBy { it.textRange.startOffset }
      d.nameIdentifier = leaves.firstOrNull { it.declaration === d }
    }
    topLevel = (all.filter { it.owner == null } + leaves.filter { it.owner == null } + commentElements.filter { it.owner == null }).sortedBy { it.textRange.startOffset }
  }

  override val children: Array<PsiElement> get() = topLevel.toTypedArray()

  override fun findElementAt(offset: Int): PsiElement? {
    var element: PsiElement = this
    while (true) {
      element = element.children.firstOrNull { it.textRange.containsOffset(offset) } ?: return element.takeIf { it !== this && it.children.isEmpty() }
      if (element.children.isEmpty()) return element
    }
  }

  /**
   * Two parses of the same file with the same text compare equal here, while the platform's PSI
   * files compare by identity.
   */
  override fun equals(other: Any?): Boolean = other is PlainPsiFile && other.virtualFile == virtualFile && other.text == text

  override fun hashCode(): Int = virtualFile.hashCode()

  override fun toString(): String = "PsiFile:${virtualFile.name}"

  private fun inString(offset: Int): Boolean {
    val lineStart = text.lastIndexOf('\n', offset - 1) + 1
    return text.substring(lineStart, offset).count { it == '"' } % 2 == 1
  }

  private fun parseDeclarations(): List<PlainDeclaration> {
    val result = mutableListOf<PlainDeclaration>()
    for (m in DECLARATION.findAll(text)) {
      if (comments.any { it.containsOffset(m.range.first) } || inString(m.range.first)) continue
      val keyword = m.groups["kw"]?.value
      val nameGroup = m.groups["name"] ?: m.groups["jname"] ?: continue
      val kind =
        when {
          // A local variable such as `int count = 0;` or `val x = 1` inside a body also matches
          // and becomes a FIELD declaration, while the platform makes it a local variable.
          keyword == null -> if (m.groups["jparen"] != null) PlainDeclaration.Kind.METHOD else PlainDeclaration.Kind.FIELD
          keyword == "fun" -> PlainDeclaration.Kind.METHOD
          keyword == "val" || keyword == "var" -> PlainDeclaration.Kind.FIELD
          keyword == "typealias" -> PlainDeclaration.Kind.TYPEALIAS
          else -> PlainDeclaration.Kind.CLASS
        }
      if (kind == PlainDeclaration.Kind.FIELD && keyword == null && m.groups["jtype"]?.value in JAVA_NON_TYPES) continue
      if (kind == PlainDeclaration.Kind.METHOD && keyword == null && m.groups["jtype"]?.value in JAVA_NON_TYPES) continue
      val start = m.range.first + (m.value.length - m.value.trimStart().length)
      val nameRange = TextRange(nameGroup.range.first, nameGroup.range.last + 1)
      result.add(newDeclaration(kind, keyword, nameGroup.value, nameRange, TextRange(start, declarationEnd(nameRange.endOffset))))
    }
    return result
  }

  /** A declaration found by the parse; a language's file makes its own kinds of declaration. */
  protected open fun newDeclaration(kind: PlainDeclaration.Kind, keyword: String?, name: String, nameRange: TextRange, range: TextRange): PlainDeclaration =
    PlainDeclaration(this, kind, name, nameRange, range)

  /** The end of a declaration: its matching closing brace if a body follows, else its line's end. */
  private fun declarationEnd(from: Int): Int {
    var depth = 0
    var i = from
    while (i < text.length) {
      when (text[i]) {
        '(', '<', '[' -> depth++
        ')', '>', ']' -> depth--
        '{' -> if (depth <= 0) return matchingBrace(i)
        ';' -> if (depth <= 0) return i + 1
        '=' -> if (depth <= 0 && text.getOrNull(i + 1) != '=' && text.getOrNull(i + 1) != '>') return statementEnd(i + 1)
        '\n' -> if (depth <= 0 && !nextLineContinues(i)) return i
      }
      i++
    }
    return text.length
  }

  private fun nextLineContinues(newline: Int): Boolean {
    val next = text.substring(newline + 1).trimStart(' ', '\t')
    return next.startsWith("{") || next.startsWith(":") || next.startsWith(".") || next.startsWith("where") ||
      next.startsWith("throws") || next.startsWith("extends") || next.startsWith("implements")
  }

  /** The end of an expression body or initializer: a balanced brace, or the end of the line. */
  private fun statementEnd(from: Int): Int {
    var depth = 0
    var i = from
    while (i < text.length) {
      when (text[i]) {
        '(', '{', '[' -> depth++
        ')', '}', ']' -> if (--depth < 0) return i
        ';' -> if (depth == 0) return i + 1
        '\n' -> if (depth == 0) return i
      }
      i++
    }
    return text.length
  }

  private fun matchingBrace(open: Int): Int {
    var depth = 0
    for (i in open until text.length) {
      if (comments.any { it.containsOffset(i) }) continue
      when (text[i]) {
        '{' -> depth++
        '}' -> if (--depth == 0) return i + 1
      }
    }
    return text.length
  }

  companion object {
    private val IDENTIFIER = Regex("[A-Za-z_$][A-Za-z0-9_$]*")
    private val JAVA_NON_TYPES = setOf("return", "new", "else", "throw", "case", "package", "import", "if", "while", "for", "switch", "catch", "synchronized")
    private val DECLARATION =
      Regex(
        "(?m)^[ \\t]*(?:(?:public|private|protected|internal|open|abstract|sealed|data|inline|value|enum|annotation|companion|override|suspend|operator|infix|tailrec|const|lateinit|static|final|default|native|transient|volatile|inner|external|@\\w+(?:\\([^)]*\\))?)\\s+)*" +
          "(?:(?<kw>class|interface|object|fun|val|var|typealias|record|enum)\\s+(?:<[^>]*>\\s*)?(?:[\\w.]+\\.)?(?<name>[A-Za-z_]\\w*)" +
          "|(?<jtype>[A-Za-z_][\\w.]*(?:<[^;{}()]*>)?(?:\\[\\])*)\\s+(?<jname>[A-Za-z_]\\w*)\\s*(?:(?<jparen>\\()|=|;))"
      )

    private fun findComments(text: String): List<TextRange> =
      Regex("//[^\n]*|/\\*[\\s\\S]*?\\*/").findAll(text).map { TextRange(it.range.first, it.range.last + 1) }.toList()

    /** The PSI file of [file]: a Kotlin file (org.jetbrains.kotlin.psi.KtFile) for .kt/.kts, an XML file for .xml, else a plain one. */
    fun create(project: Project, file: VirtualFile, text: String): PlainPsiFile =
      when (file.extension) {
        "kt", "kts" -> org.jetbrains.kotlin.psi.KtFile(project, file, text)
        "xml" -> PlainXmlFile(project, file, text)
        "java" -> PlainJavaFile(project, file, text)
        else -> PlainPsiFile(project, file, text)
      }

    /** The file's text as the editor has it, or as saved. */
    fun currentText(file: VirtualFile): String =
      FileDocumentManager.getInstance().getCachedDocument(file)?.text ?: VfsUtilCore.loadText(file)

    /** The declarations named [name] in the project's Kotlin and Java files. */
    fun findDeclarations(project: Project, name: String): List<PlainDeclaration> {
      val result = mutableListOf<PlainDeclaration>()
      ProjectFileIndex.getInstance(project).iterateContent { file ->
        if (!file.isDirectory && file.extension in setOf("kt", "kts", "java")) {
          val psi = PsiManager.getInstance(project).findFile(file) as? PlainPsiFile
          psi?.declarations?.filterTo(result) { it.name == name }
        }
        true
      }
      return result
    }
  }
}

/** A declaration found by the plain parse; navigating opens its file at its name. */
open class PlainDeclaration(
  private val file: PlainPsiFile,
  val kind: Kind,
  override val name: String,
  val nameRange: TextRange,
  override val textRange: TextRange,
) : PsiNameIdentifierOwner, Navigatable {
  enum class Kind { CLASS, METHOD, FIELD, TYPEALIAS }

  internal var owner: PlainDeclaration? = null
  internal var childList: List<PsiElement> = emptyList()
  override var nameIdentifier: PsiElement? = null
    internal set

  override val project: Project get() = file.project
  override val containingFile: PsiFile get() = file
  override val parent: PsiElement get() = owner ?: file
  override val children: Array<PsiElement> get() = childList.toTypedArray()
  override val text: String get() = file.text.substring(textRange.startOffset, textRange.endOffset)
  override val textOffset: Int get() = nameRange.startOffset

  /** Outer declarations, outermost first. */
  val containers: List<PlainDeclaration> get() = generateSequence(owner) { it.owner }.toList().reversed()

  /** `pkg.Outer.Inner` for classes, `pkg.Outer#member` for members. */
  val qualifiedName: String
    get() {
      val classes = containers.filter { it.kind == Kind.CLASS }.map { it.name }
      val prefix = (listOf(file.packageName).filter { it.isNotEmpty() } + classes).joinToString(".")
      return when {
        prefix.isEmpty() -> name
        kind == Kind.CLASS || kind == Kind.TYPEALIAS || classes.isEmpty() -> "$prefix.$name"
        else -> "$prefix#$name"
      }
    }

  override fun canNavigate(): Boolean = file.virtualFile.isValid

  override fun navigate(requestFocus: Boolean) = OpenFileDescriptor(project, file.virtualFile, textOffset).navigate(requestFocus)

  override fun toString(): String = "${kind.name.lowercase()} $name"
}

/** An identifier; a reference unless it names a declaration. */
class PlainIdentifier(
  private val file: PlainPsiFile,
  internal val owner: PlainDeclaration?,
  override val textRange: TextRange,
  override val text: String,
  val declaration: PlainDeclaration?,
) : PsiElement {
  override val project: Project get() = file.project
  override val containingFile: PsiFile get() = file
  override val parent: PsiElement get() = owner ?: file
  override val children: Array<PsiElement> get() = emptyArray()

  override val reference: PsiReference?
    get() = if (declaration != null) null else PlainReference(this)

  override fun equals(other: Any?): Boolean = other is PlainIdentifier && other.file == file && other.textRange == textRange

  override fun hashCode(): Int = textRange.hashCode()

  override fun toString(): String = "identifier $text"
}

/** A comment. */
class PlainComment(private val file: PlainPsiFile, internal val owner: PlainDeclaration?, override val textRange: TextRange) : PsiComment {
  override val project: Project get() = file.project
  override val containingFile: PsiFile get() = file
  override val parent: PsiElement get() = owner ?: file
  override val children: Array<PsiElement> get() = emptyArray()
  override val text: String get() = file.text.substring(textRange.startOffset, textRange.endOffset)
}

/** Resolves an identifier by name: enclosing declarations and their members first, then the project. */
class PlainReference(override val element: PlainIdentifier) : PsiReference {
  override val rangeInElement: TextRange get() = TextRange(0, element.textLength)
  override val canonicalText: String get() = element.text

  /**
   * Resolution goes by name alone, ignoring imports, types, overloads and visibility, and the
   * first match wins, while the platform resolves by each language's rules.
   */
  override fun resolve(): PsiElement? {
    val file = element.containingFile as PlainPsiFile
    var scope: PlainDeclaration? = element.owner
    while (scope != null) {
      if (scope.name == element.text) return scope
      file.declarations.firstOrNull { it.owner === scope && it.name == element.text }?.let { return it }
      scope = scope.containers.lastOrNull()
    }
    file.declarations.firstOrNull { it.name == element.text && it.owner == null }?.let { return it }
    // The fallback parses every Kotlin and Java file in the project content, or reuses its cached
    // parse, on each call.
    return PlainPsiFile.findDeclarations(element.project, element.text).firstOrNull()
  }
}
