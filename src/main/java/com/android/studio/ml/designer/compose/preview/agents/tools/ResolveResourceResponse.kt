package com.android.studio.ml.designer.compose.preview.agents.tools

import kotlinx.serialization.Serializable

/** The outcome for one reference: its values, or an error. */
@Serializable
data class ResolvedReference(val reference: String, val values: List<ResolvedValue>? = null, val error: String? = null)

/** What resolve_resource answers: one entry per requested reference. */
@Serializable
data class ResolveResourceResponse(val results: List<ResolvedReference>)
