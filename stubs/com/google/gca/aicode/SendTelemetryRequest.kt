// Stand-in for the code-assist server protocol's com.google.gca.aicode.SendTelemetryRequest message and its builder `sendTelemetryRequest { }`: a plain
// message class with its JSON form (kotlinx-serialization).
package com.google.gca.aicode

import kotlinx.serialization.Serializable

@Serializable
class SendTelemetryRequest {
  val feedbackMetrics: MutableList<FeedbackMetric> = mutableListOf()
}

fun sendTelemetryRequest(block: SendTelemetryRequest.() -> Unit): SendTelemetryRequest = SendTelemetryRequest().apply(block)
