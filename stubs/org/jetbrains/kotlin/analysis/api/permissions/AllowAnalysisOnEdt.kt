// Stands in for the Kotlin Analysis API's EDT permission (KaAllowAnalysisOnEdt,
// allowAnalysisOnEdt): lets analysis run on the UI thread; the stand-in analysis has no thread
// check, so the block just runs.
package org.jetbrains.kotlin.analysis.api.permissions

@RequiresOptIn
@Retention(AnnotationRetention.BINARY)
annotation class KaAllowAnalysisOnEdt

@KaAllowAnalysisOnEdt
inline fun <T> allowAnalysisOnEdt(action: () -> T): T = action()
