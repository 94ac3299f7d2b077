// Stands in for the Kotlin compiler's lexer tokens (org.jetbrains.kotlin.lexer.KtTokens,
// KtKeywordToken): the Kotlin hard and soft keywords as token sets.
package org.jetbrains.kotlin.lexer

import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.TokenSet

class KtKeywordToken private constructor(val value: String, val isSoft: Boolean) : IElementType(value) {
  companion object {
    @JvmStatic fun keyword(value: String): KtKeywordToken = KtKeywordToken(value, false)

    @JvmStatic fun softKeyword(value: String): KtKeywordToken = KtKeywordToken(value, true)
  }
}

/**
 * Only the two sets are offered, without the per-keyword fields of the compiler's KtTokens such as
 * FUN_KEYWORD, so each token here exists only inside these sets.
 */
object KtTokens {
  @JvmField
  val KEYWORDS: TokenSet =
    TokenSet.create(
      *listOf(
        "package", "as", "typealias", "class", "this", "super", "val", "var", "fun", "for", "null", "true", "false", "is",
        "in", "throw", "return", "break", "continue", "object", "if", "try", "else", "while", "do", "when", "interface",
        "typeof", "as?", "!is", "!in",
      ).map { KtKeywordToken.keyword(it) }.toTypedArray()
    )

  @JvmField
  val SOFT_KEYWORDS: TokenSet =
    TokenSet.create(
      *listOf(
        "file", "import", "where", "by", "get", "set", "constructor", "init", "abstract", "enum", "contract", "open",
        "inner", "override", "private", "public", "internal", "protected", "catch", "out", "vararg", "reified", "dynamic",
        "companion", "sealed", "finally", "final", "lateinit", "data", "value", "inline", "noinline", "tailrec", "external",
        "annotation", "crossinline", "const", "operator", "infix", "suspend", "header", "impl", "expect", "actual",
        "field", "property", "receiver", "param", "setparam", "delegate",
      ).map { KtKeywordToken.softKeyword(it) }.toTypedArray()
    )
}
