// Stands in for the Kotlin plug-in's name suggestion (KotlinNameSuggester,
// KotlinNameSuggestionProvider.ValidatorTarget, KotlinNameValidatorProvider): names from the words
// of a camel-case name, checked against the declarations already in scope and the keywords.
package org.jetbrains.kotlin.idea.base.codeInsight

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiNamedElement
import org.jetbrains.kotlin.lexer.KtKeywordToken
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtDeclaration

abstract class KotlinNameSuggestionProvider {
  enum class ValidatorTarget {
    PROPERTY,
    PARAMETER,
    VARIABLE,
    FUNCTION,
    CLASS,
  }
}

object KotlinNameSuggester {
  /**
   * For "fooBarBaz": "fooBarBaz", "barBaz", "baz" (first letter lower or upper case as asked),
   * each made unique with the validator by a number suffix.
   */
  @JvmStatic
  fun getCamelNames(name: String, validator: (String) -> Boolean, startLowerCase: Boolean): List<String> {
    val words = name.split(Regex("(?<=[a-z0-9])(?=[A-Z])|_")).filter { it.isNotEmpty() }
    return words.indices.map { i ->
      val candidate = words.drop(i).joinToString("") { it.replaceFirstChar(Char::uppercaseChar) }
      val cased = if (startLowerCase) candidate.replaceFirstChar(Char::lowercaseChar) else candidate
      if (validator(cased)) cased else generateSequence(1) { it + 1 }.map { "$cased$it" }.first(validator)
    }.distinct()
  }
}

class KotlinNameValidatorProvider private constructor() {
  private val keywords: Set<String> =
    (KtTokens.KEYWORDS.types + KtTokens.SOFT_KEYWORDS.types).mapNotNull { (it as? KtKeywordToken)?.takeIf { t -> !t.isSoft }?.value }.toSet()

  /** Valid: not a hard keyword, and no other declaration in [container] has the name. */
  fun createNameValidator(
    container: PsiElement?,
    target: KotlinNameSuggestionProvider.ValidatorTarget,
    anchor: PsiElement?,
    excludedDeclarations: List<KtDeclaration>,
  ): (String) -> Boolean {
    val taken = mutableSetOf<String>()
    fun collect(element: PsiElement) {
      if (element is PsiNamedElement && element !in excludedDeclarations) element.name?.let(taken::add)
      element.children.forEach(::collect)
    }
    container?.children?.forEach(::collect)
    return { name -> name !in keywords && name !in taken }
  }

  companion object {
    private val shared = KotlinNameValidatorProvider()

    @JvmStatic fun getInstance(): KotlinNameValidatorProvider = shared
  }
}
