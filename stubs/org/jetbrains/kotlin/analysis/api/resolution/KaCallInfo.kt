// Stands in for the Kotlin Analysis API's call resolution results
// (org.jetbrains.kotlin.analysis.api.resolution.KaCallInfo, KaFunctionCall,
// successfulFunctionCallOrNull) and the parameter symbols an argument maps to.
package org.jetbrains.kotlin.analysis.api.resolution

import org.jetbrains.kotlin.name.Name
import org.jetbrains.kotlin.psi.KtExpression

class KaValueParameterSymbol(val name: Name)

class KaVariableSignature<out S>(val symbol: S)

class KaFunctionCall<out S>(val argumentMapping: Map<KtExpression, KaVariableSignature<KaValueParameterSymbol>>)

sealed interface KaCallInfo {
  class Success(val call: KaFunctionCall<*>) : KaCallInfo

  class Error(val message: String) : KaCallInfo
}

fun KaCallInfo.successfulFunctionCallOrNull(): KaFunctionCall<*>? = (this as? KaCallInfo.Success)?.call
