// Stands in for the Kotlin Analysis API's session (org.jetbrains.kotlin.analysis.api.KaSession and
// analyze): semantic questions about Kotlin PSI. Over the plain PSI, which holds no calls or
// types, a call resolves to nothing.
package org.jetbrains.kotlin.analysis.api

import org.jetbrains.kotlin.analysis.api.resolution.KaCallInfo
import org.jetbrains.kotlin.psi.KtCallElement
import org.jetbrains.kotlin.psi.KtElement

class KaSession @PublishedApi internal constructor(val useSiteElement: KtElement) {
  /** The call [this] makes; the plain PSI has no call resolution, so null (unresolved). */
  fun KtCallElement.resolveToCall(): KaCallInfo? = null
}

inline fun <R> analyze(useSiteElement: KtElement, action: KaSession.() -> R): R = KaSession(useSiteElement).action()
