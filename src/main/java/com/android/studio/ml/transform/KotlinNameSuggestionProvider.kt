/*
 * Supplies rename suggestions for Kotlin declarations. getSuggestedNames delegates to
 * getKotlinClassNames, which builds a validator for the declaration's kind and scope and adds
 * camel-case variants of the current name. For local variables it also adds the names of
 * parameters the variable is passed to in resolved calls. Only the camel-case variants go into the
 * returned SuggestedNameInfo; the parameter names reach only the caller's result set.
 */
package com.android.studio.ml.transform

import com.intellij.psi.PsiElement
import com.intellij.psi.codeStyle.SuggestedNameInfo
import com.intellij.psi.search.LocalSearchScope
import com.intellij.psi.search.searches.ReferencesSearch
import com.intellij.refactoring.rename.NameSuggestionProvider
import org.jetbrains.kotlin.analysis.api.analyze
import org.jetbrains.kotlin.analysis.api.permissions.KaAllowAnalysisOnEdt
import org.jetbrains.kotlin.analysis.api.permissions.allowAnalysisOnEdt
import org.jetbrains.kotlin.analysis.api.resolution.successfulFunctionCallOrNull
import org.jetbrains.kotlin.idea.base.codeInsight.KotlinNameSuggester
import org.jetbrains.kotlin.idea.base.codeInsight.KotlinNameSuggestionProvider.ValidatorTarget
import org.jetbrains.kotlin.idea.base.codeInsight.KotlinNameValidatorProvider
import org.jetbrains.kotlin.psi.KtCallElement
import org.jetbrains.kotlin.psi.KtDeclaration
import org.jetbrains.kotlin.psi.KtFunction
import org.jetbrains.kotlin.psi.KtParameter
import org.jetbrains.kotlin.psi.KtProperty
import org.jetbrains.kotlin.psi.KtSimpleNameExpression
import org.jetbrains.kotlin.psi.KtValueArgument
import org.jetbrains.kotlin.psi.KtValueArgumentList
import org.jetbrains.kotlin.utils.SmartList

object KotlinNameSuggestionProvider : NameSuggestionProvider {
    override fun getSuggestedNames(element: PsiElement, nameSuggestionContext: PsiElement?, result: MutableSet<String>) =
        getKotlinClassNames(element, nameSuggestionContext, result)

    @OptIn(KaAllowAnalysisOnEdt::class)
    fun getKotlinClassNames(element: PsiElement,
                            nameSuggestionContext: PsiElement?,
                            result: MutableSet<String>): SuggestedNameInfo? {
        // Anything that is not a Kotlin declaration yields null and leaves result untouched.
        if (element !is KtDeclaration) return null
        // The validator uses the suggestion context, or the declaration's parent when there is
        // none, and the target kind from getValidatorTarget.
        val validator = KotlinNameValidatorProvider.getInstance().createNameValidator(
            nameSuggestionContext ?: element.parent,
            KotlinNameSuggestionProvider.getValidatorTarget(element),
            element,
            listOf(element),
        )
        val suggestedNames = allowAnalysisOnEdt {
            SmartList<String>().apply {
                val name = element.name
                // A null or blank name gives no variants; the flag passed is whether the current
                // name starts with a lowercase letter.
                if (!name.isNullOrBlank()) {
                    addAll(KotlinNameSuggester.getCamelNames(name, validator, name.first().isLowerCase()))
                }
            }
        }
        result.addAll(suggestedNames)

        // For local variables, also suggest the parameter names they are passed to.
        if (element is KtProperty && element.isLocal) {
            // The search is limited to the local's enclosing parent.
            val scope = LocalSearchScope(element.parent)
            for (reference in ReferencesSearch.search(element, scope)) {
                // Only a reference that is itself a call argument, as x in foo(x) or foo(count =
                // x), contributes a name.
                val nameExpression = reference.element as? KtSimpleNameExpression ?: continue
                val valueArgument = nameExpression.parent as? KtValueArgument ?: continue
                val suggestedName = getNameForArgument(valueArgument) ?: continue
                result.add(suggestedName)
            }
        }

        return object : SuggestedNameInfo(suggestedNames.toTypedArray()) {}
    }

    /**
     * Local properties map to VARIABLE and other properties to PROPERTY; anything that is not a
     * parameter or function falls back to CLASS.
     */
    private fun getValidatorTarget(element: PsiElement): ValidatorTarget {
        if (element is KtProperty) {
            if (element.isLocal) return ValidatorTarget.VARIABLE
            return ValidatorTarget.PROPERTY
        }
        if (element is KtParameter) {
            return ValidatorTarget.PARAMETER
        }
        if (element is KtFunction) {
            return ValidatorTarget.FUNCTION
        }
        return ValidatorTarget.CLASS
    }

    /**
     * Returns the parameter name the argument maps to, or null if it is not inside a call's
     * argument list, the call fails to resolve, or it has no expression.
     */
    private fun getNameForArgument(argument: KtValueArgument): String? {
        val callExpression = (argument.parent as? KtValueArgumentList)?.parent as? KtCallElement ?: return null

        return analyze(callExpression) {
            val successCall = callExpression.resolveToCall()?.successfulFunctionCallOrNull() ?: return null
            val argumentExpression = argument.getArgumentExpression() ?: return null
            successCall.argumentMapping[argumentExpression]?.symbol?.name?.asString()
        }
    }
}
