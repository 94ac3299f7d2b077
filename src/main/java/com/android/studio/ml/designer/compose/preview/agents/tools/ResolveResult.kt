package com.android.studio.ml.designer.compose.preview.agents.tools

import kotlinx.serialization.Serializable

/** The values one reference resolves to, or why it could not be resolved. */
sealed class ResolveResult {
  data class Success(val resolvedValues: List<ResolvedValue>) : ResolveResult()

  data class Error(val message: String) : ResolveResult()
}

/** One value of a reference, labelled by the theme and configuration it holds in. */
@Serializable
data class ResolvedValue(val label: String, val value: String?)
