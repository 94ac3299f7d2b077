// Stands in for the Kotlin plug-in's call PSI (org.jetbrains.kotlin.psi.KtCallElement,
// KtValueArgumentList, KtValueArgument, KtSimpleNameExpression). The plain parse of a Kotlin file
// finds declarations only, so it makes none of these; they are the types callers test for.
package org.jetbrains.kotlin.psi

interface KtCallElement : KtExpression {
  val valueArgumentList: KtValueArgumentList?
}

interface KtValueArgumentList : KtElement {
  val arguments: List<KtValueArgument>
}

interface KtValueArgument : KtElement {
  fun getArgumentExpression(): KtExpression?
}

interface KtSimpleNameExpression : KtExpression {
  fun getReferencedName(): String
}
