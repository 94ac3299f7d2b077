// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiElement. The stand-in PSI is plain:
// files, the Kotlin/Java declarations a plain parse finds in them, and identifier leaves whose
// references resolve by name (com.intellij.psi.impl.PlainPsiFile).
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange

interface PsiElement {
  val project: Project
  val containingFile: PsiFile?
  val parent: PsiElement?
  val children: Array<PsiElement>
  val textRange: TextRange

  fun accept(visitor: PsiElementVisitor) = visitor.visitElement(this)
  val text: String
  val textOffset: Int get() = textRange.startOffset
  val textLength: Int get() = textRange.length
  val startOffsetInParent: Int get() = textRange.startOffset - (parent?.textRange?.startOffset ?: 0)
  val firstChild: PsiElement? get() = children.firstOrNull()
  val lastChild: PsiElement? get() = children.lastOrNull()
  val navigationElement: PsiElement get() = this
  val isValid: Boolean get() = true
  val isPhysical: Boolean get() = true
  val reference: PsiReference? get() = null
  val references: Array<PsiReference> get() = listOfNotNull(reference).toTypedArray()

  /** The reference at [offsetInElement] in this element or its descendants. */
  fun findReferenceAt(offsetInElement: Int): PsiReference? {
    val absolute = textRange.startOffset + offsetInElement
    reference?.let { if (textRange.containsOffset(absolute)) return it }
    val child = children.firstOrNull { it.textRange.containsOffset(absolute) } ?: return null
    return child.findReferenceAt(absolute - child.textRange.startOffset)
  }

  fun textMatches(text: CharSequence): Boolean = this.text == text.toString()

  /** The language of the element's file, by its extension. */
  val language: com.intellij.lang.Language
    get() {
      val extension = containingFile?.virtualFile?.extension?.lowercase()
      val (id, ext) = LANGUAGES[extension] ?: return com.intellij.openapi.fileTypes.PlainTextLanguage.INSTANCE
      return com.intellij.lang.Language.findLanguageByID(id) ?: com.intellij.lang.Language(id, ext)
    }

  /** The icon of this element; the plain stand-in PSI draws none of its own. */
  fun getIcon(flags: Int): javax.swing.Icon? = null
}

/** Language ids (as the platform names them) and default extensions, by file extension. */
private val LANGUAGES =
  mapOf(
    "kt" to ("kotlin" to "kt"),
    "kts" to ("kotlin" to "kt"),
    "java" to ("JAVA" to "java"),
    "xml" to ("XML" to "xml"),
    "groovy" to ("Groovy" to "groovy"),
    "gradle" to ("Groovy" to "groovy"),
    "json" to ("JSON" to "json"),
    "toml" to ("TOML" to "toml"),
    "properties" to ("Properties" to "properties"),
  )
