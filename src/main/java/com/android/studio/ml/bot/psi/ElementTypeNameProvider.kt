/*
 * Names the kind of a PSI element in words. getInstance picks a per-language provider by MIME
 * type: Kotlin for KOTLIN, Java for JAVA and Generic for every other type. The Kotlin and Java
 * providers match the element's concrete PSI type and pass anything else to Generic. Whether
 * something is an interface or an extension is read from the element's source text, not from its
 * structure.
 */
package com.android.studio.ml.bot.psi

import com.android.tools.idea.studiobot.MimeType
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.PlainDeclaration
import org.jetbrains.kotlin.psi.KtClass
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtObjectDeclaration
import org.jetbrains.kotlin.psi.KtProperty

/** Names the kind of a code element in words ("function", "class"...), per language. */
abstract class ElementTypeNameProvider {
  abstract fun getElementTypeName(element: PsiElement): String

  private object Kotlin : ElementTypeNameProvider() {
    override fun getElementTypeName(element: PsiElement): String =
      when (element) {
        is KtNamedFunction -> if (isExtension(element)) "extension function" else "function"
        is KtClass -> if (Regex("""\binterface\s""").containsMatchIn(header(element))) "interface" else "class"
        is KtObjectDeclaration -> "object"
        is KtProperty -> "property"
        else -> Generic.getElementTypeName(element)
      }

    /**
     * Source text up to the first brace, then up to the first parenthesis. For example, "fun <T>
     * List<T>.first(x: T) {...}" gives "fun <T> List<T>.first".
     */
    private fun header(element: PsiElement) = element.text.substringBefore('{').substringBefore('(')

    /** `fun <T> List<T>.name(...)`: a receiver type stands between `fun` and the name. */
    private fun isExtension(element: KtNamedFunction): Boolean {
      // With that header: after "fun " comes "<T> List<T>.first", and cutting before the name
      // "first" leaves "<T> List<T>.". A function with no name counts as no extension.
      val beforeName = header(element).substringAfter("fun ").substringBefore(element.name ?: return false)
      // Removing the type-argument brackets turns "<T> List<T>." into " List.", whose dot marks a
      // receiver type. A plain "fun first" leaves an empty string and no dot.
      return beforeName.replace(Regex("<[^>]*>"), "").contains('.')
    }
  }

  private object Java : ElementTypeNameProvider() {
    override fun getElementTypeName(element: PsiElement): String =
      when ((element as? PlainDeclaration)?.kind) {
        PlainDeclaration.Kind.CLASS ->
          if (Regex("""\binterface\s""").containsMatchIn(element.text.substringBefore('{'))) "interface" else "class"
        PlainDeclaration.Kind.METHOD -> "method"
        PlainDeclaration.Kind.FIELD -> "field"
        else -> Generic.getElementTypeName(element)
      }
  }

  private object Generic : ElementTypeNameProvider() {
    override fun getElementTypeName(element: PsiElement): String =
      when ((element as? PlainDeclaration)?.kind) {
        PlainDeclaration.Kind.CLASS -> "class"
        // Generic calls methods "function" and fields "property", where Java says "method" and
        // "field".
        PlainDeclaration.Kind.METHOD -> "function"
        PlainDeclaration.Kind.FIELD -> "property"
        PlainDeclaration.Kind.TYPEALIAS -> "type alias"
        // null covers every element that is not a PlainDeclaration, and also a declaration whose
        // kind is null.
        null -> "element"
      }
  }

  companion object {
    fun getInstance(mimeType: MimeType): ElementTypeNameProvider =
      when (mimeType) {
        MimeType.KOTLIN -> Kotlin
        MimeType.JAVA -> Java
        else -> Generic
      }
  }
}
