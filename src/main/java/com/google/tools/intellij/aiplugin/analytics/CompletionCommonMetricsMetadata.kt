package com.google.tools.intellij.aiplugin.analytics

import com.google.api.client.http.HttpHeaders
import com.google.api.services.cloudcode_pa.v1internal.model.ServerProcessingDetails

/** What every usage event of a completion (or transform) carries; the server's details once it answered. */
data class CompletionCommonMetricsMetadata(
  val projectId: String?,
  val completionIndex: String,
  val completionMethod: String,
  val language: String,
  val sessionIndex: String,
  val processingDetails: ServerProcessingDetails?,
  val headers: HttpHeaders?,
  val citationMetricsMetadata: CompletionCitationMetricsMetadata?,
) {
  /** The server's trace id of the request. */
  val traceId: String?
    get() = headers?.let { TrackingEvent.getTraceId(it) } ?: processingDetails?.tid
}
